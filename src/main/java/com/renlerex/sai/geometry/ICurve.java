package com.renlerex.sai.geometry;

/**
 * A curve of the model geometry.
 */
public interface ICurve
{
}
