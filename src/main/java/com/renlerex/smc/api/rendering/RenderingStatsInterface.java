package com.renlerex.smc.api.rendering;

/**
 * Statistics of the rendered scene.
 */
public interface RenderingStatsInterface
{
}
