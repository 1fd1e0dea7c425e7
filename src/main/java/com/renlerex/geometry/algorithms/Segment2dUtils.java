package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.vectorcalculus.Vec3;
import com.renlerex.geometry.vectorcalculus.Vec3Utils;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * 2D segment and point related static methods.
 *
 */
public class Segment2dUtils {
    /**
     * Tolerance shared by several different checks: coordinate differences for degenerate
     * segments, the near-zero determinant test, the slack on the intersection parameters, and
     * point equality in boolean1d.
     */
    public static final double EPSILON = 0.001;

    /**
     * Uses only x and y; z is ignored, so points at different heights can have length 0.
     */
    public static double lengthSquared(Vec3 p1, Vec3 p2) {
        return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
    }

    public static double length(Vec3 p1, Vec3 p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Calculates the distance from a point p to a segment segStart, segEnd.
     */
    public static double pointSegmentDistance(Vec3 p, Vec3 segStart, Vec3 segEnd) {
        return Math.sqrt(pointSegmentDistanceSqr(p, segStart, segEnd));
    }

    /**
     * Calculates the squared distance from a point p to a segment segStart, segEnd.
     */
    public static double pointSegmentDistanceSqr(Vec3 p, Vec3 segStart, Vec3 segEnd) {
        double distance = 0.0;

        // A segment shorter than EPSILON in both x and y counts as a point, and only its start is
        // used.
        boolean aIsPoint = Math.abs(segStart.x - segEnd.x) < EPSILON && Math.abs(segStart.y - segEnd.y) < EPSILON;

        if (aIsPoint) {
            // a is point, return distance from a to the query point
            distance = lengthSquared(segStart, p);
        } else {
            distance = Line2D.ptSegDistSq(segStart.x, segStart.y, segEnd.x, segEnd.y, p.x, p.y);
        }

        return distance;
    }

    /**
     * Calculates the squared minimum distance between two 2D line segments.
     */
    public static double segmentSegmentDistanceSqr(Vec3 segment1Start, Vec3 segment1End, Vec3 segment2Start,
            Vec3 segment2End) {
        // In 2D, the closest points of two non-crossing segments always include an endpoint of one
        // of them. That is why the last branch only tests the four endpoints against the other
        // segment.
        double distance = Double.MAX_VALUE;

        boolean aIsPoint = Math.abs(segment1Start.x - segment1End.x) < EPSILON
                && Math.abs(segment1Start.y - segment1End.y) < EPSILON;
        boolean bIsPoint = Math.abs(segment2Start.x - segment2End.x) < EPSILON
                && Math.abs(segment2Start.y - segment2End.y) < EPSILON;

        if (aIsPoint && bIsPoint) {
            distance = lengthSquared(segment1Start, segment2Start);
        } else if (aIsPoint) {
            distance = Line2D.ptSegDistSq(segment2Start.x, segment2Start.y, segment2End.x, segment2End.y,
                    segment1Start.x, segment1Start.y);
        } else if (bIsPoint) {
            distance = Line2D.ptSegDistSq(segment1Start.x, segment1Start.y, segment1End.x, segment1End.y,
                    segment2Start.x, segment2Start.y);
        } else if (Line2D.linesIntersect(segment1Start.x, segment1Start.y, segment1End.x, segment1End.y,
                segment2Start.x, segment2Start.y, segment2End.x, segment2End.y)) {
            distance = 0;
        } else {
            // Minimum over the distances of each end point to the other segment
            distance = Line2D.ptSegDistSq(segment1Start.x, segment1Start.y, segment1End.x, segment1End.y,
                    segment2Start.x, segment2Start.y);
            distance = Math.min(distance, Line2D.ptSegDistSq(segment1Start.x, segment1Start.y, segment1End.x,
                    segment1End.y, segment2End.x, segment2End.y));
            distance = Math.min(distance, Line2D.ptSegDistSq(segment2Start.x, segment2Start.y, segment2End.x,
                    segment2End.y, segment1Start.x, segment1Start.y));
            distance = Math.min(distance, Line2D.ptSegDistSq(segment2Start.x, segment2Start.y, segment2End.x,
                    segment2End.y, segment1End.x, segment1End.y));
        }

        return distance;
    }

    /**
     * Calculates the squared minimum distance between two 2D line segments.
     */
    public static double segmentSegmentDistanceSqr(Vec3 segment1Start, Vec3 segment1End, Vec3 segment2Start,
            Vec3 segment2End, Vec3 result1, Vec3 result2) {
        // Overload that also reports the closest pair: result1 on segment 1 and result2 on segment
        // 2. Either may be null when not needed.
        double distance = Double.MAX_VALUE;

        boolean aIsPoint = Math.abs(segment1Start.x - segment1End.x) < EPSILON
                && Math.abs(segment1Start.y - segment1End.y) < EPSILON;
        boolean bIsPoint = Math.abs(segment2Start.x - segment2End.x) < EPSILON
                && Math.abs(segment2Start.y - segment2End.y) < EPSILON;

        // Scratch point for the closest point from pointSegmentDistanceSqr. It is reused by every
        // call below.
        Vec3 p = new Vec3();

        if (aIsPoint && bIsPoint) {
            // both segments are a point
            distance = lengthSquared(segment1Start, segment2Start);
            if (result1 != null) {
                result1.set(segment1Start);
            }
            if (result2 != null) {
                result2.set(segment2Start);
            }
        } else if (aIsPoint) {
            // a is point, return distance from a to segment b
            distance = pointSegmentDistanceSqr(segment1Start, segment2Start, segment2End, p);
            if (result1 != null) {
                result1.set(segment1Start);
            }
            if (result2 != null) {
                result2.set(p);
            }
        } else if (bIsPoint) {
            // b is point
            distance = pointSegmentDistanceSqr(segment2Start, segment1Start, segment1End, p);
            if (result1 != null) {
                result1.set(p);
            }
            if (result2 != null) {
                result2.set(segment2Start);
            }
        } else if (segmentSegmentIntersection(segment1Start, segment1End, segment2Start, segment2End,
                result1 != null ? result1 : result2)) {
            // intersecting line results in distance 0 and duplicate result point
            if (result2 != null && result1 != null) {
                result2.set(result1);
            }
            distance = 0;
        } else {
            double distTmp = 0;
            distTmp = pointSegmentDistanceSqr(segment1Start, segment2Start, segment2End, p);
            // Strict comparison, so on ties the earlier endpoint pair in this order is kept.
            if (distTmp < distance) {
                distance = distTmp;
                if (result1 != null) {
                    result1.set(segment1Start);
                }
                if (result2 != null) {
                    result2.set(p);
                }
            }

            distTmp = pointSegmentDistanceSqr(segment1End, segment2Start, segment2End, p);
            if (distTmp < distance) {
                distance = distTmp;
                if (result1 != null) {
                    result1.set(segment1End);
                }
                if (result2 != null) {
                    result2.set(p);
                }
            }

            distTmp = pointSegmentDistanceSqr(segment2Start, segment1Start, segment1End, p);
            if (distTmp < distance) {
                distance = distTmp;
                if (result1 != null) {
                    result1.set(p);
                }
                if (result2 != null) {
                    result2.set(segment2Start);
                }
            }

            distTmp = pointSegmentDistanceSqr(segment2End, segment1Start, segment1End, p);
            if (distTmp < distance) {
                distance = distTmp;
                if (result1 != null) {
                    result1.set(p);
                }
                if (result2 != null) {
                    result2.set(segment2End);
                }
            }
        }

        return distance;
    }

    public static double segmentSegmentDistance(Vec3 segment1Start, Vec3 segment1End, Vec3 segment2Start,
            Vec3 segment2End) {
        return Math.sqrt(segmentSegmentDistanceSqr(segment1Start, segment1End, segment2Start, segment2End));
    }

    public static double segmentPolygonDistanceSqr(Vec3 segmentStart, Vec3 segmentEnd, Vec3[] polygon) {
        double distance = Double.MAX_VALUE;

        // A one-vertex polygon is treated as a point. With an empty array the loop never runs and
        // Double.MAX_VALUE is returned.
        if (polygon.length == 1) {
            // polygon is point
            distance = pointSegmentDistanceSqr(polygon[0], segmentStart, segmentEnd);
        } else {
            int i = 0;
            int j = 0;
            // The loop stops as soon as the distance reaches 0, because no smaller value is
            // possible.
            while (i < polygon.length && distance > 0) {
                // The modulo closes the ring: the last vertex is joined back to the first. With
                // two vertices, the same edge is tested twice.
                j = (i + 1) % polygon.length;
                distance = Math.min(distance, segmentSegmentDistanceSqr(segmentStart, segmentEnd,
                        polygon[i], polygon[j]));

                i++;
            }
        }

        return distance;
    }

    public static double segmentPolygonDistance(Vec3 segmentStart, Vec3 segmentEnd, Vec3[] polygon) {
        return Math.sqrt(segmentPolygonDistanceSqr(segmentStart, segmentEnd, polygon));
    }

    /**
     * @return true if given segments intersect each other. False if segments are parallel or don't intersect each
     * other. If an intersection point is found, it is stored in the result variable.
     */
    public static boolean segmentSegmentIntersection(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 result) {
        // Equals the negated 2D cross product of (b - a) and (d - c). The threshold is absolute,
        // so it depends on segment length. For example, perpendicular segments of length 0.03 give
        // 0.0009 and are treated as parallel.
        double denom = a.x * (d.y - c.y) + b.x * (c.y - d.y) + d.x * (b.y - a.y) + c.x * (a.y - b.y);

        if (denom > -EPSILON && denom < EPSILON) {
            return false;
        }

        double num = a.x * (d.y - c.y) + c.x * (a.y - d.y) + d.x * (c.y - a.y);
        // s is the parameter along a→b, and t is the parameter along c→d. Values up to EPSILON
        // outside [0, 1] are still accepted.
        double s = num / denom;
        if (s < -EPSILON || s > 1 + EPSILON) {
            return false;
        }
        num = -(a.x * (c.y - b.y) + b.x * (a.y - c.y) + c.x * (b.y - a.y));
        double t = num / denom;
        if (t < -EPSILON || t > 1 + EPSILON) {
            return false;
        } else {
            // The point comes from the unclamped s, so it can lie slightly past an endpoint.
            // result.z is left unchanged.
            if (result != null) {
                result.x = a.x + s * (b.x - a.x);
                result.y = a.y + s * (b.y - a.y);
            }
            return true;
        }
    }

    /**
     * Calculates the squared distance between the given point and the line segment defined by the two points.
     * Stores the starting point of the shortest distance line the parameter result.
     */
    public static double pointSegmentDistanceSqr(Vec3 p, Vec3 s0, Vec3 s1, Vec3 result) {
        // result must not be null. It receives the closest point on s0→s1.
        Vec3 v = new Vec3();
        v.sub(s1, s0);

        // Exact zero test, unlike the EPSILON test in the three-argument overload.
        if ((v.x == 0) && (v.y == 0) && (v.z == 0)) {
            // The Line is reduced to a point:
            result.set(s0);
        } else {
            Vec3 w = new Vec3();
            w.sub(p, s0);
            // c1 is the projection of p - s0 onto the segment direction. A value of 0 or less
            // means p lies at or before s0.
            double c1 = Vec3Utils.dot(w, v);
            if (c1 <= 0) {
                result.set(s0);
                // distance is from point p to s0
                return Vec3Utils.distanceSquared(p, result);
            }
            double c2 = Vec3Utils.dot(v, v);
            // c1 at least |v|² means the projection falls at or past s1.
            if (c2 <= c1) {
                result.set(s1);
                // distance is from point p to s1
                return Vec3Utils.distanceSquared(p, result);
            }
            // b lies strictly in (0, 1). For example, s0 = (0, 0), s1 = (10, 0), p = (3, 4) gives
            // c1 = 30, c2 = 100, b = 0.3 and result (3, 0).
            double b = c1 / c2;
            result.scaleAdd(b, v, s0); // result = b * v + s0;
        }
        // the distance is from point p to the starting point (result)
        return Vec3Utils.distanceSquared(p, result);
    }

    /**
     * Calculates the distance between the given point and the line segment defined by the two points.
     * Stores the starting point of the shortest distance line the parameter result.
     */
    public static double pointSegmentDistance(Vec3 p, Vec3 s0, Vec3 s1, Vec3 result) {
        return Math.sqrt(pointSegmentDistanceSqr(p, s0, s1, result));
    }

    /**
     * Determines whether a point p lies on the segment defined by two end points p1 and p2. The result returned is
     * <code>true</code> if the distance between the segment and reference point p is at most the given tolerance.
     *
     * @param p the reference point to be examined
     * @param p1 the start point of the segment line
     * @param p2 the end point of the segment line
     * @param resultPoint the point on the segment to which the smallest distance is calculated
     * The parameter is changed to the closest point between the reference point and segment
     *
     * @param tolerance the tolerance threshold for analyzing if the point lies on the line
     * @return true if the point is on the line, otherwise false.
     */
    public static boolean isPointOnSegment(Vec3 p, Vec3 p1, Vec3 p2, Vec3 resultPoint, double tolerance) {
        boolean result = false;

        // tau is read as the position along p1→p2, with 0 at p1 and 1 at p2.
        double tau = Line2dUtils.projectPointOnLine(p, p1, p2, resultPoint);

        // Squared once so it can be compared with squared lengths. For example, 0.01 becomes
        // 0.0001.
        tolerance *= tolerance;
        // Outside the segment range, the distance to the nearer endpoint decides, not the distance
        // to resultPoint.
        if (tau < 0.0) {
            result = lengthSquared(p1, p) <= tolerance;
        } else if (tau > 1.0) {
            result = lengthSquared(p2, p) <= tolerance;
        } else {
            result = lengthSquared(p, resultPoint) <= tolerance;
        }

        return result;
    }

    /**
     * Performs a boolean operation on a list of line segments and a single line segment. Attempts to combine segments
     * where they intersect the single line segment.
     *
     * @param segments the input segments
     * @param b1 the start point of the second segment
     * @param b2 the end point of the second segment
     * @param operation a boolean operation over 1D space (union, intersection, or difference)
     * @return a list of segments whose union equals the boolean operation of sum of segments in {@code segments} and
     * the single segment formed by b1 and b2
     */
    public static Collection<Vec3[]> boolean1d(Collection<Vec3[]> segments, Vec3 b1, Vec3 b2, char operation) {
        boolean modifications = true;
        // The caller's collection is copied, not modified. The point arrays inside it are shared.
        Collection<Vec3[]> returnSegments = new ArrayList<>(segments);
        while (modifications) {
            modifications = false;
            Iterator<Vec3[]> i = returnSegments.iterator();
            while (i.hasNext()) {
                Vec3[] segment = i.next();
                Vec3[][] result = boolean1d(segment[0], segment[1], b1, b2, operation);
                if (result == null) {
                    // Empty result
                    modifications = true;
                    i.remove();
                    // The iterator must be abandoned after any removal or addAll, so each change
                    // restarts the scan. The loop ends only after a full pass with no change.
                    break;
                } else if (!((result[0][0].epsilonEquals(segment[0], EPSILON)
                        && result[0][1].epsilonEquals(segment[1], EPSILON))
                        || (result[0][0].epsilonEquals(segment[1], EPSILON)
                        && result[0][1].epsilonEquals(segment[1], EPSILON)))) {
                    // The result was a merger or a split so keep track of that.
                    modifications = true;
                    i.remove();
                    returnSegments.addAll(Arrays.asList(result));
                    break;
                }
            }
        }
        return returnSegments;
    }

    /**
     * @param operation must be one of 'a', 'i', and 'c'.
     * @return a list of segments (each represented by a length-2 array of points)
     */
    public static Vec3[][] boolean1d(Vec3 a1, Vec3 a2, Vec3 b1, Vec3 b2, char operation) {
        // Handle special degenerate case:
        if (b1.epsilonEquals(b2, 0.1)) {
            // Handle b being a point, relatively large value
            switch (operation) {
                // union and difference are the whole a
                case 'a', 'c' -> {
                    return new Vec3[][]{{a1, a2}};
                }
                // a intersection b is empty
                case 'i' -> {
                    return null;
                }
            }
        }

        // Need to consider the direction vectors since at least some operations are direction dependent.
        Vec3 dirA = new Vec3(a2);
        dirA.sub(a1);
        Vec3 dirB = new Vec3(b2);
        dirB.sub(b1);
        // Dot product of the full vectors. Only the local b1 and b2 references are swapped, and
        // the caller's points are untouched.
        if (dirA.dot(dirB) < 0) {
            // Reorient b to match a
            Vec3 temp = b1;
            b1 = b2;
            b2 = temp;
        }

        boolean a1EqB1 = a1.epsilonEquals(b1, EPSILON);
        boolean a2EqB2 = a2.epsilonEquals(b2, EPSILON);
        boolean a1EqB2 = a1.epsilonEquals(b2, EPSILON);
        boolean a2EqB1 = a2.epsilonEquals(b1, EPSILON);

        // Check the 1D case for identical points
        if (a1EqB1 && a2EqB2) {
            switch (operation) {
                // union and intersection are the whole a
                case 'i', 'a' -> {
                    return new Vec3[][]{{a1, a2}};
                }
                // a-b is empty
                case 'c' -> {
                    return null;
                }
            }
        }

        // See if the end points of b lie in a.
        // Floating point errors make identifying common boundaries tricky, so the results may be
        // imprecise near shared end points.
        boolean b1InA = pointIsOnLineSegment(a1, a2, b1) || a1EqB1;
        boolean b2InA = pointIsOnLineSegment(a1, a2, b2) || a2EqB2;

        if (!b1InA && !b2InA) {
            // none of b is in a

            // Either the segments are completely disjoint or b can contain the segment as a subset.
            // Check if a lies within b:
            boolean aInB = pointIsOnLineSegment(b1, b2, a1) && pointIsOnLineSegment(b1, b2, a2);

            switch (operation) {
                case 'a' -> {
                    // return b
                    if (aInB) {
                        return new Vec3[][]{{b1, b2}};
                    }

                    // return the combination
                    return new Vec3[][]{{a1, a2}, {b1, b2}};
                }
                case 'c' -> {
                    // a is removed completely
                    if (aInB) {
                        return null;
                    }

                    // return a
                    return new Vec3[][]{{a1, a2}};
                }
                case 'i' -> {
                    if (aInB) {
                        return new Vec3[][]{{a1, a2}};
                    }
                    return null;
                }
            }
        } else if (b1InA && b2InA) {
            // b contained within a

            switch (operation) {
                case 'a' -> {
                    // return a
                    return new Vec3[][]{{a1, a2}};
                }
                case 'c' -> {
                    // return a-b
                    if (a1EqB1 || a2EqB2) {
                        if (a1EqB1) {
                            return new Vec3[][]{{b2, a2}};
                        } else if (a2EqB2) {
                            return new Vec3[][]{{a1, b1}};
                        } else {
                            return new Vec3[][]{{a1, a2}};
                        }
                    }
                    return new Vec3[][]{{a1, b1}, {b2, a2}};
                }
                case 'i' -> {
                    // return b
                    return new Vec3[][]{{b1, b2}};
                }
            }
        } else if (b1InA && pointIsOnLineSegment(b1, b2, a2)) {
            // b overlaps the end of a

            switch (operation) {
                case 'a' -> {
                    // return the combination
                    return new Vec3[][]{{a1, b2}};
                }
                case 'c' -> {
                    // return the single segment
                    if (a1EqB1) {
                        return null;
                    }
                    return new Vec3[][]{{a1, b1}};
                }
                case 'i' -> {
                    return new Vec3[][]{{b1, a2}};
                }
            }
        } else if (b2InA && pointIsOnLineSegment(b1, b2, a1)) {
            // b overlaps the start of a

            switch (operation) {
                case 'a' -> {
                    // return the combination
                    return new Vec3[][]{{b1, a2}};
                }
                case 'c' -> {
                    // return the single segment
                    if (a2EqB2) {
                        return null;
                    }
                    return new Vec3[][]{{b2, a2}};
                }
                case 'i' -> {
                    return new Vec3[][]{{a1, b2}};
                }
            }
        } else if (a1EqB2) {
            // a and b only touch at a1 = b2

            switch (operation) {
                case 'a' -> {
                    // return b+a
                    return new Vec3[][]{{b1, a2}};
                }
                case 'c' -> {
                    // return a
                    return new Vec3[][]{{a1, a2}};
                }
                case 'i' -> {
                    // no overlap
                    return null;
                }
            }
        } else if (a2EqB1) {
            // a and b only touch at a2 = b1

            switch (operation) {
                case 'a' -> {
                    // return a+b
                    return new Vec3[][]{{a1, b2}};
                }
                case 'c' -> {
                    // return a
                    return new Vec3[][]{{a1, a2}};
                }
                case 'i' -> {
                    // no overlap
                    return null;
                }
            }
        }

        // Throw an exception. Now this should really never happen unless there's a bug in the code above.
        throw new SegmentException("Unknown case: a1 = " + a1 + " a2 = " + a2 + " b1 = " + b1 + " b2 = " + b2
                + " operation = " + operation);
    }

    /**
     * The first two arguments are the segment, and the third is the point tested. If the returned
     * value is a squared distance, 1e-6 corresponds to a length of 0.001, the same as EPSILON.
     */
    private static boolean pointIsOnLineSegment(Vec3 a1, Vec3 a2, Vec3 b1) {
        return Segment3dUtils.pointSegmentDistanceSqr(b1, a1, a2, new Vec3()) < 1e-6;
    }

    /**
     * Custom exception.
     */
    private static class SegmentException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SegmentException(String message) {
            super(message);
        }
    }
}
