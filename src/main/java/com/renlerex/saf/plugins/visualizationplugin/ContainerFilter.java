/*
 * Accepts the entities reached from one container entity through containment, plus the parts those
 * entities decompose into. forEntity shares one filter per entity id through a static map, and
 * readResolve maps deserialized copies back to it. The member set is built lazily on the first
 * accept and kept until clearCache, which also drops filters whose entity is gone or deleted.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Accepts the entities contained in an entity and the parts they decompose into.
 */
class ContainerFilter
    extends WithIdFilter<SEntity>
{
    private static final long serialVersionUID = -6746169441516332366L;
    /**
     * Transient, so it is rebuilt after deserialization; subclasses also reset it to null to force
     * a rebuild.
     */
    protected transient Set<SEntity> entities = null;
    private static HashMap<Integer, ContainerFilter> filters =
        new HashMap<Integer, ContainerFilter>();

    protected ContainerFilter(SEntity sEntity)
    {
        super(sEntity);
    }

    /**
     * Returns a ContainerFilter for the SEntity, calculates and caches the containing SEntities so
     * that retrieving the container contents is fast.
     */
    static ContainerFilter forEntity(SEntity entity)
    {
        Integer entityId = entity.getId();
        ContainerFilter filter = filters.get(entityId);
        if (filter == null)
        {
            filter = new ContainerFilter(entity);
            filters.put(entityId, filter);
        }
        return filter;
    }

    Set<SEntity> getEntities()
    {
        if (entities == null)
        {
            Set<SEntity> decomposed = new HashSet<SEntity>();
            SEntity entity = getEntity();
            if (entity != null)
            {
                entities = new HashSet<SEntity>();
                entity.getRelated(
                    SContains.class, true, SEntity.class, Integer.MAX_VALUE, entities);
                // Decomposed parts go into a separate set and are merged after the loop, because
                // adding to entities while iterating over it would throw
                // ConcurrentModificationException. A limit of 1 is passed here, against
                // Integer.MAX_VALUE for containment.
                for (SEntity e : entities)
                {
                    e.getRelated(SDecomposes.class, true, SEntity.class, 1, decomposed);
                }
                entities.addAll(decomposed);
            }
            else
            {
                // A missing entity yields an empty set that stays cached until the next
                // clearCache.
                entities = Collections.emptySet();
            }
        }
        return entities;
    }

    static void clearCache()
    {
        for (Iterator<ContainerFilter> iter = filters.values().iterator(); iter.hasNext();)
        {
            ContainerFilter f = iter.next();
            SEntity entity = f.getEntity();
            if (entity == null || entity.isDeleted())
                iter.remove();
            // The set is reset for every filter, including the ones kept in the map, so each is
            // rebuilt against the current model.
            f.entities = null;
        }
    }

    private Object readResolve()
    {
        ContainerFilter filter = filters.get(id);
        if (filter == null)
        {
            filters.put(id, this);
            filter = this;
        }
        return filter;
    }

    @Override
    public boolean accept(Entity entity)
    {
        return getEntities().contains(entity);
    }

    @Override
    public String toString()
    {
        return "ContainerFilter [" + getEntity() + "]";
    }
}
