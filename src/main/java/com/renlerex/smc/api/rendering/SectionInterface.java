package com.renlerex.smc.api.rendering;

/**
 * The section planes of the 3D view.
 */
public interface SectionInterface
{
}
