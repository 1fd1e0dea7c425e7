package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Collection;

/**
 * Axis-aligned box computations on lower and upper corners.
 */
public final class AABB3dUtils
{
    private AABB3dUtils()
    {
    }

    /**
     * Sets the bounds to the smallest box containing the points. No points give a box at the
     * origin.
     */
    public static void setBoundsFromPoints(Collection<Vector3d> points, MVector3d lower, MVector3d upper)
    {
        if (points.isEmpty())
        {
            lower.set(0, 0, 0);
            upper.set(0, 0, 0);
            return;
        }
        Vector3d first = points.iterator().next();
        lower.set(first);
        upper.set(first);
        for (Vector3d point : points)
        {
            extendBounds(lower, upper, point);
        }
    }

    /**
     * Grows the bounds so that they contain the point.
     */
    public static void extendBounds(MVector3d lower, MVector3d upper, Vector3d point)
    {
        lower.set(Math.min(lower.getX(), point.getX()), Math.min(lower.getY(), point.getY()),
            Math.min(lower.getZ(), point.getZ()));
        upper.set(Math.max(upper.getX(), point.getX()), Math.max(upper.getY(), point.getY()),
            Math.max(upper.getZ(), point.getZ()));
    }

    /**
     * @return True if the point is inside the bounds grown by the tolerance, borders included
     */
    public static boolean containsPoint(Vector3d point, Vector3d lower, Vector3d upper, double tolerance)
    {
        return point.getX() >= lower.getX() - tolerance && point.getX() <= upper.getX() + tolerance
            && point.getY() >= lower.getY() - tolerance && point.getY() <= upper.getY() + tolerance
            && point.getZ() >= lower.getZ() - tolerance && point.getZ() <= upper.getZ() + tolerance;
    }

    /**
     * @return The eight corners of the box: index bit 0 selects the upper x, bit 1 the upper y and
     * bit 2 the upper z
     */
    public static MVector3d[] getCorners(Vector3d lower, Vector3d upper)
    {
        MVector3d[] corners = new MVector3d[8];
        for (int i = 0; i < 8; i++)
        {
            corners[i] = MVector3d.create((i & 1) == 0 ? lower.getX() : upper.getX(),
                (i & 2) == 0 ? lower.getY() : upper.getY(), (i & 4) == 0 ? lower.getZ() : upper.getZ());
        }
        return corners;
    }

    /**
     * @return The squared distance between the closest points of two boxes; 0 if they overlap
     */
    public static double distanceSquared(Vector3d lower1, Vector3d upper1, Vector3d lower2, Vector3d upper2)
    {
        double dx = gap(lower1.getX(), upper1.getX(), lower2.getX(), upper2.getX());
        double dy = gap(lower1.getY(), upper1.getY(), lower2.getY(), upper2.getY());
        double dz = gap(lower1.getZ(), upper1.getZ(), lower2.getZ(), upper2.getZ());
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * @return True if the two boxes overlap or touch
     */
    public static boolean intersects(Vector3d lower1, Vector3d upper1, Vector3d lower2, Vector3d upper2)
    {
        return distanceSquared(lower1, upper1, lower2, upper2) == 0.0;
    }

    private static double gap(double min1, double max1, double min2, double max2)
    {
        return Math.max(0.0, Math.max(min1 - max2, min2 - max1));
    }
}
