package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

/**
 * Distances and closest points of segments in RxR, given by their end points.
 */
public final class SegmentUtil {

    private SegmentUtil() {
    }

    /**
     * Sets result to the point of the segment closest to the point.
     *
     * @return The squared distance from the point to the segment
     */
    public static double closestPointToPoint(Vector2d point, Vector2d start, Vector2d end, MVector2d result) {
        double dx = end.getX() - start.getX();
        double dy = end.getY() - start.getY();
        double lengthSquared = dx * dx + dy * dy;
        double t = 0.0;
        if (lengthSquared > 0.0) {
            t = ((point.getX() - start.getX()) * dx + (point.getY() - start.getY()) * dy) / lengthSquared;
            t = Math.max(0.0, Math.min(1.0, t));
        }
        result.set(start.getX() + t * dx, start.getY() + t * dy);
        return result.getDistanceSquared(point);
    }

    /**
     * @return The squared distance from the point to the segment
     */
    public static double distanceSquaredToPoint(Vector2d point, Vector2d start, Vector2d end) {
        return closestPointToPoint(point, start, end, MVector2d.create());
    }

    /**
     * @return The distance from the point to the segment
     */
    public static double distanceToPoint(Vector2d point, Vector2d start, Vector2d end) {
        return Math.sqrt(distanceSquaredToPoint(point, start, end));
    }

    /**
     * Sets closest1 and closest2 to the closest points of the segments; where they cross, both are
     * the crossing point.
     *
     * @return The squared distance between the segments
     */
    public static double closestPoints(Vector2d start1, Vector2d end1, Vector2d start2, Vector2d end2,
                                       MVector2d closest1, MVector2d closest2) {
        double d1x = end1.getX() - start1.getX();
        double d1y = end1.getY() - start1.getY();
        double d2x = end2.getX() - start2.getX();
        double d2y = end2.getY() - start2.getY();
        double denominator = d1x * d2y - d1y * d2x;
        if (denominator != 0.0) {
            double ox = start2.getX() - start1.getX();
            double oy = start2.getY() - start1.getY();
            double t = (ox * d2y - oy * d2x) / denominator;
            double u = (ox * d1y - oy * d1x) / denominator;
            if (t >= 0.0 && t <= 1.0 && u >= 0.0 && u <= 1.0) {
                closest1.set(start1.getX() + t * d1x, start1.getY() + t * d1y);
                closest2.set(closest1);
                return 0.0;
            }
        }
        // No crossing: the closest points include an end point of one of the segments.
        MVector2d point = MVector2d.create();
        double best = closestPointToPoint(start1, start2, end2, point);
        closest1.set(start1);
        closest2.set(point);
        double distance = closestPointToPoint(end1, start2, end2, point);
        if (distance < best) {
            best = distance;
            closest1.set(end1);
            closest2.set(point);
        }
        distance = closestPointToPoint(start2, start1, end1, point);
        if (distance < best) {
            best = distance;
            closest1.set(point);
            closest2.set(start2);
        }
        distance = closestPointToPoint(end2, start1, end1, point);
        if (distance < best) {
            best = distance;
            closest1.set(point);
            closest2.set(end2);
        }
        return best;
    }

    /**
     * @return The squared distance between the segments
     */
    public static double segmentDistanceSquared(Vector2d start1, Vector2d end1, Vector2d start2, Vector2d end2) {
        return closestPoints(start1, end1, start2, end2, MVector2d.create(), MVector2d.create());
    }

    /**
     * @return The distance between the segments
     */
    public static double segmentDistance(Vector2d start1, Vector2d end1, Vector2d start2, Vector2d end2) {
        return Math.sqrt(segmentDistanceSquared(start1, end1, start2, end2));
    }

    /**
     * @return True if the point is within the tolerance of the segment
     */
    public static boolean containsPoint(Vector2d point, Vector2d start, Vector2d end, double tolerance) {
        return distanceSquaredToPoint(point, start, end) <= tolerance * tolerance;
    }
}
