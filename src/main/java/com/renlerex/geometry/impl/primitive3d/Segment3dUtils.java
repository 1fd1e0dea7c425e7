package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public final class Segment3dUtils
{
    /**
     * Scratch vectors for segmentPlaneIntersect, overwritten on every call so that no vector is
     * allocated per call.
     */
    private static final MVector3d planeStartOffset = MVector3d.create();
    private static final MVector3d planeEndOffset = MVector3d.create();

    // Shared scratch vectors used by isPointBetweenPoints
    private static MVector3d startOffset = MVector3d.create();
    private static MVector3d endOffset = MVector3d.create();
    private static MVector3d segmentVector = MVector3d.create();

    /**
     * Computes the distance between the line defined by 'lineStart' and 'lineEnd', and the point
     * 'point'.
     * <p>
     * Note that this method treats the given points as a line, not a segment.
     *
     * @param point Point to compute the distance to.
     * @param lineStart Point to use as an end point of the line segment.
     * @param lineEnd   Point to use as an end point of the line segment.
     * @param closestPoint Used to store the closest point on the segment defined by 'lineStart' and
     *                     'lineEnd' to 'point'.
     * @return Distance between the line and 'point'.
     */
    public static double pointLineDistance(
        Vector3d point,
        Vector3d lineStart,
        Vector3d lineEnd,
        MVector3d closestPoint)
    {
        // The closest point is written by the squared variant; only the returned distance is
        // square-rooted here.
        return Math.sqrt(pointLineDistanceSqr(point, lineStart, lineEnd, closestPoint));
    }

    /**
     * Computes the squared distance between the line defined by 'lineStart' and 'lineEnd', and the
     * point 'point'.
     * <p>
     * Note that this method treats the given points as a line, not a segment.
     *
     * @param point      Point to compute squared distance to.
     * @param lineStart  Point to use as an end point of the line segment.
     * @param lineEnd    Point to use as an end point of the line segment.
     * @param closestPoint Used to store the closest point on the segment defined by 'lineStart' and
     *                     'lineEnd' to 'point'.
     * @return Squared distance between the line and 'point'.
     */
    public static double pointLineDistanceSqr(
        Vector3d point,
        Vector3d lineStart,
        Vector3d lineEnd,
        MVector3d closestPoint)
    {
        // Direction of the line, lineEnd minus lineStart. Only an exact zero vector counts as
        // degenerate below.
        MVector3d lineVector = lineEnd.getDifference(lineStart);
        // If line segment length is zero
        if (lineVector.getX() == 0.0 && lineVector.getY() == 0.0 && lineVector.getZ() == 0.0) {
            // Coincident end points define no line, so the distance is measured to lineStart
            // itself.
            closestPoint.set(lineStart);
        } else {
            // t is not clamped, so the closest point may lie beyond either end point. Example:
            // line (0,0,0)-(2,0,0) and point (3,1,0) give t = 6 / 4 = 1.5, closest point (3,0,0)
            // and squared distance 1.
            double t = point.getDifference(lineStart).getDotProduct(lineVector) /
                       lineVector.getDotProduct(lineVector);

            // closestPoint becomes lineStart + t * lineVector; the add must come after the scale.
            closestPoint.set(lineVector);
            closestPoint.scale(t);
            closestPoint.add(lineStart);
        }
        return point.getDistanceSquared(closestPoint);
    }

    /**
     * Computes the distance between the segment defined by 'segmentStart' and 'segmentEnd' and the
     * point 'point'.
     *
     * @param point Point to compute the distance to.
     * @param segmentStart Point to use as an end point of the segment.
     * @param segmentEnd   Point to use as an end point of the segment.
     * @param closestPoint Used to store the closest point on the segment defined by 'segmentStart'
     *                     and 'segmentEnd' to 'point'.
     * @return Distance between the segment and 'point'.
     */
    public static double pointSegmentDistance(
        Vector3d point,
        Vector3d segmentStart,
        Vector3d segmentEnd,
        MVector3d closestPoint)
    {
        return Math.sqrt(pointSegmentDistanceSqr(point, segmentStart, segmentEnd, closestPoint));
    }

    /**
     * Computes the squared distance between the segment defined by 'segmentStart' and 'segmentEnd'
     * and the point 'point'.
     *
     * @param point        Point to compute squared distance to.
     * @param segmentStart Point to use as an end point of the segment.
     * @param segmentEnd   Point to use as an end point of the segment.
     * @param closestPoint Used to store the closest point on the segment defined by 'segmentStart'
     *                     and 'segmentEnd' to 'point'.
     * @return Squared distance between the segment and 'point'.
     */
    public static double pointSegmentDistanceSqr(
        Vector3d point,
        Vector3d segmentStart,
        Vector3d segmentEnd,
        MVector3d closestPoint)
    {
        MVector3d segmentVec = segmentEnd.getDifference(segmentStart);
        // A zero-length segment is a single point, and skipping the projection avoids dividing by
        // a zero length below.
        if (segmentVec.getX() == 0.0 && segmentVec.getY() == 0.0 && segmentVec.getZ() == 0.0) {
            closestPoint.set(segmentStart);
        } else {
            // Consider the line extending the segment, parameterized as segmentStart + t *
            // (segmentEnd - segmentStart). We find projection of point onto the line. It falls
            // where t = [(point - segmentStart) . (segmentEnd - segmentStart)] / |(segmentEnd -
            // segmentStart)^2|
            double startDot = point.getDifference(segmentStart).getDotProduct(segmentVec);
            // A projection at or before segmentStart (t <= 0) clamps to the start. Returning early
            // also skips the division.
            if (startDot <= 0.0) {
                closestPoint.set(segmentStart);
                return point.getDistanceSquared(closestPoint);
            }
            double lengthSq = segmentVec.getDotProduct(segmentVec);
            // startDot >= lengthSq means t >= 1, so the end point is closest. Comparing numerators
            // first keeps the division to the interior case 0 < t < 1.
            if (lengthSq <= startDot) {
                closestPoint.set(segmentEnd);
                return point.getDistanceSquared(closestPoint);
            }
            // Example: segment (0,0,0)-(4,0,0) and point (1,2,0) give startDot 4, lengthSq 16 and
            // t 0.25, so the closest point is (1,0,0) at squared distance 4.
            double t = startDot / lengthSq;
            closestPoint.set(segmentVec);
            closestPoint.scale(t);
            closestPoint.add(segmentStart);
        }
        return point.getDistanceSquared(closestPoint);
    }

    /**
     * Computes the distance between the line defined by the given two vertices and the point
     * 'p2'.
     *
     * @param p0 Vertex to use as a point of the line.
     * @param p1 Vertex to use as a point of the line.
     * @param p2 The point, from which the distance is calculated.
     * @return The shortest distance between the line and the point.
     */
    public static double linePointDistance(Vector3d p0, Vector3d p1, Vector3d p2)
    {
        // u starts as (p2 - p0) . (p1 - p0) and becomes the projection parameter after division by
        // the squared length. It is not clamped, so this measures to the infinite line.
        double u = (((p2.getX() - p0.getX()) * (p1.getX() - p0.getX()))
                    + ((p2.getY() - p0.getY()) * (p1.getY() - p0.getY()))
                    + ((p2.getZ() - p0.getZ()) * (p1.getZ() - p0.getZ())));
        double d = Math.sqrt(((p1.getX() - p0.getX()) * (p1.getX() - p0.getX()))
                             + ((p1.getY() - p0.getY()) * (p1.getY() - p0.getY()))
                             + ((p1.getZ() - p0.getZ()) * (p1.getZ() - p0.getZ())));

        // When p0 equals p1, d is zero and u becomes 0 / 0, so the result is NaN.
        u /= d * d;

        // Foot of the perpendicular from p2 onto the line.
        double xx = (p0.getX()) + u * (p1.getX() - p0.getX());
        double yy = (p0.getY()) + u * (p1.getY() - p0.getY());
        double zz = (p0.getZ()) + u * (p1.getZ() - p0.getZ());

        return Math.sqrt(((xx - p2.getX()) * (xx - p2.getX()))
                         + ((yy - p2.getY()) * (yy - p2.getY()))
                         + ((zz - p2.getZ()) * (zz - p2.getZ())));
    }

    /**
     * Computes the distance between two segments in three-dimensional space.
     * <p>
     * This method provides the shortest distance between the two segments. The closest point on the
     * first segment is provided in 'closest1' and the closest point on the second segment will be
     * provided in 'closest2'.
     * @param seg1Start The start of the first segment.
     * @param seg1End The end of the first segment.
     * @param seg2Start The start of the second segment.
     * @param seg2End The end of the second segment.
     * @param closest1 The closest point on the first segment.
     * @param closest2 The closest point on the second segment.
     * @return The distance between the two segments.
     */
    public static double segmentSegmentDistance(
        Vector3d seg1Start,
        Vector3d seg1End,
        Vector3d seg2Start,
        Vector3d seg2End,
        MVector3d closest1,
        MVector3d closest2)
    {
        return Math.sqrt(segmentSegmentDistanceSqr(seg1Start, seg1End, seg2Start, seg2End, closest1, closest2));
    }

    /**
     * Computes the squared distance between two segments in three-dimensional space.
     */
    public static double segmentSegmentDistanceSqr(
        Vector3d seg1Start,
        Vector3d seg1End,
        Vector3d seg2Start,
        Vector3d seg2End,
        MVector3d closest1,
        MVector3d closest2)
    {
        // A degenerate second segment is moved into first place. This keeps vv, used as tDenom
        // below, nonzero whenever either segment has length, and the point is then projected onto
        // the other segment. If both are points, vv and vw are zero and t falls back to 0 below.
        if (seg2Start.equals(seg2End)) {
            // Swap segments
            Vector3d tmp = seg1Start;
            seg1Start = seg2Start;
            seg2Start = tmp;

            tmp = seg1End;
            seg1End = seg2End;
            seg2End = tmp;

            MVector3d tmpMVector3d = closest1;
            closest1 = closest2;
            closest2 = tmpMVector3d;
        }

        // u and v are the directions of segments 1 and 2, and w runs from seg2Start to seg1Start.
        // The closest points are seg1Start + s * u and seg2Start + t * v, with s and t in [0, 1].
        double ux = seg1End.getX() - seg1Start.getX();
        double uy = seg1End.getY() - seg1Start.getY();
        double uz = seg1End.getZ() - seg1Start.getZ();
        double vx = seg2End.getX() - seg2Start.getX();
        double vy = seg2End.getY() - seg2Start.getY();
        double vz = seg2End.getZ() - seg2Start.getZ();
        double wx = seg1Start.getX() - seg2Start.getX();
        double wy = seg1Start.getY() - seg2Start.getY();
        double wz = seg1Start.getZ() - seg2Start.getZ();

        double uu = ux * ux + uy * uy + uz * uz;
        double uv = ux * vx + uy * vy + uz * vz;
        double vv = vx * vx + vy * vy + vz * vz;
        double uw = ux * wx + uy * wy + uz * wz;
        double vw = vx * wx + vy * wy + vz * wz;

        // denom equals |u x v|^2. In exact arithmetic it is never negative, and it nears zero for
        // parallel segments or a zero-length segment 1. The epsilon is absolute: perpendicular
        // segments of length 0.001 give denom 1e-12 and take the parallel branch.
        double denom = uu * vv - uv * uv;
        double sNum, sDenom = denom, tNum, tDenom = denom;

        // Compute the closest points by line-line equations.
        // If denom is zero, try finding closest point on segment1 to origin.
        final double DENOM_EPS = 1.0e-10;
        if (denom < DENOM_EPS) {
            // Already covered the case when segment is degenerate, so segment is parallel
            sNum = 0;
            // For parallel lines any s will do, so s is fixed at 0 (seg1Start). t then becomes the
            // projection of seg1Start onto segment 2, vw / vv.
            sDenom = 1;
            tNum = vw;
            tDenom = vv;
        } else {
            // These are the unclamped parameters for the two infinite lines, s = sNum / denom and
            // t = tNum / denom.
            sNum = (uv * vw - vv * uw);
            tNum = (uu * vw - uv * uw);
            // With s clamped to 0, t is recomputed for seg1Start as (w . v) / vv.
            if (sNum < 0) {
                sNum = 0;
                tNum = vw;
                tDenom = vv;
            } else if (sNum > sDenom) {
                sNum = sDenom;
                tNum = vw + uv;
                tDenom = vv;
            }
        }

        // If tNum < 0 OR tNum > tDenom
        if (tNum < 0) {
            tNum = 0;
            if (-uw < 0) {
                sNum = 0;
            } else if (-uw > uu) {
                sNum = sDenom;
            } else {
                sNum = -uw;
                sDenom = uu;
            }
        } else if (tNum > tDenom) {
            // With t clamped to 1, s is the projection of seg2End, since (seg2End - seg1Start) . u
            // = uv - uw. It is again clamped to [0, 1].
            tNum = tDenom;
            if ((-uw + uv) < 0) {
                sNum = 0;
            } else if ((-uw + uv) > uu) {
                sNum = sDenom;
            } else {
                sNum = (-uw + uv);
                sDenom = uu;
            }
        }

        // We have the final numerators and denominators, and now we can get nominal ones
        double s = (sNum > -DENOM_EPS && sNum < DENOM_EPS) ? 0.0 : sNum / sDenom;
        // A numerator within DENOM_EPS of zero gives a parameter of 0 without dividing. This keeps
        // a zero denominator from producing NaN when a segment has zero length.
        double t = (tNum > -DENOM_EPS && tNum < DENOM_EPS) ? 0.0 : tNum / tDenom;

        // Store the closest points on both segments
        closest1.set(
            seg1Start.getX() + (s * ux),
            seg1Start.getY() + (s * uy),
            seg1Start.getZ() + (s * uz));
        closest2.set(
            seg2Start.getX() + (t * vx),
            seg2Start.getY() + (t * vy),
            seg2Start.getZ() + (t * vz));
        return closest1.getDistanceSquared(closest2);
    }

    /**
     * Computes the intersection point of plane and a segment.
     *
     * @param p0 Startpoint of the segment.
     * @param p1 Endpoint of the segment.
     * @param planeOrigo Origo point of the plane.
     * @param planeNormal Normal of the plane.
     * @param intersection Result point of the intersection.
     * @return {@code true} if segment intersects the plane.
     */
    public static synchronized boolean segmentPlaneIntersect(
        Vector3d p0,
        Vector3d p1,
        Vector3d planeOrigo,
        Vector3d planeNormal,
        MVector3d intersection)

    {
        // Offsets from the plane origin. Their dot products with the normal are the signed
        // distances of the end points, scaled by the normal's length.
        planeStartOffset.set(p0);
        planeStartOffset.subtract(planeOrigo);
        planeEndOffset.set(p1);
        planeEndOffset.subtract(planeOrigo);

        // If signs are the same, the line segment doesn't intersect the plane
        if (planeNormal.getDotProduct(planeStartOffset)
            * planeNormal.getDotProduct(planeEndOffset) > 0) {
            return false;
        }

        // Reached for opposite signs or a zero product, where an end point lies on the plane.
        return Plane3dUtils.intersectSegment(planeOrigo, planeNormal, p0, p1, intersection);
    }

    /**
     * Tests whether a point is between the two end points of a segment i.e. it tests whether:
     * - the point lies between the end points of the segment within some tolerance - the point is
     * collinear with the segment, i.e. the point is on the line extending the segment at some
     * tolerance, and - the point is not further away from either end point of the line than the end
     * points from each other.
     * <p>
     * The angle tolerance for the point being on the line extending the segment is 0.0001
     * radians, and the length tolerance for testing that the point is not too far from either end
     * point is also 0.0001. No scaling is done with respect to segment length or point
     * distance.
     *
     * @param ep0   End point 0 of the segment.
     * @param ep1   End point 1 of the segment.
     * @param point The point that is potentially in between the end points.
     * @return Whether the point is between the two end points of the segment.
     */
    public static synchronized boolean isPointBetweenPoints(Vector3d ep0, Vector3d ep1, Vector3d point)
    {
        // Both tolerances are absolute, one in radians and one in length units, so they do not
        // scale with the segment.
        final double tolerance = 0.0001;
        // startOffset becomes ep1 - ep0 and endOffset becomes point - ep0. These shared statics
        // are why the method is synchronized.
        startOffset.set(ep1);
        endOffset.set(point);
        endOffset.subtract(ep0);
        startOffset.subtract(ep0);

        // Vectors must be parallel
        if (Math.abs(startOffset.getAngle(endOffset)) > tolerance) {
            return false;
        }

        // By the triangle inequality, |point - ep1| + |point - ep0| equals |ep1 - ep0| only for a
        // point on the segment. Example: ep0 (0,0,0), ep1 (2,0,0) and point (3,0,0) pass the angle
        // test, but 1 + 3 = 4 differs from 2, so the point is rejected.
        segmentVector.set(point);
        segmentVector.subtract(ep1);
        double segmentsDistance = segmentVector.getLength() + endOffset.getLength();

        return Math.abs(startOffset.getLength() - segmentsDistance) < tolerance;
    }
}
