package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.Optional;

/**
 * Immutable infinite line in RxR through two distinct points.
 */
public interface Line2d {

    /**
     * @return The distance from the point to the line
     */
    double distance(Vector2d point);

    /**
     * @return The squared distance from the point to the line
     */
    double distanceSqr(Vector2d point);

    /**
     * @return The unit direction from the first point to the second point
     */
    Vector2d getDirection();

    Vector2d getFirstPoint();

    Vector2d getSecondPoint();

    /**
     * @return The point where the two lines cross, or empty if they are parallel
     */
    Optional<MVector2d> getIntersectionPoint(Line2d line);

    /**
     * @return The orthogonal projection of the point onto the line
     */
    MVector2d getProjectionPoint(Vector2d point);

    /**
     * @return True if the point is strictly on the left of the line, looking from the first point
     * to the second
     */
    boolean isPointOnLeftSide(Vector2d point);

    /**
     * @return True if the point is strictly on the right of the line, looking from the first point
     * to the second
     */
    boolean isPointOnRightSide(Vector2d point);
}
