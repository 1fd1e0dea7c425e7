/*
 * Combines entity filters with logical AND, asking them in constructor order.
 */
package com.renlerex.smc.api.filter;

import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.List;

/**
 * Accepts an entity when all of the given filters accept it.
 */
@ExtensionInterface
public final class EntityAndFilter implements EntityFilter
{
    private final List<EntityFilter> filters;

    public EntityAndFilter(EntityFilter... filters)
    {
        this.filters = Arrays.asList(filters);
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Stops at the first filter that rejects, so later filters are not called; with no filters
        // the loop is skipped and every entity is accepted.
        for (EntityFilter filter : filters)
        {
            if (!filter.accept(entity))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "(AND " + filters + ")";
    }
}
