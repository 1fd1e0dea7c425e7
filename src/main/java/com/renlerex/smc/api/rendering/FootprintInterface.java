package com.renlerex.smc.api.rendering;

/**
 * The footprints shown in the 3D view.
 */
public interface FootprintInterface
{
}
