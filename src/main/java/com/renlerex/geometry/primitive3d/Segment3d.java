package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.Segment3dUtils;

import com.renlerex.geometry.impl.primitive3d.MSegment3dImpl;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Comparator;
import java.util.Optional;

/**
 * A straight line segment in 3D space, defined by start and end vertices.
 *
 * @see MSegment3d
 */
public interface Segment3d {

  /**
   * Get the shortest segment between two segments in 3D space.
   *
   * @param segment A reference to a 3D segment.
   * @param otherSegment A reference to another 3D segment.
   * @return The segment connecting the closest points of the two segments.
   */
  static MSegment3d getShortestSegmentBetweenSegments(Segment3d segment, Segment3d otherSegment) {
    MVector3d startPoint = MVector3d.create();
    MVector3d endPoint = MVector3d.create();
    Segment3dUtils.segmentSegmentDistanceSqr(segment.getStartPoint(), segment.getEndPoint(),
        otherSegment.getStartPoint(), otherSegment.getEndPoint(), startPoint, endPoint);
    // Both end points are new vectors filled in by shortestSegmentPoints; its return value is not
    // used here.
    return new MSegment3dImpl(startPoint, endPoint);
  }

  /**
   * Compare two segments based on their length.
   *
   * @return Comparator that considers shorter segment as smaller.
   */
  static Comparator<Segment3d> getLengthComparator() {
    // Comparing squared lengths gives the same order as comparing lengths, because both are
    // non-negative, and it avoids a square root.
    return (a, b) -> Double.compare(a.lengthSquared(), b.lengthSquared());
  }

  /**
   * Get the start vertex of the instance.
   *
   * @return The start vertex of the instance.
   */
  /**
   * Returns the shortest segment from this segment to the other one.
   *
   * @param other The other segment. Unmodified.
   * @return A segment from the closest point on this segment to the closest point on the other;
   * of zero length where they touch
   */
  MSegment3d getShortestSegmentBetweenSegments(Segment3d other);

  Vector3d getStartPoint();

  /**
   * Get the end vertex of the instance.
   *
   * @return The end vertex of the instance.
   */
  Vector3d getEndPoint();

  /**
   * Get the squared length of the segment.
   *
   * @return The segment length squared.
   */
  default double lengthSquared() {
    return getStartPoint().getDistanceSquared(getEndPoint());
  }

  /**
   * Get the length of the segment.
   *
   * @return The segment length.
   */
  default double length() {
    return getStartPoint().getDistance(getEndPoint());
  }

  /**
   * Get the distance of a point from the segment.
   *
   * @param point A reference to a 3D point.
   * @return The distance squared between the segment and the point in question.
   */
  default double distanceSquared(Vector3d point) {
    // Returns whatever closestPointToPoint returns; the closest point it writes goes into a
    // temporary vector and is discarded.
    return Segment3dUtils
        .pointSegmentDistanceSqr(point, getStartPoint(), getEndPoint(), MVector3d.create());
  }

  /**
   * Get the distance of a point from the segment.
   *
   * @param point A reference to a 3D point.
   * @return The distance between the segment and the point in question.
   */
  default double distance(Vector3d point) {
    // The temporary vector passed here is discarded; only the returned distance is used.
    return Segment3dUtils.pointSegmentDistance(point, getStartPoint(), getEndPoint(), MVector3d.create());
  }

  /**
   * Get the closest point from the segment to a given input point.
   *
   * @param point The input 3D point.
   * @return The closest point on the segment.
   */
  default MVector3d getClosestPoint(Vector3d point) {
    MVector3d result = MVector3d.create();
    Segment3dUtils.pointSegmentDistanceSqr(point, getStartPoint(), getEndPoint(), result);
    return result;
  }

  /**
   * Get the distance from another segment in 3D space.
   *
   * @param segment A reference to another 3D segment.
   * @return The minimum distance squared between the two segments.
   */
  default double distanceSquared(Segment3d segment) {
    // Only the return value is used. The two closest points go into temporary vectors and are
    // discarded.
    return Segment3dUtils
        .segmentSegmentDistanceSqr(getStartPoint(), getEndPoint(), segment.getStartPoint(),
            segment.getEndPoint(), MVector3d.create(), MVector3d.create());
  }

  /**
   * Get the distance from another segment in 3D space.
   *
   * @param segment A reference to another 3D segment.
   * @return The minimum distance between the two segments.
   */
  default double distance(Segment3d segment) {
    return Segment3dUtils
        .segmentSegmentDistance(getStartPoint(), getEndPoint(), segment.getStartPoint(),
            segment.getEndPoint(), MVector3d.create(), MVector3d.create());
  }

  /**
   * Check whether two segments intersect or not.
   *
   * @param segment A reference to another 3D segment.
   * @return true if the segments intersect in 3D space.
   */
  default boolean intersects(Segment3d segment) {
    // The comparison is exact, so segments that only come within rounding distance of each other
    // are reported as not intersecting.
    return distanceSquared(segment) == 0.0;
  }

  /**
   * Get the intersection point of two segments. The closest points of both segments are computed
   * and the point is returned only if they are equal.
   *
   * @param segment A reference to another 3D segment.
   * @return The intersection point if found; otherwise an empty {@code Optional}
   */
  default Optional<MVector3d> getIntersectionPoint(Segment3d segment) {
    MVector3d segmentPointOne = MVector3d.create();
    MVector3d segmentPointTwo = MVector3d.create();
    Segment3dUtils.segmentSegmentDistanceSqr(
        getStartPoint(),
        getEndPoint(),
        segment.getStartPoint(),
        segment.getEndPoint(),
        segmentPointOne,
        segmentPointTwo
    );
    // The closest points on both segments must be equal, so segments that are parallel apart or
    // skew give an empty result.
    if (segmentPointOne.equals(segmentPointTwo)) {
      return Optional.ofNullable(segmentPointOne);
    } else {
      return Optional.ofNullable(null);
    }
  }

  /**
   * Compute the intersection between a segment and a plane defined by its normal (not necessarily
   * of unit length) and the point on the plane.
   *
   * @param planePoint A reference to a point on the 3D plane.
   * @param planeNormal A reference to plane normal.
   * @return {@code true} if the segment and the plane intersect
   */
  default boolean intersectsPlane(Vector3d planePoint, Vector3d planeNormal) {
    // Only the boolean is kept; the intersection point is written into a temporary vector and
    // dropped.
    return Segment3dUtils.segmentPlaneIntersect(getStartPoint(), getEndPoint(), planePoint,
        planeNormal, MVector3d.create());
  }

  /**
   * Compute the intersection between a segment and a plane defined by its normal (not necessarily
   * of unit length) and the point on the plane.
   *
   * @param planePoint A reference to a point on the 3D plane.
   * @param planeNormal A reference to plane normal.
   * @return The intersection point on the plane if found; otherwise an empty {@code Optional}
   */
  default Optional<MVector3d> getPlaneIntersectionPoint(Vector3d planePoint,
      Vector3d planeNormal) {
    MVector3d result = MVector3d.create();
    // The result vector is returned only when the test succeeds; otherwise whatever was written
    // into it is dropped.
    return Segment3dUtils.segmentPlaneIntersect(getStartPoint(), getEndPoint(), planePoint,
        planeNormal, result)
        ? Optional.ofNullable(result)
        : Optional.empty();
  }

  /**
   * Check whether the given 3D point is on the input segment.
   *
   * @param point A reference to a point in 3D.
   * @return true if the segment contains the point.
   */
  default boolean contains(Vector3d point) {
    return Segment3dUtils.isPointBetweenPoints(getStartPoint(), getEndPoint(), point);
  }

  /**
   * Check if a segment is equal to this segment with a given tolerance.
   *
   * @param other The other segment to compare.
   * @param epsilon A positive tolerance value.
   * @return true if the segments are equal with a given tolerance.
   */
  default boolean equalsWithTolerance(Segment3d other, double epsilon) {
    // Direction matters: the same segment with start and end swapped does not count as equal.
    return getStartPoint().equalsWithTolerance(other.getStartPoint(), epsilon)
        && getEndPoint().equalsWithTolerance(other.getEndPoint(), epsilon);
  }
}
