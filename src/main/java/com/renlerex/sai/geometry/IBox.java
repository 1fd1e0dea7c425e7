package com.renlerex.sai.geometry;

/**
 * A box given by its dimensions along the local axes.
 */
public interface IBox extends ISolid
{
    void setDimensions(double x, double y, double z);

    double getXDim();

    double getYDim();

    double getZDim();
}
