/*
 * Triangulates a polygon with holes through the Java 3D Triangulator: the outer loop and the inner
 * loops are copied into one coordinate array and described as one polygon with one strip per loop.
 * The triangles are then read back from the resulting geometry, three vertices at a time, into new
 * Vec3 triples added to trianglesOut.
 */
package com.renlerex.geometry.triangulation;

import com.renlerex.geometry.vectorcalculus.Vec3;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Triangulator;

import java.util.List;

import javax.media.j3d.GeometryArray;

final class Java3dTriangulator
{
    public static void triangulate(List<Vec3> outerBound, List<List<Vec3>> innerBounds, List<Vec3[]> trianglesOut)
    {
        // One contour holds every strip, so the inner loops belong to the same polygon as the
        // outer loop.
        int[] countourCounts = { 1 + innerBounds.size() };
        int[] stripCounts = new int[1 + innerBounds.size()];

        int i = 0;
        stripCounts[i++] = outerBound.size();
        for (List<Vec3> innerBound : innerBounds)
        {
            stripCounts[i++] = innerBound.size();
        }

        int nVers = 0;
        for (int count : stripCounts)
        {
            nVers += count;
        }

        Vec3[] coordinates = new Vec3[nVers];

        // Coordinates must follow the same order as stripCounts: the outer loop first, then each
        // inner loop in iteration order.
        i = 0;
        for (Vec3 v : outerBound)
        {
            coordinates[i++] = v;
        }

        for (List<Vec3> innerBound : innerBounds)
        {
            for (Vec3 v : innerBound)
            {
                coordinates[i++] = v;
            }
        }

        GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        info.setCoordinates(coordinates);
        info.setStripCounts(stripCounts);
        info.setContourCounts(countourCounts);

        Triangulator triangulator = new Triangulator();
        triangulator.triangulate(info);

        final GeometryArray ga = info.getGeometryArray(false, false, false);

        final int vertexCount = ga.getVertexCount();
        // Each three consecutive vertices of the triangulated geometry form one triangle.
        for (i = 0; i < vertexCount; i += 3)
        {
            Vec3[] tri = new Vec3[]{ new Vec3(), new Vec3(), new Vec3() };
            ga.getCoordinates(i, tri);
            trianglesOut.add(tri);
        }
    }
}
