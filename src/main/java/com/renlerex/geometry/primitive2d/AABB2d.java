package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.List;

/**
 * Immutable axis-aligned bounding box in RxR, given by its lower and upper corner.
 */
public interface AABB2d {

    /**
     * @return True if the point is inside the box or on its border
     */
    boolean contains(Vector2d point);

    /**
     * @return True if the other box lies completely inside this box
     */
    boolean contains(AABB2d box);

    /**
     * @return The centre point of the box as a new vector
     */
    MVector2d getCentroid();

    /**
     * @return The four edges of the box, in the order of {@link #getVertices()}
     */
    List<Segment2d> getEdges();

    Vector2d getLowerBound();

    Vector2d getUpperBound();

    double getSizeX();

    double getSizeY();

    /**
     * @return The area of the box, getSizeX() * getSizeY()
     */
    double getArea();

    /**
     * @return True if the boxes overlap or touch
     */
    boolean intersects(AABB2d other);

    /**
     * @return True if the box has no extent in x or in y
     */
    boolean isDegenerate();

    /**
     * @return The four corners of the box, counter-clockwise from the lower bound
     */
    List<Vector2d> getVertices();
}
