package com.renlerex.smc.api.model;

import java.util.UUID;

public interface WriteModelService extends ReadModelService
{
    /**
     * Creates a copy of the given {@link Entity}. The given entity must either be an object already created by a call to this method, or have been created using
     * {@link #newUserEntity(EntityType)} or {@link #newEntity(UUID, EntityType)}.
     * 
     * @param entity entity to be copied
     * @return copy of the given entity
     */
    Entity copy(Entity entity);
    
    /**
     * Deep copies the given {@code entity} together with its related entities of specific relation types. Returned entity represents the copy of the original entity,
     * where the relations with the given {@code types} have been explored and copied recursively.
     * 
     * The method does not copy global entities.
     * 
     * @param entity the entity to be copied
     * @param types the relation types of the copied entities
     * @return copy of the original entity with the given relations copied
     */
    Entity deepCopy(Entity entity, RelationType... types);
    
    /**
     * Removes the deep list of entities and their relations as connected to the given {@code entity} via the given relation {@code types}.
     * Only the entities that are not in direction {@link Direction#REVERSE} of other than the given {@code types} relations, are removed.
     * 
     * The method does not remove global entities.
     * 
     * @param entity entity to be removed
     * @param types relation types used to find the entities to be removed transitively
     */
    void deepRemove(Entity entity, RelationType... types);
    
    /**
     * Creates a new entity with the given {@code uuid}.
     * 
     * @param uuid the uuid of the new entity
     * @param type the type of the new entity
     * @return {@link Entity} which has the general type
     */
    Entity newEntity(UUID uuid, EntityType type);
    
    /**
     * Creates a user entity of the given {@code EntityType}.
     * 
     * @param entityType the type of the entity
     * @return entity of the given type
     */
    Entity newUserEntity(EntityType entityType);
    
    /**
     * Creates a IFC entity representing a possible IFC property of the given entity.
     * 
     * @param entity Entity whose IFC entity is created
     * @return IFC entity as property for the given subentity
     */
    Entity createIfcEntity(Entity entity);
    
    /**
     * Creates a quantity entity representing a possible IFC quantity of the given entity.
     * 
     * @param entity Entity whose quantity entity is created
     * @return Quantity subentity as property for the given subentity
     */
    Entity createQuantityEntity(Entity entity);
    
    /**
     * Creates a location entity representing a geometric location of the given entity.
     * 
     * @param entity Entity whose location entity is created
     * @return Location entity as property for the given subentity
     */
    Entity createLocationEntity(Entity entity);
    
    /**
     * Sets the location values for the given {@code entity}.
     * 
     * Supported types:
     * Boolean with type {@link PropertyType#BOOL}
     * Double with type {@link PropertyType#DATE}
     * Double with type {@link PropertyType#LENGTH}
     * Float with type{@link PropertyType#ANGLE}
     * Float with type {@link PropertyType#FLOAT}
     * Vector3d with type {@link PropertyType#VECTOR3D}
     * 
     * @param entity the entity for which the value is set.
     * @param property the property field.
     * @param value the value of the property
     */
    void setLocationValue(Entity entity, Field property, Object value);
    
    /**
     * Sets a type-dependent property value for the given {@code entity}.
     * The following property value sets can be made:
     * a) Instance-specific properties.
     * Supported types:
     * String with type {@link PropertyType#INSTANCE_PROPERTY}
     * Double with type {@link PropertyType#NUMBER}
     * Double with type {@link PropertyType#QUANTITY}
     * b) IFC properties.
     * Supported types:
     * String with type {@link PropertyType#INSTANCE_PROPERTY}
     * Double with type {@link PropertyType#NUMBER}
     * int with type {@link PropertyType#INT}
     * c) Classifications.
     * Supported types:
     * String with type {@link PropertyType#CLASSIFICATION_REFERENCE}
     * d) Material.
     * Supported types:
     * String with type{@link PropertyType#MATERIAL }
     * e) Layers.
     * Supported types:
     * String with type {@link PropertyType#LAYER}
     * 
     * @param model the model from which the {@code value} is got from
     * @param entity the entity for which the value is set.
     * @param property the property field.
     * @param value the value of the property
     */
    void setPropertyValue(ModelInterface model, Entity entity, Field property, Object value);
    
    /**
     * Sets the given value of the property type.
     * 
     * Supported types:
     * Boolean with type{@link PropertyType#BOOL}
     * Double with type {@link PropertyType#AREA}
     * Double with type {@link PropertyType#DATE}
     * Double with type {@link PropertyType#LENGTH}
     * Float with type {@link PropertyType#ANGLE}
     * Float with type {@link PropertyType#FLOAT}
     * String with type {@link PropertyType#TEXT}
     * Vector3d with type{@link PropertyType#VECTOR3D}
     * 
     * @param entity the entity for which the value is set.
     * @param pset The name of the pset.
     * @param property The name of the property.
     * @param propType is the type of the property.
     * @param value the value of the property
     */
    void setPsetPropertyValue(Entity entity, String pset, String property, PropertyType propType, Object value);
    
    /**
     * Sets the value of the given quantity. The property type is determined automatically from the value type.
     * Supported types:
     * Double representing area, width or length
     * Integer representing an instance counter
     * Set of size 3 representing dimensions
     * 
     * @param entity the entity for which the value is set.
     * @param property the property field.
     * @param value the value of the property
     */
    void setQuantityValue(Entity entity, Field property, Object value);
    
    /**
     * @return the next model index
     */
    int getNextModelIndex();
}
