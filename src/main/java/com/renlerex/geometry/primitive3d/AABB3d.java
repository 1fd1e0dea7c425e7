package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Collection;

/**
 * Immutable axis-aligned bounding box in RxRxR, given by its lower and upper corner.
 */
public interface AABB3d {

    /**
     * @return True if the point is inside the box or on its border
     */
    boolean contains(Vector3d point);

    /**
     * @return True if the other box lies completely inside this box
     */
    boolean contains(AABB3d other);

    /**
     * @return The 12 edges of the box
     */
    Collection<Segment3d> getEdges();

    Vector3d getLowerBound();

    Vector3d getUpperBound();

    /**
     * @return The squared distance between the closest points of the two boxes; 0 if they
     * overlap
     */
    double getDistanceSquared(AABB3d other);

    double getSizeX();

    double getSizeY();

    double getSizeZ();

    /**
     * @return True if the boxes overlap or touch
     */
    boolean intersects(AABB3d other);
}
