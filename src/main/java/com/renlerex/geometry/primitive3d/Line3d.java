package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Optional;

/**
 * Immutable infinite line in RxRxR through two distinct points.
 */
public interface Line3d {

    Vector3d getFirstPoint();

    Vector3d getSecondPoint();

    /**
     * @return The unit direction from the first point to the second point
     */
    Vector3d getDirection();

    /**
     * @return The distance from the point to the line
     */
    double distance(MVector3d point);

    /**
     * @return The squared distance from the point to the line
     */
    double distanceSqr(MVector3d point);

    /**
     * @return The point where this line meets the line through the two given points, or empty if
     * the lines are parallel or skew
     */
    Optional<MVector3d> getIntersectionPoint(Vector3d lineStart, Vector3d lineEnd);

    /**
     * @return True if the line passes through the box
     */
    boolean intersects(AABB3d box);
}
