/*
 * Reads and replaces a polygon's vertices as one whole array.
 */
package com.renlerex.sai.geometry;

/**
 * A planar polygon.
 */
public interface IPolygon extends IBoundedPlane
{
    IVector[] getVertices();

    void setVertices(IVector[] vertices);
}
