package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.Triangle3d;

/**
 * Triangle computations in RxRxR.
 */
public final class Triangle3dUtils
{
    private static final double EPSILON = 1e-9;

    private Triangle3dUtils()
    {
    }

    /**
     * Sets result to (p1 - p0) x (p2 - p0).
     */
    public static void crossProduct(Vector3d p0, Vector3d p1, Vector3d p2, MVector3d result)
    {
        result.set(p1.getDifference(p0).getCrossProduct(p2.getDifference(p0)));
    }

    /**
     * @return The area of the triangle
     */
    public static double area(Vector3d p0, Vector3d p1, Vector3d p2)
    {
        return p1.getDifference(p0).getCrossProduct(p2.getDifference(p0)).getLength() / 2.0;
    }

    /**
     * Sets min and max to the corners of the triangle's axis-aligned bounding box.
     */
    public static void boundingBox(Vector3d p0, Vector3d p1, Vector3d p2, MVector3d min, MVector3d max)
    {
        min.set(p0);
        max.set(p0);
        AABB3dUtils.extendBounds(min, max, p1);
        AABB3dUtils.extendBounds(min, max, p2);
    }

    /**
     * @return True if the point lies in the plane of the triangle and inside it, edges included
     */
    public static boolean contains(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d point)
    {
        MVector3d edge1 = p1.getDifference(p0);
        MVector3d edge2 = p2.getDifference(p0);
        MVector3d offset = point.getDifference(p0);
        MVector3d normal = edge1.getCrossProduct(edge2);
        double normalLengthSquared = normal.getLengthSquared();
        if (normalLengthSquared == 0.0)
        {
            return false;
        }
        double planeDistance = offset.getDotProduct(normal);
        if (planeDistance * planeDistance > EPSILON * normalLengthSquared)
        {
            return false;
        }
        // Barycentric weights of p1 and p2.
        double u = offset.getCrossProduct(edge2).getDotProduct(normal) / normalLengthSquared;
        double v = edge1.getCrossProduct(offset).getDotProduct(normal) / normalLengthSquared;
        return u >= -EPSILON && v >= -EPSILON && u + v <= 1 + EPSILON;
    }

    /**
     * Tests whether two triangles intersect: an edge of one passes through the other, or, for
     * triangles in one plane, the two overlap.
     *
     * @param first First triangle
     * @param second Second triangle
     * @param firstNormal Unit normal of the first triangle
     * @param secondNormal Unit normal of the second triangle
     * @return 'i' if the triangles intersect, 'o' if not
     */
    public static char triangleTriangleIntersection(Triangle3d first, Triangle3d second,
                                                    Vector3d firstNormal, Vector3d secondNormal)
    {
        if (edgesHit(first, second) || edgesHit(second, first))
        {
            return 'i';
        }
        boolean coplanar = firstNormal.getCrossProduct(secondNormal).getLengthSquared() < EPSILON
            && Math.abs(firstNormal.getDotProduct(second.getFirstPoint().getDifference(first.getFirstPoint()))) < EPSILON;
        if (coplanar)
        {
            // Edges lying in the other triangle's plane are not found above, so in-plane overlap is
            // tested with edge crossings and containment.
            for (int i = 0; i < 3; i++)
            {
                Vector3d a0 = first.getVertices().get(i);
                Vector3d a1 = first.getVertices().get((i + 1) % 3);
                for (int j = 0; j < 3; j++)
                {
                    Vector3d b0 = second.getVertices().get(j);
                    Vector3d b1 = second.getVertices().get((j + 1) % 3);
                    if (Segment3dUtils.segmentSegmentDistanceSqr(a0, a1, b0, b1, MVector3d.create(),
                        MVector3d.create()) < EPSILON)
                    {
                        return 'i';
                    }
                }
            }
            if (contains(first.getFirstPoint(), first.getSecondPoint(), first.getThirdPoint(), second.getFirstPoint())
                || contains(second.getFirstPoint(), second.getSecondPoint(), second.getThirdPoint(), first.getFirstPoint()))
            {
                return 'i';
            }
        }
        return 'o';
    }

    /**
     * @return True if an edge of the first triangle passes through the second triangle
     */
    private static boolean edgesHit(Triangle3d edges, Triangle3d triangle)
    {
        MVector3d hit = MVector3d.create();
        for (int i = 0; i < 3; i++)
        {
            Vector3d start = edges.getVertices().get(i);
            Vector3d end = edges.getVertices().get((i + 1) % 3);
            MVector3d direction = end.getDifference(start);
            if ('i' == Ray3dUtils.rayTriangleIntersection(start, direction, triangle.getFirstPoint(),
                triangle.getSecondPoint(), triangle.getThirdPoint(), hit, false))
            {
                double t = hit.getDifference(start).getDotProduct(direction) / direction.getLengthSquared();
                if (t >= -EPSILON && t <= 1 + EPSILON)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
