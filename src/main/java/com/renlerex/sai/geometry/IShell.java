package com.renlerex.sai.geometry;

/**
 * A closed surface made of faces.
 */
public interface IShell
{
    IPolygon[] getFaces();

    void setFaces(IPolygon[] faces);
}
