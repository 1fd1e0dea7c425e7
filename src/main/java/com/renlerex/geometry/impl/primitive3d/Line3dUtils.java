package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.Line3d;

/**
 * Distance and intersection of infinite lines in RxRxR.
 */
public final class Line3dUtils
{
    private static final double EPSILON = 1e-9;

    private Line3dUtils()
    {
    }

    /**
     * @return The squared distance from the point to the line
     */
    public static double distanceSquaredToPoint(Vector3d point, Line3d line)
    {
        MVector3d offset = point.getDifference(line.getFirstPoint());
        MVector3d cross = line.getDirection().getCrossProduct(offset);
        return cross.getLengthSquared() / line.getDirection().getLengthSquared();
    }

    /**
     * Intersects the line through a0 and a1 with the line through b0 and b1.
     *
     * @param result Receives the intersection point
     * @return True if the lines meet in one point; false if they are parallel or skew
     */
    public static boolean intersect(Vector3d a0, Vector3d a1, Vector3d b0, Vector3d b1,
                                    MVector3d result)
    {
        MVector3d da = a1.getDifference(a0);
        MVector3d db = b1.getDifference(b0);
        MVector3d cross = da.getCrossProduct(db);
        double crossLengthSquared = cross.getLengthSquared();
        if (crossLengthSquared < EPSILON * da.getLengthSquared() * db.getLengthSquared())
        {
            return false;
        }
        MVector3d offset = b0.getDifference(a0);
        // Skew lines do not meet: the offset must lie in the plane of both directions.
        if (Math.abs(offset.getDotProduct(cross)) > Math.sqrt(EPSILON * crossLengthSquared) * Math.max(1.0, offset.getLength()))
        {
            return false;
        }
        double t = offset.getCrossProduct(db).getDotProduct(cross) / crossLengthSquared;
        result.set(a0);
        result.add(da.getScaled(t));
        return true;
    }
}
