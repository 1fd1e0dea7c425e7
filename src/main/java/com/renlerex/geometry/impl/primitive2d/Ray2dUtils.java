package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

/**
 * Ray tests in RxR.
 */
public final class Ray2dUtils
{
    private static final double PARALLEL_EPSILON = 1e-12;

    private Ray2dUtils()
    {
    }

    /**
     * Intersects two rays.
     *
     * @param result Receives the crossing point when there is one
     * @return True if the rays cross ahead of both origins; parallel rays never cross
     */
    public static boolean intersect(Vector2d origin1, Vector2d direction1, Vector2d origin2,
                                    Vector2d direction2, MVector2d result)
    {
        double denominator = direction1.getX() * direction2.getY() - direction1.getY() * direction2.getX();
        if (Math.abs(denominator) < PARALLEL_EPSILON)
        {
            return false;
        }
        double ox = origin2.getX() - origin1.getX();
        double oy = origin2.getY() - origin1.getY();
        double t = (ox * direction2.getY() - oy * direction2.getX()) / denominator;
        double u = (ox * direction1.getY() - oy * direction1.getX()) / denominator;
        if (t < 0.0 || u < 0.0)
        {
            return false;
        }
        result.set(origin1.getX() + t * direction1.getX(), origin1.getY() + t * direction1.getY());
        return true;
    }

    /**
     * Tests whether a ray hits an axis-aligned box (slab method).
     *
     * @param dirCheck If true, only hits ahead of the origin count; if false the ray is treated as
     * an infinite line
     * @return True if the ray hits the box
     */
    public static boolean intersect(Vector2d origin, Vector2d direction, Vector2d boxMin, Vector2d boxMax,
                                    boolean dirCheck)
    {
        double[] o = { origin.getX(), origin.getY() };
        double[] d = { direction.getX(), direction.getY() };
        double[] min = { boxMin.getX(), boxMin.getY() };
        double[] max = { boxMax.getX(), boxMax.getY() };
        double entry = -Double.MAX_VALUE;
        double exit = Double.MAX_VALUE;
        for (int axis = 0; axis < 2; axis++)
        {
            if (Math.abs(d[axis]) < PARALLEL_EPSILON)
            {
                if (o[axis] < min[axis] || o[axis] > max[axis])
                {
                    return false;
                }
                continue;
            }
            double s = (min[axis] - o[axis]) / d[axis];
            double t = (max[axis] - o[axis]) / d[axis];
            entry = Math.max(entry, Math.min(s, t));
            exit = Math.min(exit, Math.max(s, t));
            if (entry > exit || (dirCheck && exit < 0))
            {
                return false;
            }
        }
        return true;
    }
}
