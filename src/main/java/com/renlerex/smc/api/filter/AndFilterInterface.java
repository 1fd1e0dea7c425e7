package com.renlerex.smc.api.filter;

import java.util.Collection;

/**
 * A filter definition that accepts what all of its filters accept.
 */
public interface AndFilterInterface extends FilterInterface
{
    Collection<FilterInterface> getFilters();
}
