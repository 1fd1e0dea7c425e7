package com.renlerex.smc.api.impl;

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
 * API for reading the model in SMC.
 * 
 */
@ExtensionInterface
public final class SMCReadModel implements Model
{
    /**
     * No model is held here. Each call asks smc again, so this view follows whatever model is
     * current at that moment.
     */
    private final SMC smc;

    /**
     * Constructs a new SMCReadModel for a given SMC component.
     *
     * @param smc The SMC component of which model is read by this read model
     */
    public SMCReadModel(final SMC smc)
    {
        this.smc = smc;
    }

    /**
     * Gets the current model to perform operation on.
     *
     * @return The current model
     */
    private Model getModel()
    {
        // If smc has no model and returns null, every method below throws NullPointerException.
        return smc.getModel();
    }

    /**
     * Filters whole model returned by getModel().
     * <p>
     * The method does not modify model.
     *
     * @param filter   Filter instance.
     * @param entities Collection of entities to check, that applies to filter.
     *                 List is modified by removing non accepting entities.
     */
    @Override
    public void filterEntities(final EntityFilter filter, final Collection<Entity> entities)
    {
        // Entries are removed from the caller's collection in place, as the delegate decides.
        getModel().filterEntities(filter, entities);
    }

    /**
     * Filters whole model returned by getModel().
     * <p>
     * The method does not modify model.
     *
     * @param filter Filter instance.
     * @param entity Entity to check, does it apply to the filter.
     * @return boolean indicating did applies
     */
    @Override
    public boolean filterEntity(final EntityFilter filter, final Entity entity)
    {
        return getModel().filterEntity(filter, entity);
    }

    /**
     * Checks one entity specified by UUID.
     * 
     * @param filter Filter instance
     * @param uuid Entity uuid.
     * @return true if accept.
     */
    @Override
    public boolean filterUuid(final EntityFilter filter, final UUID uuid)
    {
        return getModel().filterUuid(filter, uuid);
    }

    /**
     * Checks entities
     * 
     * @param filter Filter instance.
     * @param uuids List of entities to check, that applies to filter, checks the list and removes
     *            entities that does not.
     */
    @Override
    public void filterUuids(final EntityFilter filter, final Collection<UUID> uuids)
    {
        getModel().filterUuids(filter, uuids);
    }

    /**
     * Get entities from model returned by getModel() method.
     * 
     * @param entityFilter Instance of adapter of select method.
     * @param results List which results are added to.
     */
    @Override
    public void getEntities(final EntityFilter entityFilter, final Collection<Entity> results)
    {
        getModel().getEntities(entityFilter, results);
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
        return getModel().getEntity(uuid);
    }

    @Override
    public UUID[] getModelUuids()
    {
        return getModel().getModelUuids();
    }

    /**
     * Get related objects of single object.
     * 
     * @param from Entity.
     * @param filter Relation type filter, i.e. what associations are followed.
     * @param results List which results are added to.
     */
    @Override
    public void getRelated(final Entity from, final RelationType filter, final Collection<Entity> results)
    {
        // All the relation methods only delegate. When the delegate is an SMCModel, each of them
        // throws.
        getModel().getRelated(from, filter, results);
    }

    /**
     * Get's related object of single object. If multiple entities found, the first
     * one is returned.
     * 
     * @param from Entity.
     * @param filter Relation type filter.
     * @param direction Direction of search.
     * @param entityFilter Entity filter.
     * @return One of the related entities or null.
     */
    @Override
    public Entity getRelated(final Entity from, final RelationType filter, final Direction direction, final EntityFilter entityFilter)
    {
        return getModel().getRelated(from, filter, direction, entityFilter);
    }

    @Override
    public void getRelated(Entity from, RelationType filter, Direction direction, EntityFilter entityFilter, Collection<Entity> results)
    {
        getModel().getRelated(from, filter, direction, entityFilter, results);
    }

    @Override
    public void getRelatedByName(Entity from, String filter, Direction direction, EntityFilter entityFilter, Collection<Entity> results)
    {
        getModel().getRelatedByName(from, filter, direction, entityFilter, results);
    }

    @Override
    public void getRelationNames(final Collection<String> results)
    {
        getModel().getRelationNames(results);
    }

    @Override
    public ModelStats getStats()
    {
        // Throws when the delegate is an SMCModel.
        return getModel().getStats();
    }

    @Override
    public UUID getUserModelUuid()
    {
        // Throws when the delegate is an SMCModel.
        return getModel().getUserModelUuid();
    }

}
