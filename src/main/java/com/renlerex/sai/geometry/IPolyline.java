package com.renlerex.sai.geometry;

/**
 * A curve made of straight segments through its points.
 */
public interface IPolyline extends ICurve
{
    IVector[] getPoints();

    void setPoints(IVector[] points);

    boolean isPlanar();

    IPlane getHyperPlane();
}
