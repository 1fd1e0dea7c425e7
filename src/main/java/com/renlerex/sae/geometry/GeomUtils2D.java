package com.renlerex.sae.geometry;

import com.renlerex.geometry.impl.algorithms.AngleUtils;
import com.renlerex.geometry.impl.algorithms.CircleUtils;
import com.renlerex.geometry.impl.algorithms.Polygon2dFactory;
import com.renlerex.geometry.impl.primitive2d.PolygonUtils2d;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.SegmentUtil;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Plane geometry on model points: every method works in the xy plane and ignores z. Results are
 * written into x and y of the given output points; their z is left as it is.
 */
@ExtensionInterface
public final class GeomUtils2D
{
    private static final double EPSILON = 1e-9;

    private GeomUtils2D()
    {
    }

    private static MVector2d vector(Tuple3d point)
    {
        return MVector2d.create(point.x, point.y);
    }

    private static Vector2d[] vectors(Tuple3d[] points)
    {
        Vector2d[] result = new Vector2d[points.length];
        for (int i = 0; i < points.length; i++)
        {
            result[i] = vector(points[i]);
        }
        return result;
    }

    private static MVector2d[] outputs(int count)
    {
        MVector2d[] result = new MVector2d[count];
        for (int i = 0; i < count; i++)
        {
            result[i] = MVector2d.create();
        }
        return result;
    }

    private static void setXY(Tuple3d target, Vector2d value)
    {
        target.x = value.getX();
        target.y = value.getY();
    }

    private static void copy(MVector2d[] values, Tuple3d[] targets)
    {
        for (int i = 0; i < values.length && i < targets.length; i++)
        {
            setXY(targets[i], values[i]);
        }
    }

    private static double cross(Tuple3d start, Tuple3d end, Tuple3d point)
    {
        return (end.x - start.x) * (point.y - start.y) - (point.x - start.x) * (end.y - start.y);
    }

    /** @return The squared distance of two points in the xy plane */
    public static double lengthSquared(Tuple3d p1, Tuple3d p2)
    {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return dx * dx + dy * dy;
    }

    /** @return The distance of two points in the xy plane */
    public static double length(Tuple3d p1, Tuple3d p2)
    {
        return Math.sqrt(lengthSquared(p1, p2));
    }

    /** @return The xy dot product of two vectors */
    public static double dot(Vector3d a, Vector3d b)
    {
        return a.x * b.x + a.y * b.y;
    }

    /** @return The xy dot product of the vectors p1 - p0 and p3 - p2 */
    public static double dot(Tuple3d p0, Tuple3d p1, Tuple3d p2, Tuple3d p3)
    {
        return (p1.x - p0.x) * (p3.x - p2.x) + (p1.y - p0.y) * (p3.y - p2.y);
    }

    /** @return True if the vector has no length */
    public static boolean isZero(Vector3d vector)
    {
        return dot(vector, vector) < EPSILON * EPSILON;
    }

    /** @return True if x and y of the points differ by at most epsilon */
    public static boolean epsilonEquals(Tuple3d a, Tuple3d b, double epsilon)
    {
        return Math.abs(a.x - b.x) <= epsilon && Math.abs(a.y - b.y) <= epsilon;
    }

    /** @return The signed difference angle2 - angle1 taken the short way round, in (-π, π] */
    public static double getAngleDiff(double angle2, double angle1)
    {
        return AngleUtils.getAngleDiff(angle2, angle1);
    }

    /** @return The area of the polygon */
    public static double polygonArea(Tuple3d[] polygon)
    {
        return PolygonUtils2d.computeArea(vectors(polygon));
    }

    /** @return The area of the triangle */
    public static double triangleArea(Tuple3d a, Tuple3d b, Tuple3d c)
    {
        return Math.abs(cross(a, b, c)) / 2.0;
    }

    /** Sets x and y of centroid to the centre of mass of the polygon. */
    public static void polygonCentroid(Tuple3d[] polygon, Tuple3d centroid)
    {
        MVector2d result = MVector2d.create();
        PolygonUtils2d.computeCentroid(vectors(polygon), result);
        setXY(centroid, result);
    }

    /** @return True if the vertices run counter-clockwise */
    public static boolean isCounterClockWise(Tuple3d[] polygon)
    {
        return PolygonUtils2d.isCounterClockwise(vectors(polygon));
    }

    /** @return True if the last point repeats the first one */
    public static boolean isClosedPolygon(Tuple3d[] polygon)
    {
        return polygon.length > 1 && epsilonEquals(polygon[0], polygon[polygon.length - 1], EPSILON);
    }

    /** @return The length of the closed outline */
    public static double perimeter(Tuple3d[] polygon)
    {
        return PolygonUtils2d.computePerimeter(vectors(polygon));
    }

    /** @return The length of the open polyline */
    public static double polylineLength(Tuple3d[] polyline)
    {
        double length = 0.0;
        for (int i = 0; i + 1 < polyline.length; i++)
        {
            length += length(polyline[i], polyline[i + 1]);
        }
        return length;
    }

    /**
     * @param closed If true, the segment from the last point back to the first counts as well
     * @return The length of the polyline
     */
    public static double polylineLength(List<? extends Tuple3d> polyline, boolean closed)
    {
        double length = polylineLength(polyline.toArray(new Tuple3d[0]));
        if (closed && polyline.size() > 1)
        {
            length += length(polyline.get(polyline.size() - 1), polyline.get(0));
        }
        return length;
    }

    /** @return True if the point is inside the polygon or on its outline */
    public static boolean pointInPolygon(Tuple3d point, Tuple3d[] polygon)
    {
        return PolygonUtils2d.containsPoint(vector(point), vectors(polygon));
    }

    /** @return True if the point is left of the line from start to end */
    public static boolean isLeftSide(Tuple3d start, Tuple3d end, Tuple3d point)
    {
        return cross(start, end, point) > 0;
    }

    /** @return True if the point is right of the line from start to end */
    public static boolean isRightSide(Tuple3d start, Tuple3d end, Tuple3d point)
    {
        return cross(start, end, point) < 0;
    }

    /** @return True if all the points are right of the line from start to end; true for none */
    public static boolean isRightSide(Tuple3d start, Tuple3d end, Tuple3d[] points)
    {
        for (Tuple3d point : points)
        {
            if (!isRightSide(start, end, point))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets x and y of min and max to the corners of the axis-aligned bounding rectangle.
     */
    public static void getBoundingRectangle(Tuple3d[] points, Tuple3d min, Tuple3d max)
    {
        min.x = Double.MAX_VALUE;
        min.y = Double.MAX_VALUE;
        max.x = -Double.MAX_VALUE;
        max.y = -Double.MAX_VALUE;
        for (Tuple3d point : points)
        {
            min.x = Math.min(min.x, point.x);
            min.y = Math.min(min.y, point.y);
            max.x = Math.max(max.x, point.x);
            max.y = Math.max(max.y, point.y);
        }
    }

    /** @return True if the two axis-aligned rectangles overlap or touch */
    public static boolean rectanglesIntersects(Tuple3d min1, Tuple3d max1, Tuple3d min2, Tuple3d max2)
    {
        return !(min1.x > max2.x || min2.x > max1.x || min1.y > max2.y || min2.y > max1.y);
    }

    /** @return The corners of the axis-aligned rectangle, counter-clockwise from (minX, minY) */
    public static Point[] createRectangle(double minX, double minY, double maxX, double maxY)
    {
        return new Point[] { new Point(minX, minY, 0), new Point(maxX, minY, 0), new Point(maxX, maxY, 0),
            new Point(minX, maxY, 0) };
    }

    /**
     * Removes repeated points and points that lie within the tolerance of the line through their
     * neighbours. Polygons of three or fewer points are returned as they are.
     *
     * @return The remaining points, the given array itself if none is removed
     */
    public static Point[] cleanPolygon(Point[] polygon, double tolerance)
    {
        List<Point> remaining = new ArrayList<>(Arrays.asList(polygon));
        boolean removed = true;
        while (removed && remaining.size() > 3)
        {
            removed = false;
            for (int i = 0; i < remaining.size() && remaining.size() > 3; i++)
            {
                Point previous = remaining.get((i + remaining.size() - 1) % remaining.size());
                Point next = remaining.get((i + 1) % remaining.size());
                if (pointLineDistance(previous, next, remaining.get(i)) <= tolerance
                    || lengthSquared(previous, remaining.get(i)) <= tolerance * tolerance)
                {
                    remaining.remove(i--);
                    removed = true;
                }
            }
        }
        return remaining.size() == polygon.length ? polygon : remaining.toArray(new Point[0]);
    }

    /** @return The squared distance from the point to the line through a1 and a2 */
    public static double pointLineDistanceSqr(Tuple3d a1, Tuple3d a2, Tuple3d point)
    {
        double lengthSquared = lengthSquared(a1, a2);
        if (lengthSquared == 0.0)
        {
            return lengthSquared(a1, point);
        }
        double cross = cross(a1, a2, point);
        return cross * cross / lengthSquared;
    }

    /** @return The distance from the point to the line through a1 and a2 */
    public static double pointLineDistance(Tuple3d a1, Tuple3d a2, Tuple3d point)
    {
        return Math.sqrt(pointLineDistanceSqr(a1, a2, point));
    }

    /**
     * Projects the point on the line through p1 and p2; result may be null.
     *
     * @return The line parameter of the projection: 0 at p1, 1 at p2; 0 for a line shorter than
     * 0.001 squared, leaving result untouched
     */
    public static double projectPointOnLine(Tuple3d point, Tuple3d p1, Tuple3d p2, Tuple3d result)
    {
        double lengthSquared = lengthSquared(p1, p2);
        if (lengthSquared < 0.001)
        {
            return 0;
        }
        double t = dot(p1, p2, p1, point) / lengthSquared;
        if (result != null)
        {
            result.x = p1.x + (p2.x - p1.x) * t;
            result.y = p1.y + (p2.y - p1.y) * t;
        }
        return t;
    }

    /**
     * Sets x and y of result to the point of the segment closest to the point.
     *
     * @return The squared distance from the point to the segment from s0 to s1
     */
    public static double pointSegmentDistanceSqr(Tuple3d s0, Tuple3d s1, Tuple3d point, Tuple3d result)
    {
        MVector2d closest = MVector2d.create();
        double distance = SegmentUtil.closestPointToPoint(vector(point), vector(s0), vector(s1), closest);
        setXY(result, closest);
        return distance;
    }

    /** @return The distance from the point to the segment from s0 to s1 */
    public static double pointSegmentDistance(Tuple3d s0, Tuple3d s1, Tuple3d point)
    {
        return SegmentUtil.distanceToPoint(vector(point), vector(s0), vector(s1));
    }

    /** @return The distance between the two segments */
    public static double segmentSegmentDistance(Tuple3d a1, Tuple3d a2, Tuple3d b1, Tuple3d b2)
    {
        return SegmentUtil.segmentDistance(vector(a1), vector(a2), vector(b1), vector(b2));
    }

    /**
     * Intersects two segments; result may be null.
     *
     * @return True if the segments cross or touch; result then gets the crossing point
     */
    public static boolean segmentSegmentIntersection(Tuple3d a1, Tuple3d a2, Tuple3d b1, Tuple3d b2, Tuple3d result)
    {
        MVector2d p = MVector2d.create();
        MVector2d q = MVector2d.create();
        if (SegmentUtil.closestPoints(vector(a1), vector(a2), vector(b1), vector(b2), p, q) > EPSILON)
        {
            return false;
        }
        if (result != null)
        {
            setXY(result, p);
        }
        return true;
    }

    /**
     * Intersects the line through p1 and p2 with the line through p3 and p4; result may be null.
     *
     * @return False if the lines are parallel
     */
    public static boolean lineLineIntersection(Tuple3d p1, Tuple3d p2, Tuple3d p3, Tuple3d p4, Tuple3d result)
    {
        double bx = p2.x - p1.x;
        double by = p2.y - p1.y;
        double dx = p4.x - p3.x;
        double dy = p4.y - p3.y;
        double denominator = bx * dy - by * dx;
        if (Math.abs(denominator) < EPSILON)
        {
            return false;
        }
        double t = ((p3.x - p1.x) * dy - (p3.y - p1.y) * dx) / denominator;
        if (result != null)
        {
            result.x = p1.x + t * bx;
            result.y = p1.y + t * by;
        }
        return true;
    }

    /**
     * Intersects two rays (origin and direction) ahead of both origins.
     *
     * @return False if the rays are parallel or do not meet
     */
    public static boolean rayRayIntersection(Tuple3d origin1, Vector3d direction1, Tuple3d origin2,
                                             Vector3d direction2, Tuple3d result)
    {
        double denominator = direction1.x * direction2.y - direction1.y * direction2.x;
        if (Math.abs(denominator) < EPSILON)
        {
            return false;
        }
        double ox = origin2.x - origin1.x;
        double oy = origin2.y - origin1.y;
        double t = (ox * direction2.y - oy * direction2.x) / denominator;
        double u = (ox * direction1.y - oy * direction1.x) / denominator;
        if (t < 0 || u < 0)
        {
            return false;
        }
        result.x = origin1.x + t * direction1.x;
        result.y = origin1.y + t * direction1.y;
        return true;
    }

    /**
     * Sets x and y of center to the centre of the circle through three points.
     *
     * @return False if the points are on one line
     */
    public static boolean circleCenter(Tuple3d p1, Tuple3d p2, Tuple3d p3, Tuple3d center)
    {
        MVector3d result = MVector3d.create();
        if (!CircleUtils.circleCenter(MVector3d.create(p1.x, p1.y, 0), MVector3d.create(p2.x, p2.y, 0),
            MVector3d.create(p3.x, p3.y, 0), result))
        {
            return false;
        }
        center.x = result.getX();
        center.y = result.getY();
        return true;
    }

    /** @return The smallest distance from the point to any of the points */
    public static double pointToPointsDistance(Tuple3d point, List<? extends Tuple3d> points)
    {
        double best = Double.MAX_VALUE;
        for (Tuple3d other : points)
        {
            best = Math.min(best, lengthSquared(point, other));
        }
        return Math.sqrt(best);
    }

    /** @return The squared distance from the point to the outline of the polygon */
    public static double pointPolygonDistanceSqr(Tuple3d point, Tuple3d[] polygon)
    {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < polygon.length; i++)
        {
            best = Math.min(best, SegmentUtil.distanceSquaredToPoint(vector(point), vector(polygon[i]),
                vector(polygon[(i + 1) % polygon.length])));
        }
        return best;
    }

    /**
     * Sets x and y of result1 and result2 to the closest points of the two outlines.
     *
     * @return The squared distance between the outlines
     */
    public static double polygonPolygonDistanceSqr(Tuple3d[] polygon1, Tuple3d[] polygon2, Tuple3d result1, Tuple3d result2)
    {
        MVector2d closest1 = MVector2d.create();
        MVector2d closest2 = MVector2d.create();
        double distance = PolygonUtils2d.findClosestPoints(vectors(polygon1), vectors(polygon2), closest1, closest2);
        setXY(result1, closest1);
        setXY(result2, closest2);
        return distance;
    }

    /** @return The squared distance between two polygons; 0 if they overlap */
    public static double polygonPolygonDistanceSqr(Tuple3d[] polygon1, Tuple3d[] polygon2)
    {
        return PolygonUtils2d.polygonDistanceSquared(vectors(polygon1), vectors(polygon2));
    }

    /** @return The distance between two polygons; 0 if they overlap */
    public static double polygonPolygonDistance(Tuple3d[] polygon1, Tuple3d[] polygon2)
    {
        return Math.sqrt(polygonPolygonDistanceSqr(polygon1, polygon2));
    }

    /**
     * @return True if the two areas overlap by more than the given area
     */
    public static boolean areasIntersect(Area area1, Area area2, double tolerance)
    {
        Area intersection = new Area(area1);
        intersection.intersect(area2);
        return !intersection.isEmpty() && MArea.create(intersection).getSize() > tolerance;
    }

    /**
     * @return True if every point of the segment lies in the area or within the tolerance of it
     */
    public static boolean segmentCoveredByArea(Tuple3d start, Tuple3d end, Area area, double tolerance)
    {
        double length = length(start, end);
        int steps = (int) Math.min(1000, Math.ceil(length / Math.max(tolerance, EPSILON))) + 1;
        for (int i = 0; i <= steps; i++)
        {
            double x = start.x + (end.x - start.x) * i / steps;
            double y = start.y + (end.y - start.y) * i / steps;
            if (!area.contains(x, y) && !area.intersects(x - tolerance, y - tolerance, 2 * tolerance, 2 * tolerance))
            {
                return false;
            }
        }
        return true;
    }

    /** Sets the six nodes of the rectangle of half width radius along the segment. */
    public static void getSegmentRectangle(Tuple3d v1, Tuple3d v2, Vector3d dirUp, double radius, Tuple3d[] nodes)
    {
        MVector2d[] result = outputs(6);
        Polygon2dFactory.getSegmentRectangle(vector(v1), vector(v2), MVector2d.create(dirUp.x, dirUp.y), radius, result);
        copy(result, nodes);
    }

    /** Sets the four corners of the segment rectangle of half width radius, extended by radius. */
    public static void getSegmentRectangle(Tuple3d v1, Tuple3d v2, double radius, Tuple3d[] nodes)
    {
        MVector2d[] result = outputs(4);
        Polygon2dFactory.getSegmentRectangle(vector(v1), vector(v2), radius, result);
        copy(result, nodes);
    }

    /** Sets the four corners of the segment rectangle of half width radius, extended at both ends. */
    public static void getSegmentRectangle(Tuple3d v1, Tuple3d v2, double radius, double extend, Tuple3d[] nodes)
    {
        MVector2d[] result = outputs(4);
        Polygon2dFactory.getSegmentRectangle(vector(v1), vector(v2), radius, extend, result);
        copy(result, nodes);
    }

    /** Sets the six nodes of the trapezoid around the segment; see Polygon2dFactory. */
    public static void getSegmentTrapezoid(Tuple3d v1, Tuple3d v2, Vector3d dirUp, Vector3d dirLeft,
                                           Vector3d dirRight, double radius, Tuple3d[] nodes)
    {
        MVector2d[] result = outputs(6);
        Polygon2dFactory.getSegmentTrapezoid(vector(v1), vector(v2), MVector2d.create(dirUp.x, dirUp.y),
            MVector2d.create(dirLeft.x, dirLeft.y), MVector2d.create(dirRight.x, dirRight.y), radius, result);
        copy(result, nodes);
    }

    /** Sets the four nodes of the quad that fills the outer side of a corner. */
    public static void getCornerQuad(Tuple3d previous, Tuple3d corner, Tuple3d next, Vector3d dirIn,
                                     Vector3d dirOut, double radius, Tuple3d[] quad)
    {
        MVector2d[] result = outputs(4);
        Polygon2dFactory.getCornerQuad(vector(previous), vector(corner), vector(next), MVector2d.create(dirIn.x, dirIn.y),
            MVector2d.create(dirOut.x, dirOut.y), radius, result);
        copy(result, quad);
    }

    /** Appends the nodes of the fan that rounds the outer side of a corner. */
    public static void getCornerFan(Tuple3d previous, Tuple3d corner, Tuple3d next, Vector3d dirIn,
                                    Vector3d dirOut, double radius, double maxError, List<? super Point> fan)
    {
        List<MVector2d> result = new ArrayList<>();
        Polygon2dFactory.getCornerFan(vector(previous), vector(corner), vector(next), MVector2d.create(dirIn.x, dirIn.y),
            MVector2d.create(dirOut.x, dirOut.y), radius, maxError, result);
        for (MVector2d node : result)
        {
            fan.add(new Point(node.getX(), node.getY(), corner.z));
        }
    }
}
