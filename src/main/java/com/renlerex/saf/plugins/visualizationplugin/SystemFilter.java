/*
 * Accepts the entities that belong to one building system, together with the coverings that cover
 * them. forSystem shares one filter per system id and readResolve maps deserialized filters back
 * to it. The member set is built lazily on the first accept and kept until clearCache, which also
 * removes filters whose system is null or deleted.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/*
 * This filter only accepts entities that belong to a building system
 */
@ExtensionInterface
final class SystemFilter
    extends WithIdFilter<SSystem>
{
    private static final long serialVersionUID = -7502203093518352304L;
    private transient Set<SEntity> entities = null;
    private static HashMap<Integer, SystemFilter> filters =
        new HashMap<Integer, SystemFilter>();

    private SystemFilter(SSystem system)
    {
        super(system);
    }

    static SystemFilter forSystem(SSystem system)
    {
        Integer id = system.getId();
        SystemFilter filter = filters.get(id);
        if (filter == null)
        {
            filter = new SystemFilter(system);
            filters.put(id, filter);
        }
        return filter;
    }

    private Set<SEntity> getEntities()
    {
        if (entities == null)
        {
            SEntity entity = getEntity();
            if (entity != null)
            {
                entities = new HashSet<SEntity>();
                // Follows the Groups relation from the system with Integer.MAX_VALUE as the limit,
                // collecting the members into entities.
                entity.getRelated(Groups.class, true, SEntity.class, Integer.MAX_VALUE, entities);

                Set<SCovering> coverings = new HashSet<SCovering>();
                // Coverings are gathered in a separate set and added after the loop, because
                // adding to entities while iterating over it would throw
                // ConcurrentModificationException.
                for (SEntity e : entities)
                {
                    e.getRelated(
                        SCovering.COVERS_ELEMENTS_RELATION, true, SCovering.class, 1, coverings);
                }
                if (!coverings.isEmpty())
                {
                    entities.addAll(coverings);
                }
            }
            else
            {
                // A missing system yields an empty set that stays cached until clearCache.
                entities = new TreeSet<SEntity>();
            }
        }
        return entities;
    }

    static void clearCache()
    {
        for (Iterator<SystemFilter> iter = filters.values().iterator(); iter.hasNext();)
        {
            SystemFilter f = iter.next();
            SEntity entity = f.getEntity();
            if (entity == null || entity.isDeleted())
                iter.remove();
            // Every filter's set is reset, so the next accept rebuilds it against the current
            // model.
            f.entities = null;
        }
    }

    private Object readResolve()
    {
        SystemFilter filter = filters.get(id);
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
        return "SystemFilter [" + getEntity() + "]";
    }

}
