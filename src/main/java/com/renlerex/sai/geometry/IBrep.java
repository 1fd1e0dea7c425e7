package com.renlerex.sai.geometry;

/**
 * A boundary representation: an outer shell and optional void shells.
 */
public interface IBrep extends ISolid
{
    IShell getOuter();

    IShell[] getVoids();

    void setVoids(IShell[] voids);
}
