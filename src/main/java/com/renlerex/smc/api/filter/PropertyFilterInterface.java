package com.renlerex.smc.api.filter;

/**
 * A filter definition on property values.
 */
public interface PropertyFilterInterface extends FilterInterface
{
}
