package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Optional;

/**
 * Immutable plane in RxRxR, given by a point on it and its unit normal.
 */
public interface Plane {

    /**
     * @return A point on the plane
     */
    Vector3d getPoint();

    /**
     * @return The unit normal of the plane
     */
    Vector3d getNormal();

    /**
     * @return The distance from the point to the plane
     */
    double distance(Vector3d point);

    /**
     * @return The distance from the point to the plane, negative below the plane (against the
     * normal)
     */
    double signedDistance(Vector3d point);

    /**
     * Projects a point onto the plane along the given direction.
     *
     * @return The point where the ray from the point along the direction (either way) meets the
     * plane, or empty if the direction is parallel to the plane
     */
    Optional<Vector3d> projectPointOnPlane(Vector3d rayOrigin, Vector3d rayDirection);
}
