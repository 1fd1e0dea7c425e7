package com.renlerex.smc.api.filter;

import com.renlerex.smc.api.model.Entity;

/**
 * A filter that tells which entities are accepted.
 */
@FunctionalInterface
public interface EntityFilter extends FilterInterface
{
    /**
     * Accepts every entity.
     */
    EntityFilter ACCEPT_ALL = entity -> true;

    /**
     * @param entity the entity to test
     * @return true when the entity is accepted
     */
    boolean accept(Entity entity);
}
