package com.renlerex.smc.api.model;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * An entity of a building model.
 */
public interface Entity
{
    /**
     * @return the unique identifier of the entity
     */
    UUID getUUID();

    /**
     * @return the UUID of the model the entity belongs to, or null when it belongs to no model
     */
    UUID getModelUUID();

    /**
     * @return the type of the entity, or null when it has no type of {@link EntityType}
     */
    EntityType getEntityType();

    /**
     * @return all property sets of the entity
     */
    Collection<PropertySet> getPropertySets();

    /**
     * @param path the name of the property sets to return
     * @return the property sets with the given name
     */
    Collection<PropertySet> getPropertySets(String path);

    /**
     * @param propertyReference the property to read
     * @param desiredType the type of value wanted
     * @return the value, or empty when it is not set or not of the desired type
     */
    <T> Optional<T> getPropertyValue(PropertyReference propertyReference, Class<T> desiredType);
}
