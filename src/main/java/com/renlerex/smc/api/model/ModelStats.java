package com.renlerex.smc.api.model;

/**
 * Statistics of a model.
 */
public interface ModelStats
{
}
