package com.renlerex.geometry.primitive3d;

import java.util.List;

/**
 * Immutable rectangle in RxRxR: a planar polygon of four corners with right angles.
 */
public interface Rectangle3d extends Polygon3d {

    /**
     * @return One of the two longer sides
     */
    Segment3d getLongerRectangleSegment();

    /**
     * @return Both longer sides
     */
    List<Segment3d> getLongerRectangleSegments();

    double getLongerRectangleSegmentLength();

    /**
     * @return One of the two shorter sides
     */
    Segment3d getShorterRectangleSegment();

    /**
     * @return Both shorter sides
     */
    List<Segment3d> getShorterRectangleSegments();

    double getShorterRectangleSegmentLength();
}
