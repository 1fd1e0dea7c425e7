/*
 * Builds a poly2tri polygon from an outer boundary and hole loops of Vec3 points, triangulates it
 * with poly2tri, and appends each resulting triangle as a three-element Vec3 array to the caller's
 * list.
 */
package com.renlerex.geometry.triangulation;

import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.List;
import java.util.stream.Collectors;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

class Poly2TriTriangulator
{
	public static void triangulate(List<Vec3> outerBound, List<List<Vec3>> holes, List<Vec3[]> trianglesOut)
	{
		List<PolygonPoint> polyTriPoints = outerBound.stream()
			.map(p -> new PolygonPoint(p.x, p.y, p.z))
			.collect(Collectors.toList());
		Polygon poly2TriPolygon = new Polygon(polyTriPoints);

		// Add holes to the triangulation domain
		for (List<Vec3> hole : holes)
		{
			// Each hole is converted like the outer boundary and attached to the outer polygon as
			// its own Polygon.
			List<PolygonPoint> polyTriPointsHole = hole.stream()
					.map(p -> new PolygonPoint(p.x, p.y, p.z))
					.collect(Collectors.toList());
			Polygon polyTriHole = new Polygon(polyTriPointsHole);
			poly2TriPolygon.addHole(polyTriHole);
		}

		// All holes must be attached before this call, since getTriangles below reads the
		// triangles it stores on the polygon.
		Poly2Tri.triangulate(poly2TriPolygon);

		List<DelaunayTriangle> triangles = poly2TriPolygon.getTriangles();
		for (DelaunayTriangle tri : triangles)
		{
			// Corners are copied into new Vec3 objects in the triangle's point order; trianglesOut
			// is only appended to, so earlier entries stay.
			trianglesOut.add(new Vec3[] {
				new Vec3(tri.points[0].getX(), tri.points[0].getY(),
						tri.points[0].getZ()),
				new Vec3(tri.points[1].getX(), tri.points[1].getY(),
						tri.points[1].getZ()),
				new Vec3(tri.points[2].getX(), tri.points[2].getY(),
						tri.points[2].getZ()) });
		}
	}
}
