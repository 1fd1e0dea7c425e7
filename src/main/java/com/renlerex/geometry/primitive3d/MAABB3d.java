package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.MAABB3dImpl;
import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * Mutable axis-aligned bounding box in RxRxR.
 */
public interface MAABB3d extends AABB3d {

    /**
     * Creates a box from its corners. The corners are copied.
     */
    static MAABB3d create(Vector3d lowerBound, Vector3d upperBound) {
        return new MAABB3dImpl(lowerBound, upperBound);
    }

    /**
     * Creates a copy of the given box.
     */
    static MAABB3d create(AABB3d box) {
        return new MAABB3dImpl(box.getLowerBound(), box.getUpperBound());
    }

    /**
     * Grows the box so that it contains the given point.
     */
    void extend(Vector3d point);

    /**
     * Grows the box by the given amount in every direction.
     */
    void resize(double amount);

    void set(Vector3d lowerBound, Vector3d upperBound);
}
