package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.MLine2dImpl;

import com.renlerex.geometry.linearalgebra.Vector2d;

public interface MLine2d extends Line2d{

    void setStartPoint(Vector2d vector2d);

    void setEndPoint(Vector2d vector2d);

    void set(Vector2d start, Vector2d end);

    /**
     * Returns a new mutable 2d line.
     *
     * @param start The start point. Unmodified.
     * @param end The end point. Unmodified.
     */
    static MLine2d create(Vector2d start, Vector2d end) {
        // Each call builds a new Line2dImpl from the two given points.
        return new MLine2dImpl(start, end);
    }
}
