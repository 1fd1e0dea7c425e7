package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.Optional;

/**
 * Immutable ray in RxR: an origin and a unit direction.
 */
public interface Ray2d {

    Vector2d getOrigin();

    /**
     * @return The direction of the ray, of unit length
     */
    Vector2d getDirection();

    /**
     * @return True if the two rays cross
     */
    boolean intersects(Ray2d other);

    /**
     * @return The point where the two rays cross, or empty if they do not
     */
    Optional<MVector2d> getIntesectionPoint(Ray2d other);

    /**
     * @return True if the ray hits the box
     */
    boolean intersects(AABB2d box);
}
