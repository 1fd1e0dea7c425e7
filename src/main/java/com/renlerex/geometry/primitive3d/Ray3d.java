package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Optional;

/**
 * Immutable ray in RxRxR: an origin and a unit direction.
 */
public interface Ray3d {

    Vector3d getOrigin();

    /**
     * @return The direction of the ray, of unit length
     */
    Vector3d getDirection();

    /**
     * @return True if the ray hits the box
     */
    boolean intersects(AABB3d box);

    /**
     * @return True if the ray hits the triangle
     */
    boolean intersects(Triangle3d triangle);

    /**
     * @return The point where the ray hits the triangle, or empty
     */
    Optional<MVector3d> getIntersectionPoint(Triangle3d triangle);
}
