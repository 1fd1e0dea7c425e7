package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Arrays;
import java.util.List;

/**
 * Computations on planar polygons in RxRxR, given as their vertices in order.
 */
public final class Polygon3dUtils
{
    private static final double EPSILON = 1e-9;

    private Polygon3dUtils()
    {
    }

    /**
     * Computes the polygon normal with Newell's method, which also works for concave polygons.
     *
     * @param normalize If true, the normal is scaled to unit length; otherwise its length is twice
     * the polygon area
     * @param normal Receives the normal
     * @return False if the polygon has no area, so that it has no normal
     */
    public static boolean computeNormal(List<? extends Vector3d> vertices, boolean normalize, MVector3d normal)
    {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < vertices.size(); i++)
        {
            Vector3d current = vertices.get(i);
            Vector3d next = vertices.get((i + 1) % vertices.size());
            x += (current.getY() - next.getY()) * (current.getZ() + next.getZ());
            y += (current.getZ() - next.getZ()) * (current.getX() + next.getX());
            z += (current.getX() - next.getX()) * (current.getY() + next.getY());
        }
        normal.set(x, y, z);
        if (normal.getLengthSquared() == 0.0)
        {
            return false;
        }
        if (normalize)
        {
            normal.normalize();
        }
        return true;
    }

    /**
     * @return The area of the polygon
     */
    public static double computeArea(Vector3d[] vertices)
    {
        MVector3d normal = MVector3d.create();
        computeNormal(Arrays.asList(vertices), false, normal);
        return normal.getLength() / 2.0;
    }

    /**
     * Sets mean to the average of the vertices.
     */
    public static void computeMean(Vector3d[] vertices, MVector3d mean)
    {
        mean.set(Vector3d.getCentroid(Arrays.asList(vertices)));
    }

    /**
     * Sets centroid to the centre of mass of the polygon area. A polygon without area gets the mean
     * of its vertices.
     */
    public static void computeCentroid(Vector3d[] vertices, MVector3d centroid)
    {
        MVector3d normal = MVector3d.create();
        if (vertices.length < 3 || !computeNormal(Arrays.asList(vertices), true, normal))
        {
            computeMean(vertices, centroid);
            return;
        }
        // Fan of triangles from the first vertex; signed areas make concave parts count right.
        MVector3d sum = MVector3d.create();
        double totalArea = 0;
        for (int i = 1; i < vertices.length - 1; i++)
        {
            double area = vertices[i].getDifference(vertices[0])
                .getCrossProduct(vertices[i + 1].getDifference(vertices[0])).getDotProduct(normal) / 2.0;
            MVector3d triangleCentroid = MVector3d.create(vertices[0]);
            triangleCentroid.add(vertices[i]);
            triangleCentroid.add(vertices[i + 1]);
            triangleCentroid.scale(area / 3.0);
            sum.add(triangleCentroid);
            totalArea += area;
        }
        if (totalArea == 0.0)
        {
            computeMean(vertices, centroid);
            return;
        }
        sum.scale(1.0 / totalArea);
        centroid.set(sum);
    }

    /**
     * @return True if the point lies in the plane of the polygon and inside it, edges included
     */
    public static boolean containsPoint(Vector3d point, List<? extends Vector3d> vertices)
    {
        MVector3d normal = MVector3d.create();
        if (vertices.size() < 3 || !computeNormal(vertices, true, normal))
        {
            return false;
        }
        if (Math.abs(normal.getDotProduct(point.getDifference(vertices.get(0)))) > 1e-6)
        {
            return false;
        }
        // Test in 2D, dropping the axis along which the normal is largest.
        int dropped = dominantAxis(normal);
        double px = coordinate(point, (dropped + 1) % 3);
        double py = coordinate(point, (dropped + 2) % 3);
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++)
        {
            double xi = coordinate(vertices.get(i), (dropped + 1) % 3);
            double yi = coordinate(vertices.get(i), (dropped + 2) % 3);
            double xj = coordinate(vertices.get(j), (dropped + 1) % 3);
            double yj = coordinate(vertices.get(j), (dropped + 2) % 3);
            if (Segment3dUtils.pointSegmentDistanceSqr(point, vertices.get(j), vertices.get(i), MVector3d.create()) < EPSILON)
            {
                return true;
            }
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
            {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * @return True if every vertex of the inner polygon lies inside the outer polygon
     */
    public static boolean containsPolygon(List<? extends Vector3d> inner, List<? extends Vector3d> outer)
    {
        return !inner.isEmpty() && inner.stream().allMatch(vertex -> containsPoint(vertex, outer));
    }

    /**
     * @return True if an edge of the first polygon touches or crosses an edge of the second
     */
    public static boolean edgesIntersect(List<? extends Vector3d> first, List<? extends Vector3d> second)
    {
        for (int i = 0; i < first.size(); i++)
        {
            Vector3d a0 = first.get(i);
            Vector3d a1 = first.get((i + 1) % first.size());
            for (int j = 0; j < second.size(); j++)
            {
                Vector3d b0 = second.get(j);
                Vector3d b1 = second.get((j + 1) % second.size());
                if (Segment3dUtils.segmentSegmentDistanceSqr(a0, a1, b0, b1, MVector3d.create(),
                    MVector3d.create()) < EPSILON)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return The point where the segment passes through the polygon, or null if it does not
     */
    public static MVector3d getIntersectionPoint(Vector3d start, Vector3d end, Vector3d[] vertices)
    {
        MVector3d normal = MVector3d.create();
        MVector3d intersection = MVector3d.create();
        if (vertices.length < 3 || !computeNormal(Arrays.asList(vertices), true, normal)
            || !Plane3dUtils.intersectSegment(vertices[0], normal, start, end, intersection))
        {
            return null;
        }
        return containsPoint(intersection, Arrays.asList(vertices)) ? intersection : null;
    }

    /**
     * @return True if the polygon turns the same way at every vertex; collinear vertices are
     * ignored
     */
    public static boolean isConvex(List<? extends Vector3d> vertices)
    {
        MVector3d normal = MVector3d.create();
        if (vertices.size() < 3 || !computeNormal(vertices, false, normal))
        {
            return false;
        }
        int count = vertices.size();
        for (int i = 0; i < count; i++)
        {
            Vector3d previous = vertices.get(i);
            Vector3d current = vertices.get((i + 1) % count);
            Vector3d next = vertices.get((i + 2) % count);
            double turn = current.getDifference(previous).getCrossProduct(next.getDifference(current))
                .getDotProduct(normal);
            if (turn < -EPSILON * normal.getLength())
            {
                return false;
            }
        }
        return true;
    }

    private static int dominantAxis(Vector3d normal)
    {
        double x = Math.abs(normal.getX());
        double y = Math.abs(normal.getY());
        double z = Math.abs(normal.getZ());
        if (x >= y && x >= z)
        {
            return 0;
        }
        return y >= z ? 1 : 2;
    }

    private static double coordinate(Vector3d vector, int axis)
    {
        return axis == 0 ? vector.getX() : axis == 1 ? vector.getY() : vector.getZ();
    }
}
