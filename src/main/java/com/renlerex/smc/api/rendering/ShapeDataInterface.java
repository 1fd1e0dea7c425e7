package com.renlerex.smc.api.rendering;

/**
 * The data of a shape added to the scene.
 */
public interface ShapeDataInterface
{
}
