package com.renlerex.sae.geometry;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * Minimum-area bounding boxes of model points in the xy plane (rotating calipers) and the sides of
 * such boxes. A box is given as its four corners in order.
 */
@ExtensionInterface
public final class RotatingCalipers
{
    private RotatingCalipers()
    {
    }

    /**
     * @return The four corners of the smallest rectangle that contains the points; z is that of the
     * first point
     */
    public static Point[] minimumAreaBoundingBox2D(Point[] points)
    {
        List<Vector2d> vertices = new ArrayList<>(points.length);
        for (Point point : points)
        {
            vertices.add(point.to2dVector());
        }
        return toPoints(com.renlerex.geometry.impl.algorithms.RotatingCalipers.minimumAreaRectangle(vertices),
            points.length > 0 ? points[0].z : 0.0);
    }

    /**
     * @param points The points, {@link Point} objects
     * @return The four corners of the smallest rectangle that contains the points
     */
    public static Point[] minimumAreaBoundingBox2D(List points)
    {
        @SuppressWarnings("unchecked")
        List<Point> list = points;
        return minimumAreaBoundingBox2D(list.toArray(new Point[0]));
    }

    /**
     * @param convexHull The vertices of a convex polygon, counter-clockwise
     * @return The four corners of the smallest rectangle that contains the polygon
     */
    public static Point[] minimumAreaBoundingBox2DConvexHull(Point[] convexHull)
    {
        Vector2d[] vertices = new Vector2d[convexHull.length];
        for (int i = 0; i < convexHull.length; i++)
        {
            vertices[i] = convexHull[i].to2dVector();
        }
        return toPoints(com.renlerex.geometry.impl.algorithms.RotatingCalipers.minimumAreaRectangleFromConvexHull(vertices),
            convexHull.length > 0 ? convexHull[0].z : 0.0);
    }

    private static Point[] toPoints(MVector2d[] corners, double z)
    {
        Point[] result = new Point[corners.length];
        for (int i = 0; i < corners.length; i++)
        {
            result[i] = new Point(corners[i].getX(), corners[i].getY(), z);
        }
        return result;
    }

    /**
     * @return The end points of one of the longer sides of the box
     */
    public static Point[] getLongerBoundingBoxSegment(Point[] box)
    {
        if (box[0].distanceSquared(box[1]) >= box[1].distanceSquared(box[2]))
        {
            return new Point[] { box[0], box[1] };
        }
        return new Point[] { box[1], box[2] };
    }

    /**
     * @return The end points of one of the shorter sides of the box
     */
    public static Point[] getShorterBoundingBoxSegment(Point[] box)
    {
        if (box[0].distanceSquared(box[1]) < box[1].distanceSquared(box[2]))
        {
            return new Point[] { box[0], box[1] };
        }
        return new Point[] { box[1], box[2] };
    }

    public static double getLongerBoundingBoxSegmentLength(Point[] box)
    {
        Point[] side = getLongerBoundingBoxSegment(box);
        return side[0].distance(side[1]);
    }

    public static double getShorterBoundingBoxSegmentLength(Point[] box)
    {
        Point[] side = getShorterBoundingBoxSegment(box);
        return side[0].distance(side[1]);
    }

    /**
     * @return Both shorter sides of the box, each as its two end points
     */
    public static Point[][] getShortSegmentsFromBoundingBox(Point[] box)
    {
        if (box[0].distanceSquared(box[1]) > box[1].distanceSquared(box[2]))
        {
            return new Point[][] { { box[1], box[2] }, { box[3], box[0] } };
        }
        return new Point[][] { { box[0], box[1] }, { box[2], box[3] } };
    }

    /**
     * @return Both longer sides of the box, each as its two end points
     */
    public static Point[][] getLongSegmentsFromBoundingBox(Point[] box)
    {
        if (box[0].distanceSquared(box[1]) < box[1].distanceSquared(box[2]))
        {
            return new Point[][] { { box[1], box[2] }, { box[3], box[0] } };
        }
        return new Point[][] { { box[0], box[1] }, { box[2], box[3] } };
    }

    /**
     * Grows the box in place: each shorter side moves outward by longer and each longer side by
     * shorter, so the box gets 2 * longer longer and 2 * shorter wider. A degenerate box is left as
     * it is.
     */
    public static void extendBoundingBox(Point[] box, double shorter, double longer)
    {
        Vector3d dir1 = new Vector3d();
        Vector3d dir2 = new Vector3d();
        dir1.sub(box[1], box[0]);
        dir2.sub(box[2], box[1]);
        double lengthSquared1 = dir1.lengthSquared();
        double lengthSquared2 = dir2.lengthSquared();
        if (lengthSquared1 > 0.0001 && lengthSquared2 > 0.0001)
        {
            dir1.normalize();
            dir2.normalize();
            dir1.scale(lengthSquared1 > lengthSquared2 ? longer : shorter);
            dir2.scale(lengthSquared1 > lengthSquared2 ? shorter : longer);
            box[0].sub(dir1);
            box[1].add(dir1);
            box[2].add(dir1);
            box[3].sub(dir1);
            box[0].sub(dir2);
            box[1].sub(dir2);
            box[2].add(dir2);
            box[3].add(dir2);
        }
    }
}
