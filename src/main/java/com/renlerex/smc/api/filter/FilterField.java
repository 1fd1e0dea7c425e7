package com.renlerex.smc.api.filter;

/**
 * A field of an entity whose value a filter reads.
 */
public interface FilterField
{
}
