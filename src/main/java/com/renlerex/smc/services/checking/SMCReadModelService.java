/*
 * Provides the ReadModelService interface to checks run through SMCChecking. No method here reads
 * the SMC reference or the model. Each query that returns a value returns null, and each
 * fill-style method returns without touching the collections it is given. Callers using this
 * service must handle a null result from any getter. After calling a fill method they must not
 * assume their collection was populated.
 */
package com.renlerex.smc.services.checking;

import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.filter.FilterField;
import com.renlerex.smc.api.model.Direction;
import com.renlerex.smc.api.model.Discipline;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.EntityType;
import com.renlerex.smc.api.model.Field;
import com.renlerex.smc.api.model.PropertyReference;
import com.renlerex.smc.api.model.ReadModelService;
import com.renlerex.smc.api.model.RelationType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * {@link ReadModelService} implementation for Renlerex Model Checker whose methods are not
 * implemented: they do nothing or return null.
 *
 */
@ExtensionInterface
final class SMCReadModelService implements ReadModelService
{
    /**
     * Stored by the constructor but not read by any method in this class.
     */
    private final SMC smc;

    /**
     * Constructs a new SMCReadModelService.
     *
     * @param smc
     *            SMC reference to a host application
     */
    public SMCReadModelService(SMC smc)
    {
        this.smc = smc;
    }

    @Override
    public EntityType getEntityType(Entity entity)
    {
        return null;
    }

    /**
     * Null rather than an empty list, so iterating the result directly throws a
     * NullPointerException.
     */
    @Override
    public List<Entity> getEntities(EntityType... entityTypes)
    {
        return null;
    }

    @Override
    public List<UUID> getUuids(List<Entity> entities)
    {
        return null;
    }

    /**
     * The uuids collection is left exactly as the caller passed it in.
     */
    @Override
    public void getUuids(Collection<Entity> entities, Collection<UUID> uuids)
    {
    }

    @Override
    public UUID[] getUuidArray(Collection<Entity> entities)
    {
        return null;
    }

    @Override
    public Entity getModelEntity(UUID entityId)
    {
        return null;
    }

    /**
     * listToFill is returned to the caller unchanged.
     */
    @Override
    public void getEntitiesForUuids(Collection<UUID> entityIds, Collection<Entity> listToFill)
    {
    }

    @Override
    public String getGuid(Entity entity)
    {
        return null;
    }

    @Override
    public Discipline getDiscipline(Entity entity)
    {
        return null;
    }

    @Override
    public EntityType[] getAllDerivedEntityTypes(EntityType parentEntityType)
    {
        return null;
    }

    @Override
    public List<EntityType> getAllEntityTypesInModel(EntityType parentEntityType)
    {
        return null;
    }

    @Override
    public List<Entity> getRelatedEntities(Entity sourceEntity, RelationType relationType,
            Direction direction, EntityType... filterEntityTypes)
    {
        return null;
    }

    @Override
    public Matrix4d getGlobalTransformation(Entity entity)
    {
        return null;
    }

    @Override
    public Entity getContainer(Entity entity)
    {
        return null;
    }

    @Override
    public Entity getParent(Entity entity)
    {
        return null;
    }

    /**
     * foundEntities is not modified, and recursionLimit and entityFilter have no effect.
     */
    @Override
    public void findRelatedRecursively(Entity sourceEntity, RelationType relationType,
            Direction direction, EntityFilter entityFilter, int recursionLimit,
            Collection<Entity> foundEntities)
    {
    }

    @Override
    public Entity getRelatedPropertyValue(Entity corrsEntity, RelationType relationType,
            Field propertySetField, Object identifierFieldValue)
    {
        return null;
    }

    @Override
    public Object getValue(Entity entity, FilterField filterField)
    {
        return null;
    }

    @Override
    public Object getPropertyValueRelated(Entity sourceEntity, RelationType relationType,
            Direction direction, EntityType filterType, Field field)
    {
        return null;
    }

    @Override
    public Entity getLocationEntity(Entity entity)
    {
        return null;
    }

    @Override
    public Entity getQuantityEntity(Entity entity)
    {
        return null;
    }

    @Override
    public Entity getIfcEntity(Entity entity)
    {
        return null;
    }

    @Override
    public Object getLocationValue(Entity entity, Field field)
    {
        return null;
    }

    @Override
    public Object getQuantityValue(Entity entity, Field field)
    {
        return null;
    }

    @Override
    public Object getIfcValue(Entity entity, Field field)
    {
        return null;
    }

    @Override
    public Object getPsetPropertyValue(Entity entity, String psetName, String propertyName)
    {
        return null;
    }

    /**
     * Null here is indistinguishable from a property that exists but has a null value.
     */
    @Override
    public Object getPropertyValue(Entity entity, PropertyReference property)
    {
        return null;
    }

    @Override
    public Entity getNearestStorey(Entity entity)
    {
        return null;
    }

    @Override
    public Entity getStoreyObject(Entity storeyEntity)
    {
        return null;
    }

    @Override
    public Entity getNearestSpace(Entity entity)
    {
        return null;
    }

    @Override
    public List<Entity> getNearestSpaces(Entity entity)
    {
        return null;
    }

    /**
     * Null is returned regardless of modelID or filter, including when filter is null.
     */
    @Override
    public Collection<Entity> getAllEntitiesInModel(UUID modelID, EntityFilter filter)
    {
        return null;
    }
}
