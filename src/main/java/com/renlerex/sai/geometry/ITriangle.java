package com.renlerex.sai.geometry;

/**
 * A triangle.
 */
public interface ITriangle extends IPolygon
{
}
