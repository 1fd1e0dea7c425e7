package com.renlerex.sai.geometry;

/**
 * A solid of the model geometry.
 */
public interface ISolid
{
    double getVolume();

    void setTransform(ITransform transform);

    ITransform getTransform();

    IBrep getBrep();
}
