package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.MPlaneImpl;
import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * Mutable plane in RxRxR.
 */
public interface MPlane extends Plane {

    /**
     * Creates the plane of a triangle: through its first point, normal to its cross product.
     */
    static MPlane create(Triangle3d triangle) {
        return new MPlaneImpl(triangle);
    }

    void setPoint(Vector3d point);

    void setNormal(Vector3d normal);
}
