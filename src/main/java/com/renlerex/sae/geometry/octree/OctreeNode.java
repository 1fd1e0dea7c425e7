package com.renlerex.sae.geometry.octree;

import javax.vecmath.Point3d;

/**
 * An element that can be stored in a {@link Octree}: anything with an axis-aligned bounding box.
 */
public interface OctreeNode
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
