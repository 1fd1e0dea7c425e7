package com.renlerex.sae.geometry.bintree;

import javax.vecmath.Point3d;

/**
 * An element that can be stored in a {@link Bintree}: anything with an axis-aligned bounding box.
 */
public interface BintreeNode
{
    /**
     * @return The lower corner of the element's bounding box
     */
    Point3d getMin();

    /**
     * @return The upper corner of the element's bounding box
     */
    Point3d getMax();
}
