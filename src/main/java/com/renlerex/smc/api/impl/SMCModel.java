/*
 * Adapts an implementation-specific model to the Model API for checking. Filter methods pass the
 * filter only objects of the wrapped model's entity type, either removing rejected items from a
 * caller's collection in place or adding accepted entities to one. UUID lookups go through the
 * wrapped model's find. All relation, statistics and user model queries throw instead of
 * answering.
 */
package com.renlerex.smc.api.impl;

import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Direction;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.api.model.ModelStats;
import com.renlerex.smc.api.model.RelationType;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Building information model representation for the checking purposes.
 * 
 */
@ExtensionInterface
public final class SMCModel implements Model
{
    /**
     * Wrapped model; every lookup and enumeration below goes through it via getModel.
     */
    private final com.renlerex.sae.redox.Model model;

    /**
     * Constructs a new model wrapping the implementation specific model.
     * 
     * @param model Implementation specific model.
     */
    public SMCModel(final com.renlerex.sae.redox.Model model)
    {
        this.model = model;
    }

    /**
     * Returns implementation specific model. The returned object allows extension developer to get
     * access to more detailed data or other implementation specific functionality.
     * 
     * @return Implementation specific model.
     */
    public com.renlerex.sae.redox.Model getModel()
    {
        return model;
    }

    /**
     * Removes rejected entities in place; entities not of the wrapped model's entity type are
     * never passed to the filter and stay in the collection.
     */
    @Override
    public void filterEntities(EntityFilter filter, Collection<Entity> results)
    {
        // Iterator.remove lets the collection change during the walk; a collection whose iterator
        // does not support removal throws at the first rejected entity.
        final Iterator<Entity> iter = results.iterator();
        while (iter.hasNext())
        {
            final Entity e = iter.next();
            if (e instanceof com.renlerex.sae.redox.Entity
                    && !filter.accept((com.renlerex.sae.redox.Entity) e))
            {
                iter.remove();
            }
        }
    }

    /**
     * Unlike filterEntities, an entity of another type is rejected here rather than kept.
     */
    @Override
    public boolean filterEntity(EntityFilter filter, Entity entity)
    {
        if (entity instanceof com.renlerex.sae.redox.Entity)
            return filter.accept((com.renlerex.sae.redox.Entity) entity);
        return false;
    }

    @Override
    public boolean filterUuid(EntityFilter filter, UUID uuid)
    {
        // The found object is cast to the wrapped model's entity type before filtering; an unknown
        // UUID gives false.
        com.renlerex.sae.redox.Entity e = (com.renlerex.sae.redox.Entity) getModel().find(uuid);
        return e != null && filter.accept(e);
    }

    @Override
    public void filterUuids(EntityFilter filter, Collection<UUID> uuids)
    {
        final Iterator<UUID> iter = uuids.iterator();
        while (iter.hasNext())
        {
            final UUID uuid = iter.next();
            final com.renlerex.sae.redox.Entity e = (com.renlerex.sae.redox.Entity) getModel().find(uuid);
            // A UUID that finds nothing yields null and is removed from the collection, as
            // filterUuid rejects the same UUID.
            if (e == null || !filter.accept(e))
            {
                iter.remove();
            }
        }
    }

    /**
     * Appends every entity of the wrapped model that the filter accepts; results is not cleared
     * first, so earlier contents stay.
     */
    @Override
    public void getEntities(EntityFilter filter, Collection<Entity> results)
    {
        final Enumeration<com.renlerex.sae.redox.Entity> e = getModel().getEntities();
        while (e.hasMoreElements())
        {
            final com.renlerex.sae.redox.Entity entity = e.nextElement();
            if (filter.accept(entity))
            {
                results.add(entity);
            }
        }
    }

    /**
     * Gets entity specified by UUID.
     * 
     * @param uuid Entity uuid.
     * @return null if not found, entity if found.
     */
    @Override
    public Entity getEntity(final UUID uuid)
    {
        return getModel().find(uuid);
    }

    /**
     * Gathers the UUIDs of each nested model entity into one list, in enumeration order and
     * without removing duplicates; for example, nested models holding 3 and 2 UUIDs give an array
     * of 5.
     */
    @Override
    public UUID[] getModelUuids()
    {
        final List<UUID> allUUIDs = new ArrayList<>();
        final Enumeration<com.renlerex.sae.redox.Model> models = getModel().getEntities(com.renlerex.sae.redox.Model.class);
        while (models.hasMoreElements())
        {
            models.nextElement().getAllUUIDs(allUUIDs);
        }
        return allUUIDs.toArray(new UUID[allUUIDs.size()]);
    }

    /**
     * Every relation, statistics and user model query from here on throws an unchecked exception
     * instead of returning a result, so callers must not invoke them on this class.
     */
    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public void getRelated(final Entity entity, final RelationType filter, final Collection<Entity> results)
    {
        throw new UnsupportedOperationException("Not implementable.");
    }

    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public Entity getRelated(final Entity entity, final RelationType filter, final Direction direction,
            EntityFilter entityFilter)
    {
        throw new UnsupportedOperationException("Not implementable.");
    }

    @Override
    public void getRelated(Entity entity, RelationType relationType, Direction direction, EntityFilter entityFilter,
            Collection<Entity> result)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void getRelatedByName(Entity entity, String relationName, Direction direction, EntityFilter entityFilter,
            Collection<Entity> result)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void getRelationNames(Collection<String> results)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ModelStats getStats()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public UUID getUserModelUuid()
    {
        throw new RuntimeException("Method not supported");
    }

}
