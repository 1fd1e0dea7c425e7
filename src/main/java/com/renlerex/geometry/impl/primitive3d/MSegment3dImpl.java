/*
 * Stores a 3D line segment as two endpoint vectors that the instance owns, and answers distance,
 * closest-point, intersection and containment queries by passing those endpoints to
 * Segment3dUtils. The query methods create fresh MVector3d objects for the helper's output
 * arguments, so they leave the endpoints alone. resize3d and the setters, by contrast, change the
 * endpoints in place. The getters return the stored vectors themselves, so anyone holding them
 * sees later changes. Equality and hashing compare the two endpoints in order, so a segment and
 * its reverse are not equal.
 */
package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.Segment3d;

import java.util.Optional;

/**
 * A segment in 3D.
 *
 */
public class MSegment3dImpl implements MSegment3d {

    /**
     * These references are final: the set methods and resize3d write into these objects rather
     * than replacing them.
     */
    private final MVector3d startPoint;
    private final MVector3d endPoint;

    /**
     * Create a new segment instance by copying the provided start and end points
     */
    public MSegment3dImpl(Vector3d startPoint, Vector3d endPoint) {
        this.startPoint = MVector3d.create(startPoint);
        this.endPoint = MVector3d.create(endPoint);
    }

    @Override
    public Vector3d getStartPoint() {
        // Returns the stored vector itself, not a copy, so it reflects later setStartPoint, set or
        // resize3d calls.
        return startPoint;
    }

    @Override
    public Vector3d getEndPoint() {
        return endPoint;
    }

    @Override
    public void resize3d(double distance) {
        // Moves both endpoints outward along the segment by distance, so the length changes by
        // twice distance. For start (0,0,0), end (2,0,0) and distance 1, the unit direction is
        // (1,0,0), the end becomes (3,0,0), the start becomes (-1,0,0), and the length goes from 2
        // to 4. A negative distance moves both ends inward in the same way.
        MVector3d movement;
        if (distance > 0) {
            movement = MVector3d.create(endPoint.getX(), endPoint.getY(), endPoint.getZ());
            movement.subtract(startPoint);
        } else if (distance < 0) {
            movement = MVector3d.create(endPoint.getX(), endPoint.getY(), endPoint.getZ());
            movement.subtract(startPoint);
        } else {
            // A zero distance leaves the segment unchanged and skips the normalization.
            return;
        }

        movement.normalize();
        endPoint.add(movement.getScaled(distance));
        // Flipping the unit direction makes the start point move away from the end point, not
        // toward it.
        movement.negate();
        startPoint.add(movement.getScaled(distance));
    }

    @Override
    public void setStartPoint(Vector3d point) {
        startPoint.set(point);
    }

    @Override
    public void setEndPoint(Vector3d point) {
        endPoint.set(point);
    }

    @Override
    public void set(Vector3d start, Vector3d end) {
        setStartPoint(start);
        setEndPoint(end);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the end point first and then the start point, matching the ordered field checks
        // in equals so that equal segments hash alike.
        result = prime * result + ((endPoint == null) ? 0 : endPoint.hashCode());
        return prime * result + ((startPoint == null) ? 0 : startPoint.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // The instanceof test also rejects other MSegment3d implementations, even ones with the
        // same endpoints.
        if (!(obj instanceof MSegment3dImpl)) {
            return false;
        }
        MSegment3dImpl other = (MSegment3dImpl)obj;
        if (endPoint == null) {
            if (other.endPoint != null) {
                return false;
            }
        } else if (!endPoint.equals(other.endPoint)) {
            return false;
        }
        if (startPoint == null) {
            if (other.startPoint != null) {
                return false;
            }
        } else if (!startPoint.equals(other.startPoint)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "[" + startPoint + ", " + endPoint + "]";
    }

    @Override
    public double distanceSquared(Vector3d point) {
        // The fresh vector is the same output slot that getClosestPoint reads back; here its
        // contents are thrown away and only the returned distance is used.
        return Segment3dUtils.pointSegmentDistanceSqr(point,
                getStartPoint(),
                getEndPoint(),
                MVector3d.create());
    }

    @Override
    public double distance(Vector3d point) {
        return Segment3dUtils.pointSegmentDistance(point,
                getStartPoint(),
                getEndPoint(),
                MVector3d.create());
    }

    @Override
    public MVector3d getClosestPoint(Vector3d point) {
        MVector3d closestPoint = MVector3d.create();
        Segment3dUtils.pointSegmentDistanceSqr(point,
                getStartPoint(),
                getEndPoint(),
                closestPoint);

        return closestPoint;
    }

    @Override
    public double distanceSquared(Segment3d segment) {
        return Segment3dUtils.segmentSegmentDistanceSqr(
                getStartPoint(),
                getEndPoint(),
                segment.getStartPoint(),
                segment.getEndPoint(),
                MVector3d.create(),
                MVector3d.create());
    }

    @Override
    public double distance(Segment3d segment) {
        return Segment3dUtils.segmentSegmentDistance(
                getStartPoint(),
                getEndPoint(),
                segment.getStartPoint(),
                segment.getEndPoint(),
                MVector3d.create(),
                MVector3d.create());
    }

    @Override
    public Optional<MVector3d> getIntersectionPoint(Segment3d other) {
        MVector3d closestPoint1 = MVector3d.create();
        MVector3d closestPoint2 = MVector3d.create();
        Segment3dUtils.segmentSegmentDistanceSqr(getStartPoint(), getEndPoint(), other.getStartPoint(),
                other.getEndPoint(), closestPoint1, closestPoint2);
        MVector3d intersection = null;
        // The segments count as intersecting only when their two closest points compare equal
        // under MVector3d.equals; otherwise the Optional is empty.
        if (closestPoint1.equals(closestPoint2)) {
            intersection = closestPoint1;
        }

        return Optional.ofNullable(intersection);
    }

    @Override
    public boolean intersectsPlane(Vector3d planeOrigin, Vector3d planeNormal) {
        MVector3d tempVector = MVector3d.create();
        return Segment3dUtils.segmentPlaneIntersect(getStartPoint(), getEndPoint(), planeOrigin, planeNormal,
                tempVector);
    }

    @Override
    public Optional<MVector3d> getPlaneIntersectionPoint(Vector3d planeOrigin, Vector3d planeNormal) {
        MVector3d intersectionPoint = MVector3d.create();
        boolean intersects = Segment3dUtils.segmentPlaneIntersect(
                getStartPoint(),
                getEndPoint(),
                planeOrigin,
                planeNormal,
                intersectionPoint);

        // The output vector is returned only when the helper reports an intersection.
        return intersects ? Optional.ofNullable(intersectionPoint) : Optional.empty();
    }

    @Override
    public boolean contains(Vector3d point) {
        return Segment3dUtils.isPointBetweenPoints(getStartPoint(), getEndPoint(), point);
    }

    @Override
    public MSegment3d getShortestSegmentBetweenSegments(Segment3d other) {
        MVector3d closestPoint1 = MVector3d.create();
        MVector3d closestPoint2 = MVector3d.create();
        Segment3dUtils.segmentSegmentDistanceSqr(
                getStartPoint(),
                getEndPoint(),
                other.getStartPoint(),
                other.getEndPoint(),
                closestPoint1,
                closestPoint2);

        // Goes through the constructor, so the new segment holds its own vectors running from the
        // point on this segment to the point on other.
        return new MSegment3dImpl(closestPoint1, closestPoint2);
    }
}
