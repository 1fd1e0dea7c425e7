package com.renlerex.sai.geometry;

/**
 * A point or direction in model space.
 */
public interface IVector
{
    double x();

    double y();

    double z();
}
