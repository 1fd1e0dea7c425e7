package com.renlerex.smc.api.filter;

/**
 * A filter definition that accepts what its filter rejects.
 */
public interface NotFilterInterface extends FilterInterface
{
    FilterInterface getFilter();
}
