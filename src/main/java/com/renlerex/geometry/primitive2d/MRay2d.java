package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.Vector2d;

/**
 * Mutable ray in RxR.
 */
public interface MRay2d extends Ray2d {

    void setOrigin(Vector2d origin);

    /**
     * Sets the direction; it is normalized.
     */
    void setDirection(Vector2d direction);
}
