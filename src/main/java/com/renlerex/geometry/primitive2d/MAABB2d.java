package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.MAABB2dImpl;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.Collection;

/**
 * Mutable axis-aligned bounding box in RxR.
 */
public interface MAABB2d extends AABB2d {

    /**
     * Creates a box from its corners. The corners are copied.
     */
    static MAABB2d create(Vector2d lowerBound, Vector2d upperBound) {
        return new MAABB2dImpl(lowerBound, upperBound);
    }

    /**
     * Creates the smallest box that contains all the given points.
     */
    static MAABB2d create(Collection<Vector2d> points) {
        return new MAABB2dImpl(points);
    }

    /**
     * Grows the box so that it contains the given point.
     */
    void extend(Vector2d point);

    /**
     * Grows the box so that it contains all the given points.
     */
    void extend(Collection<Vector2d> points);

    void set(Vector2d lowerBound, Vector2d upperBound);

    void setUpperBound(Vector2d upperBound);

    void setLowerBound(Vector2d lowerBound);

    /**
     * Moves the box by the given offset.
     */
    void translate(Vector2d offset);
}
