package com.renlerex.smc.services.model;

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
import java.util.UUID;

/**
 * Adapts a redox model to the Model API. Lookups go through the wrapped model, and entities from
 * it are returned as they are, without conversion.
 */
@ExtensionInterface
public final class SMCModel implements Model
{
    private final com.renlerex.sae.redox.Model model;

    /**
     * Create SMC Model instance with given redox model. This constructor is only used by SMC internally.
     *
     * @param model redox model
     */
    public SMCModel(com.renlerex.sae.redox.Model model)
    {
        // The argument is stored without a null check, so a null model fails only on the first
        // lookup.
        this.model = model;
    }

    /**
     * Accessor to underlying redox model. This method is only used by the SMC internally.
     *
     * @return underlying redox model
     */
    public com.renlerex.sae.redox.Model getModel()
    {
        return model;
    }

    /**
     * Filters the given collection of Smart Entities according to the specified filter.
     *
     * @param accept a filter which defines which entities to accept
     * @param entities an entity collection to filter
     */
    @Override
    public void filterEntities(EntityFilter accept, Collection<Entity> entities)
    {
        // Filtering is done in place through Iterator.remove, so the collection must support
        // removal. An unmodifiable collection throws as soon as an entity is rejected.
        Iterator<Entity> entityIterator = entities.iterator();
        while (entityIterator.hasNext())
        {
            Entity entity = entityIterator.next();
            // Entities that are not redox entities are never shown to the filter and stay in the
            // collection.
            if (entity instanceof com.renlerex.sae.redox.Entity)
            {
                boolean keep = accept.accept(entity);
                if (!keep)
                {
                    entityIterator.remove();
                }
            }
        }
    }

    /**
     * Filters the given Smart Entity according to the specified filter.
     *
     * @param accept a filter which defines which entities to accept
     * @param entity an entity to filter
     * @return whether or not the entity was filtered
     */
    @Override
    public boolean filterEntity(EntityFilter accept, Entity entity)
    {
        // Here a non-redox entity counts as rejected. filterEntities instead keeps such an entity.
        if (entity instanceof com.renlerex.sae.redox.Entity)
        {
            return accept.accept(entity);
        }
        else
        {
            return false;
        }
    }

    /**
     * Filters a given collection of Smart Entity UUIDs according to the specified filter.
     *
     * @param accept a filter which defines which entities to accept
     * @param uuid an Smart Entity UUID to filter
     * @return whether or not the UUID was filtered
     */
    @Override
    public boolean filterUuid(EntityFilter accept, UUID uuid)
    {
        com.renlerex.sae.redox.Entity entity = this.getModel().find(uuid);
        // An unknown UUID returns false without calling the filter.
        return entity == null ? false : accept.accept(entity);
    }

    /**
     * Filters a given collection of Smart Entity UUIDs according to the specified filter.
     *
     * @param accept a filter which defines which entities to accept
     * @param uuids an Smart Entity UUID collection to filter
     */
    @Override
    public void filterUuids(EntityFilter accept, Collection<UUID> uuids)
    {
        Iterator<UUID> uuidIterator = uuids.iterator();
        while (uuidIterator.hasNext())
        {
            UUID uuid = uuidIterator.next();
            // find can return null for an unknown UUID. Such UUIDs are removed, as filterUuid
            // rejects them, and so are found entities that the filter rejects.
            com.renlerex.sae.redox.Entity entity = this.getModel().find(uuid);
            if (entity == null || !accept.accept(entity))
            {
                uuidIterator.remove();
            }
        }
    }

    /**
     * Get all the Smart Entities in the Model.
     *
     * @param accept a filter which defines which entities to accept
     * @param entityList collection where entities are added
     */
    @Override
    public void getEntities(EntityFilter accept, Collection<Entity> entityList)
    {
        // Accepted entities are appended to entityList. Entries already in it are left in place,
        // so reusing the list accumulates results.
        Enumeration<com.renlerex.sae.redox.Entity> entities = this.getModel().getEntities();
        while (entities.hasMoreElements())
        {
            com.renlerex.sae.redox.Entity entity = entities.nextElement();
            boolean accept2 = accept.accept(entity);
            if (accept2)
            {
                entityList.add(entity);
            }
        }
    }

    /**
     * Get a Smart Entity from the Model, identified by its UUID.
     *
     * @param uuid identification for entity of interest
     * @return Entity found
     */
    @Override
    public Entity getEntity(UUID uuid)
    {
        // Returns null for an unknown UUID, which is the same case filterUuid handles.
        return this.getModel().find(uuid);
    }

    /**
     * Get Model UUIDs for versioned models.
     *
     * @return UUIDs of all versioned models
     */
    @Override
    public UUID[] getModelUuids()
    {
        ArrayList<UUID> modelUuidList = new ArrayList<UUID>();
        // Every Model entity nested in this model adds its UUIDs to the shared list. Duplicates
        // are not removed.
        Enumeration<com.renlerex.sae.redox.Model> modelIterator =
            this.getModel().getEntities(com.renlerex.sae.redox.Model.class);
        while (modelIterator.hasMoreElements())
        {
            com.renlerex.sae.redox.Model currentModel = modelIterator.nextElement();
            currentModel.getAllUUIDs(modelUuidList);
        }
        // The array is sized to the list, so toArray fills it instead of allocating a second one.
        return modelUuidList.toArray(new UUID[modelUuidList.size()]);
    }

    /**
     * Get all the Smart Entities that are related to the given Entity with the specified relation type.
     *
     * @param source the source entity
     * @param relationType type of relation
     * @param targets the target entities to add to
     */
    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public void getRelated(Entity source, RelationType relationType, Collection<Entity> targets)
    {
        throw new UnsupportedOperationException("Not implementable.");
    }

    /**
     * Get one of the Smart Entities by an Entity to the given Entity with the specified relation type.
     *
     * @param source the source entity
     * @param relationType type of relation
     * @param direction relation direction in relation to source, for example incoming/outgoing
     * @param filter filter for target entity
     * @return one of the related entities or null if none were found
     */
    @Override
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    public Entity getRelated(Entity source, RelationType relationType, Direction direction, EntityFilter filter)
    {
        throw new UnsupportedOperationException("Not implementable.");
    }

    /**
     * Get all the related Entities by an Entity to the given Entity with
     * the specified relation type and direction.
     *
     * @param source start with this.
     * @param relationType relation type to search.
     * @param direction relation direction in relation to source, for example incoming/outgoing.
     * @param filter filter for search.
     * @param result collection for the results.
     */
    @Override
    public void getRelated(Entity source, RelationType relationType, Direction direction,
        EntityFilter filter, Collection<Entity> result)
    {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Get all the related Entities to an Entity, knowing the relation name.
     *
     * @param source start with this.
     * @param relationName relation name to search.
     * @param direction relation direction in relation to source, for example incoming/outgoing.
     * @param filter filter for search.
     * @param result collection for the results.
     */
    @Override
    public void getRelatedByName(Entity source, String relationName, Direction direction,
        EntityFilter filter, Collection<Entity> result)
    {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Get all the relation names that exist in the model.
     *
     * @param result collection for the results.
     */
    @Override
    public void getRelationNames(Collection<String> result)
    {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Creates an SMC model statistics instance, which can be used for getting information from the model.
     *
     * @return model statistics
     */
    @Override
    public ModelStats getStats()
    {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Get the UUID of the main model.
     *
     * @return UUID of the main model
     */
    @Override
    public UUID getUserModelUuid()
    {
        throw new RuntimeException("Method not supported");
    }
}
