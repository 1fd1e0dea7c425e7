package com.renlerex.sae.redox;

import com.renlerex.smc.api.filter.EntityFilter;

import java.io.Serializable;

/**
 * Entity filter for Redox entities. Entities that are not Redox entities are
 * rejected.
 * 
 * @see EntityFilter
 */
public interface EntityFilterInterface extends EntityFilter, Serializable {

    @Override
    default boolean accept(com.renlerex.smc.api.model.Entity entity) {
        // Non-Redox entities are rejected without calling accept(Entity).
        return entity instanceof Entity && accept((Entity) entity);
    }

    /**
     * Tests whether the given entity is accepted.
     * 
     * @param entity
     *            The object to be tested
     * @return <code>true</code> if the object is accepted,
     *         <code>false</code> otherwise.
     */
    boolean accept(Entity entity);
}
