package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.List;

/**
 * Immutable rectangle in RxR: a polygon of four corners with right angles.
 */
public interface Rectangle2d extends Polygon2d {

    /**
     * Creates a rectangle from its four corners.
     *
     * @throws IllegalArgumentException if the points do not form a rectangle
     */
    static Rectangle2d create(List<? extends Vector2d> vertices) {
        return MRectangle2d.create(vertices);
    }

    /**
     * @return One of the two longer sides
     */
    Segment2d getLongerRectangleSegment();

    /**
     * @return Both longer sides
     */
    List<Segment2d> getLongerRectangleSegments();

    double getLongerRectangleSegmentLength();

    /**
     * @return One of the two shorter sides
     */
    Segment2d getShorterRectangleSegment();

    /**
     * @return Both shorter sides
     */
    List<Segment2d> getShorterRectangleSegments();

    double getShorterRectangleSegmentLength();

    /**
     * @return True if the corners of both rectangles are equal, in order, within the tolerance
     */
    boolean equalsWithTolerance(Rectangle2d other, double tolerance);
}
