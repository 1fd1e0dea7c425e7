package com.renlerex.smc.services.model;

import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Direction;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.api.model.ModelStats;
import com.renlerex.smc.api.model.RelationType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.UUID;

/**
 * This class is used by the interface SMC to make a read only model.
 */
@ExtensionInterface
public final class SMCReadModel implements Model
{
    /**
     * The model is never stored. It is read from this SMC on every call, so the wrapper always
     * follows whichever model the SMC currently returns.
     */
    private final SMC smc;

    /**
     * Constructor for the read only model.
     *
     * @param smc an SMC instance
     */
    public SMCReadModel(SMC smc)
    {
        // The argument is stored without a null check, so a null SMC fails only on the first
        // method call.
        this.smc = smc;
    }

    /**
     * This lookup runs on every call and is not cached. Two calls on this object may therefore
     * reach different models if the SMC swaps its model in between.
     */
    private Model getModel()
    {
        return this.smc.getModel();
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
        // The read-only scope covers the model, not the arguments. The given collection may still
        // be changed in place, as SMCModel.filterEntities does.
        this.getModel().filterEntities(accept, entities);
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
        // The result is whatever the current model decides, including how it treats entities it
        // does not own.
        return this.getModel().filterEntity(accept, entity);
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
        return this.getModel().filterUuid(accept, uuid);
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
        // The UUID collection may be shrunk in place by the delegate, in the same way as
        // filterEntities.
        this.getModel().filterUuids(accept, uuids);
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
        // Results are appended to entityList by the delegate. The list is not cleared first.
        this.getModel().getEntities(accept, entityList);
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
        // Returns whatever the current model returns, including null where it finds nothing.
        return this.getModel().getEntity(uuid);
    }

    /**
     * Get UUIDs of all versioned models.
     *
     * @return UUIDs of all versioned models
     */
    @Override
    public UUID[] getModelUuids()
    {
        // The delegate's array is returned as it is, so a caller holding it shares it with whoever
        // produced it.
        return this.getModel().getModelUuids();
    }

    /**
     * Get all the Entities related to the given Entity with the specified relation type.
     *
     * @param source the source entity
     * @param relationType relation type
     * @param targets the target entities
     */
    @Override
    public void getRelated(Entity source, RelationType relationType, Collection<Entity> targets)
    {
        this.getModel().getRelated(source, relationType, targets);
    }

    /**
     * Get an Entity related to the given Entity with the specified relation type.
     *
     * @param source the source entity
     * @param relationType relation type
     * @param direction relation direction in relation to source, for example incoming/outgoing
     * @param filter filter for target entity
     * @return one of the related entities or null if none were found
     */
    @Override
    public Entity getRelated(Entity source, RelationType relationType, Direction direction,
        EntityFilter filter)
    {
        return this.getModel().getRelated(source, relationType, direction, filter);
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
        this.getModel().getRelated(source, relationType, direction, filter, result);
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
        this.getModel().getRelatedByName(source, relationName, direction, filter, result);
    }

    /**
     * Extension can get all the relation names that exist in the model.
     *
     * @param result collection for the results.
     */
    @Override
    public void getRelationNames(Collection<String> result)
    {
        this.getModel().getRelationNames(result);
    }

    /**
     * Get stat utils of the model. Using this will make sure you don't have to recheck statistics
     * if model is not changed (and implementation of stat utils has a cache)
     * @return ModelStatsReadOnly
     */
    @Override
    public ModelStats getStats()
    {
        // Any caching of statistics belongs to the current model's implementation. This wrapper
        // adds none.
        return this.getModel().getStats();
    }

    /**
     * Get the UUID of the main model.
     *
     * @return UUID of the main model
     */
    @Override
    public UUID getUserModelUuid()
    {
        return this.getModel().getUserModelUuid();
    }
}
