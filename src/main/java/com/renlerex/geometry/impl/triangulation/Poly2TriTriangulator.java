/*
 * Converts the outline and each hole loop to poly2tri points, runs poly2tri's Delaunay
 * triangulation, and appends each result triangle to the caller's list as three new MVector3d
 * vertices.
 */
package com.renlerex.geometry.impl.triangulation;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;
import java.util.stream.Collectors;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

@ExtensionInterface
public final class Poly2TriTriangulator
{
    private Poly2TriTriangulator()
    {
    }

    /**
     * The triangles list is appended to and never cleared; holes must be non-null because it is
     * iterated directly, and any exception from Poly2Tri reaches the caller.
     */
    public static void triangulate(List<MVector3d> outlineVertices,
                                   List<List<MVector3d>> holes,
                                   List<MTriangle3d> triangles)
    {
        // The z coordinate is passed through, so each output vertex keeps the z of its poly2tri
        // point.
        List<PolygonPoint> polygonPoints = outlineVertices.stream().map(p -> {
            return new PolygonPoint(p.getX(), p.getY(), p.getZ());
        }).collect(Collectors.toList());

        Polygon polygon = new Polygon(polygonPoints);

        for (List<MVector3d> hole : holes) {
            List<PolygonPoint> holePoints = hole.stream().map(p -> {
                return new PolygonPoint(p.getX(), p.getY(), p.getZ());
            }).collect(Collectors.toList());
            // Every hole has to be attached before Poly2Tri.triangulate runs, since the result
            // triangles are read back from this same polygon.
            polygon.addHole(new Polygon(holePoints));
        }

        Poly2Tri.triangulate(polygon);
        for (DelaunayTriangle t : polygon.getTriangles()) {
            triangles.add(MTriangle3d.create(
                MVector3d.create(t.points[0].getX(), t.points[0].getY(), t.points[0].getZ()),
                MVector3d.create(t.points[1].getX(), t.points[1].getY(), t.points[1].getZ()),
                MVector3d.create(t.points[2].getX(), t.points[2].getY(), t.points[2].getZ())));
        }
    }
}
