/*
 * Declares the queries that rules use to read the checked model. They find entities by type or
 * UUID, convert between entities and their UUIDs, follow relations between entities in a chosen
 * direction, and read property, location, quantity and IFC values. Several lookups come in two
 * forms: one returns its result, and the other takes a collection from the caller and returns
 * nothing.
 */
package com.renlerex.smc.api.model;

import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.filter.FilterField;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Reads entities, their relations and their values from the checked model.
 */
public interface ReadModelService
{
    EntityType getEntityType(Entity entity);

    List<Entity> getEntities(EntityType... entityTypes);

    List<UUID> getUuids(List<Entity> entities);

    /**
     * The void form of getUuids takes the target collection from the caller, so UUIDs can go into
     * an existing collection instead of a new list.
     */
    void getUuids(Collection<Entity> entities, Collection<UUID> uuids);

    /**
     * Same conversion as getUuids, but it accepts any collection and returns an array.
     */
    UUID[] getUuidArray(Collection<Entity> entities);

    Entity getModelEntity(UUID entityId);

    /**
     * The entities are put into listToFill and nothing is returned.
     */
    void getEntitiesForUuids(Collection<UUID> entityIds, Collection<Entity> listToFill);

    String getGuid(Entity entity);

    Discipline getDiscipline(Entity entity);

    EntityType[] getAllDerivedEntityTypes(EntityType parentEntityType);

    List<EntityType> getAllEntityTypesInModel(EntityType parentEntityType);

    List<Entity> getRelatedEntities(Entity sourceEntity, RelationType relationType, Direction direction, EntityType... filterEntityTypes);

    Matrix4d getGlobalTransformation(Entity entity);

    Entity getContainer(Entity entity);

    Entity getParent(Entity entity);

    /**
     * Matches go into the caller's foundEntities rather than a return value; the filter and
     * recursionLimit are given per call.
     */
    void findRelatedRecursively(Entity sourceEntity, RelationType relationType, Direction direction, EntityFilter entityFilter, int recursionLimit, Collection<Entity> foundEntities);

    Entity getRelatedPropertyValue(Entity corrsEntity, RelationType relationType, Field propertySetField, Object identifierFieldValue);

    Object getValue(Entity entity, FilterField filterField);

    Object getPropertyValueRelated(Entity sourceEntity, RelationType relationType, Direction direction, EntityType filterType, Field field);

    Entity getLocationEntity(Entity entity);

    Entity getQuantityEntity(Entity entity);

    Entity getIfcEntity(Entity entity);

    /**
     * getLocationValue, getQuantityValue and getIfcValue take the same Entity and Field pair and
     * line up with getLocationEntity, getQuantityEntity and getIfcEntity above.
     */
    Object getLocationValue(Entity entity, Field field);

    Object getQuantityValue(Entity entity, Field field);

    Object getIfcValue(Entity entity, Field field);

    /**
     * Names the property set and the property as two plain strings, unlike getPropertyValue, which
     * takes a PropertyReference.
     */
    Object getPsetPropertyValue(Entity entity, String psetName, String propertyName);

    Object getPropertyValue(Entity entity, PropertyReference property);

    Entity getNearestStorey(Entity entity);

    Entity getStoreyObject(Entity storeyEntity);

    Entity getNearestSpace(Entity entity);

    List<Entity> getNearestSpaces(Entity entity);

    /**
     * The model UUID scopes the search to one model, and the EntityFilter narrows the entities
     * within it.
     */
    Collection<Entity> getAllEntitiesInModel(UUID modelID, EntityFilter filter);
}
