package com.renlerex.sai.geometry;

/**
 * A planar quadrilateral.
 */
public interface IQuad extends IPolygon
{
}
