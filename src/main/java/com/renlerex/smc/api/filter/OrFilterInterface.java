package com.renlerex.smc.api.filter;

import java.util.Collection;

/**
 * A filter definition that accepts what any of its filters accepts.
 */
public interface OrFilterInterface extends FilterInterface
{
    Collection<FilterInterface> getFilters();
}
