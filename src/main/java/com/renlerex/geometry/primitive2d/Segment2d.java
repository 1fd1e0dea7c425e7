package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.MSegment2dImpl;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.Comparator;
import java.util.Optional;

/**
 * Interface for immutable 2d line segment.
 *
 */
public interface Segment2d {

    /**
     * @return the start point
     */
    Vector2d getStartPoint();

    /**
     * @return the end point
     */
    Vector2d getEndPoint();

    /**
     * Returns the length of the segment squared. This method is faster than calculating the
     * length of the segment as it avoids the costly square root calculation.
     *
     * @return The squared length of the segment.
     */
    default double lengthSquared() {
        // The order of the two endpoints does not matter, since distance between two points is
        // symmetric.
        return getStartPoint().getDistanceSquared(getEndPoint());
    }

    /**
     * Returns the length of the segment.
     *
     * @return The length of the segment.
     */
    default double length() {
        return getStartPoint().getDistance(getEndPoint());
    }

    /**
     * Querying the squared distance from a point.
     *
     * @return The squared distance from {@code point} to {@code this}.
     */
    default double distanceSquared(Vector2d point) {
        // Measures the distance to the bounded segment between the two endpoints, not to the
        // infinite line through them.
        return SegmentUtil.distanceSquaredToPoint(point, getStartPoint(), getEndPoint());
    }

    /**
     * Querying the distance from a point.
     *
     * @return The distance from {@code point} to {@code this}.
     */
    default double distance(Vector2d point) {
        return SegmentUtil.distanceToPoint(point, getStartPoint(), getEndPoint());
    }

    /**
     * Querying the closest point from a point.
     *
     * @return The closest point from {@code point} to {@code this}.
     */
    default MVector2d getClosestPoint(Vector2d point) {
        MVector2d result = MVector2d.create();
        // SegmentUtil writes into the fresh result vector, so the caller owns the returned point.
        SegmentUtil.closestPointToPoint(point, getStartPoint(), getEndPoint(), result);
        return result;
    }

    /**
     * Returns the squared distance between two segments. This method is
     * faster than computing the distance between segments as it avoids
     * the costly square root calculation.
     *
     * @param line Segment. Unmodified.
     */
    default double distanceSquared(Segment2d line) {
        return SegmentUtil.segmentDistanceSquared(getStartPoint(), getEndPoint(), line.getStartPoint(), line.getEndPoint());
    }

    /**
     * Returns the minimum distance between two segments.
     *
     * @param line Segment. Unmodified.
     */
    default double distance(Segment2d line) {
        return SegmentUtil.segmentDistance(getStartPoint(), getEndPoint(), line.getStartPoint(),
                line.getEndPoint());
    }

    /**
     * Checks if two segments intersect. Note that also lines that are part of each other count as intersecting.
     *
     * @param other Segment to check intersection against. Unmodified.
     *
     * @return true of two segments intersect, false otherwise.
     */
    default boolean intersects(Segment2d other) {
        // Exact comparison with 0 and no tolerance. Segments that miss each other by any
        // floating-point amount count as not intersecting. Overlapping collinear segments have
        // distance 0 and count as intersecting.
        return this.distanceSquared(other) == 0;
    }

    /**
     * Returns the point where the two segments intersect or empty, if the segments do not overlap.
     * Two touching segments intersect only if their intersection point is inside both segments,
     * collinear segments intersect only if they are inside same point.
     *
     * @param line Segment. Unmodified.
     */
    default Optional<MVector2d> getIntersectionPoint(Segment2d line) {
        MVector2d tempPoint1 = MVector2d.create();
        MVector2d tempPoint2 = MVector2d.create();

        // closestPoints fills the two output vectors in place. Both are fresh locals, so no caller
        // state is overwritten.
        SegmentUtil.closestPoints(
                this.getStartPoint(), this.getEndPoint(), line.getStartPoint(), line.getEndPoint(), tempPoint1, tempPoint2);

        MVector2d intersectionPoint = null;
        // Uses equals, not equalsWithTolerance, so the closest points must match exactly. Segments
        // separated by a rounding error yield an empty result.
        if (tempPoint1.equals(tempPoint2)) {
            // Returns the local vector itself, so the caller may mutate it.
            intersectionPoint = tempPoint1;
        }

        return Optional.ofNullable(intersectionPoint);
    }

    /**
     * Returns true if and only if the given point lies on the segment.
     *
     * @param point  The point tested for. Unmodified.
     */
    default boolean contains(Vector2d point) {
        // Fixed tolerance of 0.001 in coordinate units. A point within that distance of the
        // segment counts as lying on it.
        return SegmentUtil.containsPoint(point, getStartPoint(), getEndPoint(), 0.001);
    }

    /**
     * Checks if two segments are equal within the given tolerance.
     *
     * @param other The other segment
     * @param epsilon The tolerance
     * @return Whether the segments are the same within a tolerance
     */
    default boolean equalsWithTolerance(Segment2d other, double epsilon) {
        // Start is matched with start and end with end. A segment compared with its reversed copy
        // is therefore not equal, even though both cover the same points.
        return this.getStartPoint().equalsWithTolerance(other.getStartPoint(), epsilon) &&
                this.getEndPoint().equalsWithTolerance(other.getEndPoint(), epsilon);
    }

    static Segment2d getShortestSegmentBetweenSegments(Segment2d segment1, Segment2d segment2) {
        MVector2d shortestPoint1 = MVector2d.create();
        MVector2d shortestPoint2 = MVector2d.create();

        SegmentUtil.closestPoints(segment1.getStartPoint(), segment1.getEndPoint(),
                segment2.getStartPoint(), segment2.getEndPoint(), shortestPoint1, shortestPoint2);
        // Joins the closest point on segment1 to the closest point on segment2. Its length is the
        // distance between the segments, and it has zero length when they touch.
        return new MSegment2dImpl(shortestPoint1, shortestPoint2);
    }

    /**
     * Returns a comparator that sorts {@code Segment2d} objects by their lengths in increasing order.
     */
    static Comparator<Segment2d> getLengthComparator() {
        // Compares squared lengths, which order non-negative lengths the same way and avoid the
        // square root. Example: lengths 3 and 4 compare as 9 and 16.
        return (segment1, segment2) -> Double.compare(segment1.lengthSquared(), segment2.lengthSquared());
    }
}
