/*
 * Decides whether an entity belongs to one building storey by using the containment test of the
 * parent class, after redirecting an opening to the element it voids. Instances are shared per
 * storey through a static map keyed by StoreyKey: create fills the map, and readResolve consults
 * it so that deserialized filters collapse onto the registered instance. StoreyKey identifies a
 * storey by model id and entity id for map lookups, and also serves as the filter that finds a
 * matching storey in a model when the stored reference is gone.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.WithClassFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * A mapping filter that maps openings with a void relation to the element that they have the void
 * with. Can be used to filter both entities found in a particular building storey and openings that
 * void entities found in the particular storey. Caches the storey from the model and clears the
 * cache when it's deleted.
 */
@ExtensionInterface
public class BuildingStoreyFilter
    extends ContainerFilter
{
    private static final long serialVersionUID = 3987478668845018777L;
    /**
     * Identifies the storey; used both as the key into the shared map and as the search filter
     * when the storey must be found again in a model.
     */
    private StoreyKey storeyKey;
    private static HashMap<StoreyKey, BuildingStoreyFilter> filtersByKey =
        new HashMap<StoreyKey, BuildingStoreyFilter>();

    private BuildingStoreyFilter(SBuildingStorey storey)
    {
        super(storey);
        this.storeyKey = new StoreyKey(storey);
    }

    /**
     * Creates a building storey filter for a storey.
     */
    public static BuildingStoreyFilter create(SBuildingStorey storey)
    {
        // The key is built only for the lookup; key equality uses just the model id and storey id,
        // so two storey objects with the same ids get the same filter even if their name or
        // elevation differ.
        StoreyKey storeyKey = new StoreyKey(storey);
        BuildingStoreyFilter filter = filtersByKey.get(storeyKey);
        if (filter == null)
        {
            filter = new BuildingStoreyFilter(storey);
            filtersByKey.put(storeyKey, filter);
        }
        return filter;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // An opening is judged by the element it voids: a full void relation is tried before a
        // partial one, and only the first entity of the sorted set is tested. An opening with
        // neither relation falls through and is tested itself.
        if (entity instanceof SOpening)
        {
            SortedSet<Entity> voidedEntities =
                entity.getRelated(SVoids.class, true, Entity.class);
            if (!voidedEntities.isEmpty())
                return super.accept(voidedEntities.first());

            voidedEntities = entity.getRelated(SPartiallyVoids.class, true, Entity.class);
            if (!voidedEntities.isEmpty())
                return super.accept(voidedEntities.first());
        }
        return super.accept(entity);
    }

    /**
     * Filters whose storey is null or deleted are removed from the map and lose their entity
     * reference. Every visited filter, kept or removed, has its content set reset, so the next
     * accept recomputes it.
     */
    static void removeStaleFilters()
    {
        for (Iterator<BuildingStoreyFilter> iter = filtersByKey.values().iterator();
             iter.hasNext();)
        {
            BuildingStoreyFilter f = iter.next();
            SEntity sEntity = f.getEntity();
            if (sEntity == null || sEntity.isDeleted())
            {
                iter.remove();
                f.entity = null;
            }
            f.entities = null;
        }
    }

    @Override
    protected SEntity getEntity(SModel[] models)
    {
        // When the parent cannot supply the entity, the storey is searched for with this key as
        // the filter, in the model whose id matches; if no model matches, null is returned.
        SEntity sEntity = super.getEntity(models);
        if (sEntity == null)
        {
            for (int i = 0; i < models.length; i++)
            {
                if (models[i].getId() == storeyKey.modelId)
                    return models[i].find(SBuildingStorey.class, storeyKey);
            }
        }
        return sEntity;
    }

    private Object readResolve()
    {
        // Reuse the cached filter for this storey key, if there is one.
        BuildingStoreyFilter filter = filtersByKey.get(storeyKey);
        if (filter == null)
        {
            filtersByKey.put(storeyKey, this);
            filter = this;
        }
        return filter;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + storeyKey.toString();
    }

    /**
     * Key identifying a storey; also matches storeys when looking one up in a model.
     */
    private static class StoreyKey
        extends WithClassFilter<SBuildingStorey>
    {
        private static final long serialVersionUID = 12428232982465000L;
        /**
         * Only modelId and id take part in equality and hashing; elevation and name are used only
         * for matching in accept.
         */
        private int modelId, id, elevation;
        private String name;

        StoreyKey(SBuildingStorey s)
        {
            super(SBuildingStorey.class);
            this.modelId = s.getModel().getId();
            this.id = s.getId();
            // The bottom elevation is truncated to an int, so 3.7 and 3.2 both become 3 and
            // compare equal in accept.
            this.elevation = (int) s.bottomElevation.getDoubleValue();
            this.name = s.name.getStringValue();
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            result = prime * result + modelId;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            StoreyKey other = (StoreyKey) obj;
            if (id != other.id)
            {
                return false;
            }
            if (modelId != other.modelId)
            {
                return false;
            }
            return true;
        }

        @Override
        public boolean accept(Entity entity)
        {
            // The cast assumes only storeys reach this method. A candidate matches when it is in
            // the same model, has the same id or the same truncated elevation, and has an equal
            // name, with a null name matching only a null name.
            SBuildingStorey candidate = (SBuildingStorey) entity;
            return candidate.getModel().getId() == modelId &&
                   (id == candidate.getId() || elevation ==
                       (int) candidate.bottomElevation.getDoubleValue()) &&
                   (name != null ? name.equals(candidate.name.getStringValue()) :
                       null == candidate.name.getStringValue());
        }

        @Override
        public String toString()
        {
            return "StoreyKey [modelId=" + modelId + ", id=" + id + ", elevation=" + elevation +
                   ", name=" + name + "]";
        }

    }

}
