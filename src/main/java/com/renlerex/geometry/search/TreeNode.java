package com.renlerex.geometry.search;

import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * An element that can be stored in a {@link Bintree}: anything with an axis-aligned bounding box.
 */
public interface TreeNode {

    /**
     * @return The lower corner of the element's bounding box
     */
    Vector3d getMin();

    /**
     * @return The upper corner of the element's bounding box
     */
    Vector3d getMax();
}
