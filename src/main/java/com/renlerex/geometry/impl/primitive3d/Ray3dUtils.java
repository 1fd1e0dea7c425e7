package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * Ray tests against axis-aligned boxes and triangles.
 */
public final class Ray3dUtils
{
    private static final double EPSILON = 1e-5;
    private static final double PARALLEL_EPSILON = 1e-6;

    private Ray3dUtils()
    {
    }

    /**
     * Tests whether a ray hits an axis-aligned box (slab method). A box may be flat along any axis.
     *
     * @param origin Origin of the ray
     * @param direction Direction of the ray
     * @param boxMin Lower corner of the box
     * @param boxMax Upper corner of the box
     * @param dirCheck If true, only hits ahead of the origin count; if false the ray is treated as
     * an infinite line
     * @return True if the ray hits the box
     */
    public static boolean rayBoxIntersects(Vector3d origin, Vector3d direction, Vector3d boxMin,
                                           Vector3d boxMax, boolean dirCheck)
    {
        double[] o = { origin.getX(), origin.getY(), origin.getZ() };
        double[] d = { direction.getX(), direction.getY(), direction.getZ() };
        double[] min = { boxMin.getX(), boxMin.getY(), boxMin.getZ() };
        double[] max = { boxMax.getX(), boxMax.getY(), boxMax.getZ() };
        // Latest entry and earliest exit over the three slabs.
        double entry = -Double.MAX_VALUE;
        double exit = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++)
        {
            if (Math.abs(d[axis]) < PARALLEL_EPSILON)
            {
                // Runs along the slab: the origin must lie inside it.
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

    /**
     * Intersects a ray with a triangle (Moller-Trumbore).
     *
     * @param origin Origin of the ray
     * @param direction Direction of the ray
     * @param p0 First corner of the triangle
     * @param p1 Second corner of the triangle
     * @param p2 Third corner of the triangle
     * @param result Receives the intersection point when there is one; may be null
     * @param dirCheck If true, only hits ahead of the origin count; if false the ray is treated as
     * an infinite line
     * @return 'i' if the ray hits the triangle (edges included), 'o' if not, and 'p' if the ray is
     * parallel to the plane of the triangle
     */
    public static char rayTriangleIntersection(Vector3d origin, Vector3d direction, Vector3d p0,
                                               Vector3d p1, Vector3d p2, MVector3d result,
                                               boolean dirCheck)
    {
        MVector3d edge1 = p1.getDifference(p0);
        MVector3d edge2 = p2.getDifference(p0);
        MVector3d pVector = direction.getCrossProduct(edge2);
        double det = edge1.getDotProduct(pVector);
        if (det > -PARALLEL_EPSILON && det < PARALLEL_EPSILON)
        {
            return 'p';
        }
        double invDet = 1.0 / det;
        MVector3d tVector = origin.getDifference(p0);
        // u and v are the barycentric weights of p1 and p2.
        double u = tVector.getDotProduct(pVector) * invDet;
        if (u < 0 || u > 1)
        {
            return 'o';
        }
        MVector3d qVector = tVector.getCrossProduct(edge1);
        double v = direction.getDotProduct(qVector) * invDet;
        if (v < 0 || u + v > 1)
        {
            return 'o';
        }
        MVector3d hit = MVector3d.create(p0);
        hit.add(edge1.getScaled(u));
        hit.add(edge2.getScaled(v));
        if (dirCheck && direction.getDotProduct(hit.getDifference(origin)) < EPSILON)
        {
            return 'o';
        }
        if (result != null)
        {
            result.set(hit);
        }
        return 'i';
    }
}
