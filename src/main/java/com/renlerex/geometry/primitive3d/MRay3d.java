package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.Ray3dImpl;
import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * Mutable ray in RxRxR.
 */
public interface MRay3d extends Ray3d {

    /**
     * Creates a ray; the direction is normalized.
     */
    static MRay3d create(Vector3d origin, Vector3d direction) {
        return new Ray3dImpl(origin, direction);
    }

    void setOrigin(Vector3d origin);

    /**
     * Sets the direction; it is normalized.
     */
    void setDirection(Vector3d direction);
}
