package com.renlerex.sai.geometry;

/**
 * The half of space on one side of a plane.
 */
public interface IHalfspace extends ISolid
{
    IPlane getPlane();

    void setPlane(IPlane plane);

    IVector getPlaneNormal();
}
