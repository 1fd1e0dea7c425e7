package com.renlerex.smc.api.rendering;

/**
 * A location in the scene.
 */
public interface Location
{
}
