package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.MSegment2dImpl;

import com.renlerex.geometry.linearalgebra.Vector2d;

public interface MSegment2d extends Segment2d {

    /**
     * Resizes both sides of the segment center.
     * If amount is positive, increases the segment's size.
     * If amount is negative, decreases the segment's size.
     *
     * @param amount The amount with which the segment's size will be changed.
     */
    void resize2d(final double amount);

    void setStartPoint(Vector2d point);

    void setEndPoint(Vector2d point);

    void set(Vector2d start, Vector2d end);

    /**
     * Returns a new mutable 2d line segment.
     *
     * @param start The start point. Unmodified.
     * @param end The end point. Unmodified.
     */
    static MSegment2d create(Vector2d start, Vector2d end) {
        // Each call creates a new Segment2dImpl. Segment2d.getShortestSegmentBetweenSegments
        // builds the same implementation type directly.
        return new MSegment2dImpl(start, end);
    }

}
