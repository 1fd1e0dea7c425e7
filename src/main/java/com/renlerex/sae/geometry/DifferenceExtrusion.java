package com.renlerex.sae.geometry;

import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Defines a CSG Difference operation that subtracts shape extrusions from the
 * first shape. Extrusions are implemented as PolygonBrep objects.
 */
@ExtensionInterface
public abstract class DifferenceExtrusion extends CSGOperation
{
	private static final long serialVersionUID = 3060022188897362352L;

	// Used in calculation procedures to avoid many small object creations
	private final static Vector3d v1 = new Vector3d();

	// Used in calculation procedures to avoid many small object creations
	private final static Vector3d v2 = new Vector3d();

	// Used in calculation procedures to avoid many small object creations
	private final static Vector3d facedNormal = new Vector3d();

	/**
	 * Tests whether a triangle is facing towards the given direction.
	 *
	 * @param p1
	 *            The first vertex of the triangle
	 * @param p2
	 *            The second vertex of the triangle
	 * @param p3
	 *            The third vertex of the triangle
	 * @param direction
	 *            The direction to test against
	 *
	 * @return <code>true</code> if the triangle is facing towards the given
	 *         direction; <code>false</code> otherwise
	 */
	private synchronized static boolean isFacing(Point3d p1, Point3d p2, Point3d p3, Vector3d direction)
	{
		// The normal follows the p1, p2, p3 winding. A degenerate triangle, or one lying edge-on
		// to direction, gives a dot of 0 and so false.
		v1.sub(p2, p1);
		v2.sub(p3, p1);
		facedNormal.cross(v1, v2);
		return facedNormal.dot(direction) > 0;
	}

	/**
	 * Insets a triangle in its plane from the sides by the given amount.
	 *
	 * @param p1
	 *            The first vertex of the triangle
	 * @param p2
	 *            The second vertex of the triangle
	 * @param p3
	 *            The third vertex of the triangle
	 * @param dist
	 *            The distance to offset the triangle sides
	 *
	 * @return <code>true</code> if the result is valid triangle; <code>false</code> otherwise
	 */
	private synchronized static boolean insetTriangle(final Point3d p1, final Point3d p2, final Point3d p3,
			final double dist)
	{
		// Here facedNormal holds the edge p3 - p1, not a normal. The three vectors are the
		// triangle's edges, taken cyclically.
		v1.sub(p1, p2);
		v2.sub(p2, p3);
		facedNormal.sub(p3, p1);

		// Verify that the triangle sides are long enough
		if (v1.lengthSquared() <= 0.001 || v2.lengthSquared() <= 0.001
				|| facedNormal.lengthSquared() <= 0.001)
			return false;

		v1.normalize();
		v2.normalize();
		facedNormal.normalize();

		v1.scale(dist);
		v2.scale(dist);
		facedNormal.scale(dist);

		// Each vertex moves dist along both of its edges, away from the other two vertices. For an
		// equilateral triangle with dist 1.0, each vertex moves about 1.73.
		p1.add(v1);
		p1.sub(facedNormal);
		p2.add(v2);
		p2.sub(v1);
		p3.add(facedNormal);
		p3.sub(v2);
		return true;
	}

	/**
	 * Generates an extrusion given a triangle and a direction.
	 *
	 * @param p0
	 *            The first vertex of the triangle
	 * @param p1
	 *            The second vertex of the triangle
	 * @param p2
	 *            The third vertex of the triangle
	 * @param direction
	 *            The direction of the extrusion
	 *
	 * @return The shape resulting from extrusion along the direction
	 */
	private PolygonBrep buildExtrusionBrep(Point3d p0, Point3d p1, Point3d p2, Vector3d direction)
	{
		// Swapping p0 and p1 reverses the winding, so the base triangle's normal never points
		// along direction. Only the local references change; the caller's points keep their order.
		if (DifferenceExtrusion.isFacing(p0, p1, p2, direction))
		{
			Point3d tmp = p0;
			p0 = p1;
			p1 = tmp;
		}

		// Copy the input triangle points to avoid
		// modifying them when offsetting the triangle
		Point3d newP0 = new Point3d(p0);
		// insetTriangle moves its arguments in place. The copies keep the caller's points, which
		// are reused by the callers, unchanged.
		Point3d newP1 = new Point3d(p1);
		Point3d newP2 = new Point3d(p2);

		// Inset the triangle sides by 1.0
		if (!insetTriangle(newP0, newP1, newP2, 1.0))

			// If the inset triangle is not valid, return null to indicate
			// failure to generate the extrusion.
			return null;

		// Copy the input triangle points to avoid
		// modifying them when extruding the triangle
		Point3d extP0 = new Point3d(newP0);
		Point3d extP1 = new Point3d(newP1);
		Point3d extP2 = new Point3d(newP2);

		// Offset the input triangle to generate top of the extrusion
		extP0.scaleAdd(50000.0, direction, extP0);
		extP1.scaleAdd(50000.0, direction, extP1);
		extP2.scaleAdd(50000.0, direction, extP2);

		// Create new BRep object.
		PolygonBrep tempBrep = new PolygonBrep();
		tempBrep.addPolygonReversed(new Point3d[] { newP0, newP1, newP2 }, null);
		// The top's vertex order is the reverse of the base's, so it faces the other way.
		tempBrep.addPolygonReversed(new Point3d[] { extP2, extP1, extP0 }, null);
		// Each side quad is split into two triangles: 152–153 cover edge p0-p1, 154–155 edge
		// p1-p2, 156–157 edge p2-p0.
		tempBrep.addPolygonReversed(new Point3d[] { newP1, newP0, extP0 }, null);
		tempBrep.addPolygonReversed(new Point3d[] { newP1, extP0, extP1 }, null);
		tempBrep.addPolygonReversed(new Point3d[] { newP2, newP1, extP1 }, null);
		tempBrep.addPolygonReversed(new Point3d[] { newP2, extP1, extP2 }, null);
		tempBrep.addPolygonReversed(new Point3d[] { newP0, newP2, extP2 }, null);
		tempBrep.addPolygonReversed(new Point3d[] { newP0, extP2, extP0 }, null);
		return tempBrep;
	}

	/**
	 * Calculates the shape amputated by the cut from the original shape,
	 * skipping all triangles facing the given direction.
	 *
	 * @param originalShape
	 *            The original unamputated shape.
	 * @param cut
	 *            The geometry of the cut to be applied.
	 * @param localTransform
	 *            The transform applied to the cut geometry.
	 * @param direction
	 *            The direction of the extrusions
	 *
	 * @return An amputated shape representing the result of the difference
	 *         operation.
	 */
    protected final GeometryArray createShapeExtrusion(GeometryArray originalShape, GeometryArray cut,
            Transform3D localTransform, Vector3d direction)
	{
		// A null cut returns originalShape unchanged.
		if (cut != null)
		{
			// Used to avoid object creation while iterating the triangles
			Point3d p0 = new Point3d();
			Point3d p1 = new Point3d();
			Point3d p2 = new Point3d();
			Vector3d v1 = new Vector3d();
			Vector3d v2 = new Vector3d();
			Vector3d facedNormal = new Vector3d();
			List<PolygonBrep> tempBREPs = new ArrayList<>();
            TriangleIterator triIter = new Java3dTriangleIterator(cut, localTransform);
			while (triIter.hasNext())
			{
				triIter.next(p0, p1, p2);
				v1.sub(p1, p0);
				v2.sub(p2, p0);
				facedNormal.cross(v1, v2);

				// Disregard triangles that are too small
				if (facedNormal.lengthSquared() > 0.001)
				{
					facedNormal.normalize();

					// Disregard polygons that are facing towards the extrusion
					// direction
					if (facedNormal.dot(direction) < -0.01)
					{
						PolygonBrep curBrep = buildExtrusionBrep(p0, p1, p2, direction);
						if (curBrep != null)
						{
							tempBREPs.add(curBrep);
						}
					}
				}
			}
			// The conversion and difference run even when no extrusion was built.
			PolygonBrep originalShapeBREP = new PolygonBrep(originalShape, null);

			// Take the difference using Boolean operation
			PolygonBrep result = SolidOperation.difference(originalShapeBREP, tempBREPs);
			originalShape = SolidOps.getGeometryArray(result);
		}

		return (originalShape);
	}

	/**
	 * Creates the result of the difference operation given that both the first
	 * operand and the cutters and already represented by the simplified
	 * PolygonBrep structure. The difference operation is only done with respect
	 * to the given direction.
	 *
	 * @param firstOperand
	 *            The first operand of the operation.
	 * @param cutters
	 *            The cutting polygons.
	 * @param direction
	 *            The direction in which the cutting operation is to be done.
	 * @return The resulting polygon BREP created according to a difference
	 *         operation to take place between the first operand and cutters in
	 *         only a single direction.
	 */
	protected final PolygonBrep directionalDifference(final PolygonBrep firstOperand,
			final PolygonBrep cutters, final Vector3d direction)
	{
		if (cutters != null)
		{
			List<PolygonBrep> tempBREPs = new ArrayList<>();
			Vector3d v1 = new Vector3d();
			Vector3d v2 = new Vector3d();
			Vector3d facedNormal = new Vector3d();

			// Check each polygon separately
			for (int i = 0; i < cutters.getNumberOfPolygons(); i++)
			{
				// Only the first three vertices of each polygon are used, so every polygon needs
				// at least three points.
				Point3d[] curPolygon = cutters.getPolygon(i);
				Point3d p0 = curPolygon[0];
				Point3d p1 = curPolygon[1];
				Point3d p2 = curPolygon[2];
				v1.sub(p1, p0);
				v2.sub(p2, p0);
				facedNormal.cross(v1, v2);

				// Disregard triangles that are too small
				if (facedNormal.lengthSquared() > 0.001)
				{
					facedNormal.normalize();

					// Disregard polygons that are facing towards the extrusion
					// direction
					if (facedNormal.dot(direction) < -0.01)
					{
						PolygonBrep curBrep = buildExtrusionBrep(p0, p1, p2, direction);
						if (curBrep != null)
						{
							tempBREPs.add(curBrep);
						}
					}
				}
			}

			// Take the difference using boolean
			return SolidOperation.difference(firstOperand, tempBREPs);
		}
		else
		{
			// With null cutters the same firstOperand object is returned.
			return firstOperand;
		}
	}
}
