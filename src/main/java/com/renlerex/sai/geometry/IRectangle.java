package com.renlerex.sai.geometry;

/**
 * A rectangle.
 */
public interface IRectangle extends IPolygon
{
}
