package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * Intersections with planes in RxRxR.
 */
public final class Plane3dUtils
{
    private Plane3dUtils()
    {
    }

    /**
     * Intersects the segment from p0 to p1 with a plane.
     *
     * @param planeOrigo A point on the plane
     * @param planeNormal The normal of the plane
     * @param intersection Receives the intersection point
     * @return True if the segment meets the plane; false if it lies beside it or runs parallel to it
     */
    public static boolean intersectSegment(Vector3d planeOrigo, Vector3d planeNormal, Vector3d p0,
                                           Vector3d p1, MVector3d intersection)
    {
        MVector3d direction = p1.getDifference(p0);
        double denominator = planeNormal.getDotProduct(direction);
        double startDistance = planeNormal.getDotProduct(planeOrigo.getDifference(p0));
        if (denominator == 0.0)
        {
            // Parallel: only a segment lying in the plane touches it, at its start point.
            if (startDistance == 0.0)
            {
                intersection.set(p0);
                return true;
            }
            return false;
        }
        double t = startDistance / denominator;
        if (t < 0.0 || t > 1.0)
        {
            return false;
        }
        intersection.set(p0);
        intersection.add(direction.getScaled(t));
        return true;
    }
}
