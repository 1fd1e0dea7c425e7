package com.renlerex.smc.api.model;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.UUID;

/**
 * <p>
 * Read and write service for single models.
 * </p>
 * <p>
 * Model document trees can be read and written to/from streams with the following methods:
 * <ul>
 * <li> {@link #read(InputStream)}
 * <li> {@link #write(OutputStream)}
 * </ul>
 * </p>
 * <p>
 * Entities can be added to/from a model with the following methods:
 * <ul>
 * <li> {@link #addEntity(Entity)}
 * <li> {@link #addEntities(Collection)}
 * <li> {@link #newEntity(UUID)}
 * <li> {@link #removeEntities(Collection)}
 * <li> {@link #removeEntity(Entity)}
 * <li> {@link #removeEntitiesByUUID(Collection)}
 * <li> {@link #removeEntityByUUID(UUID)}
 * </ul>
 * </p>
 * <p>
 * Relations can be added/removed with the following methods:
 * <ul>
 * <li> {@link #addRelation(Entity, Entity, RelationType)}
 * <li> {@link #addRelations(Entity, Collection, RelationType)}
 * <li> {@link #addRelationByName(Entity, Entity, String)}
 * <li> {@link #addRelationsByName(Entity, Collection, String)}
 * <li> {@link #removeRelation(Entity, Entity, RelationType)}
 * <li> {@link #removeRelationByName(Entity, Entity, String)}
 * <li> {@link #removeAllRelations(Entity, RelationType)}
 * <li> {@link #removeAllRelationsByName(Entity, String)}
 * </ul>
 * </p>
 * 
 * <p>
 * <i> Note: The model class implementations must uniquely identify the model they represent.
 * That is, the models of object types <i>x</i> and <i>y</i> represent the same model if,
 * and only if, <i>x</i> == <i>y</i>. Please don't provide proxies, because the proxies for the same
 * Entity might not equal on the object level. </i>
 * </p>
 * 
 * @see ReadModelInterface
 */
public interface ModelInterface extends ReadModelInterface
{
    /**
     * Removes all relations between the given {@code entity} and {@code otherEntity} of type {@code relationType}.
     * This method does nothing, if there are no relations of type {@code relationType} between {@code entity} and {@code otherEntity}.
     * 
     * @param entity the beginning entity of the relations to be removed
     * @param otherEntity the end entity of the relations to be removed
     * @param relationType the type of the relations to be removed
     */
    void removeRelation(Entity entity, Entity otherEntity, RelationType relationType);
    
    /**
     * Removes all relations between the given {@code entity} and {@code otherEntity} with a name that equals to {@code relationName}.
     * This method does nothing, if there are no relations between {@code entity} and {@code otherEntity} with a name that equals to {@code relationName}.
     * 
     * @param entity the beginning entity of the relations to be removed
     * @param otherEntity the end entity of the relations to be removed
     * @param relationName the name of the relations to be removed
     */
    void removeRelationByName(Entity entity, Entity otherEntity, String relationName);
    
    /**
     * Removes all the given {@code entity}'s relations of type {@code relationType}.
     * 
     * @param entity the entity from which the relations are removed
     * @param relationType the type of the relations to be removed
     */
    void removeAllRelations(Entity entity, RelationType relationType);
    
    /**
     * Removes all the given {@code entity}'s relations with a name that equals to {@code relationName}.
     * 
     * @param entity the entity from which the relations are removed
     * @param relationName the name of the relations to be removed
     */
    void removeAllRelationsByName(Entity entity, String relationName);
    
    /**
     * Creates a new entity with the given {@code uuid} and adds it to this model.
     * 
     * @param uuid the UUID of the new entity
     * @return an empty entity with the given UUID
     */
    Entity newEntity(UUID uuid);
    
    /**
     * Add the given {@code entity} to this model.
     * 
     * @param entity entity to be added
     */
    void addEntity(Entity entity);
    
    /**
     * Add all the entities from the given {@code entities} to this model.
     * 
     * @param entities entities to be added
     */
    void addEntities(Collection<? extends Entity> entities);
    
    /**
     * Removes the given {@code entity} from this model.
     * Does nothing, if {@code entity} doesn't belong to this model.
     * 
     * @param entity entity to be removed
     */
    void removeEntity(Entity entity);
    
    /**
     * Removes all the given {@code entities} from this model.
     * Does nothing, if any of the entities doesn't belong to this model.
     * 
     * @param entities entities to be removed
     */
    void removeEntities(Collection<? extends Entity> entities);
    
    /**
     * Removes all entities with the given {@code uuid} from this model document tree.
     * Does nothing, if there are no entities with the given {@code uuid} in this model document tree.
     * 
     * @param uuid uuid of the entity to be removed
     */
    void removeEntityByUUID(UUID uuid);
    
    /**
     * Removes all entities with the given {@code uuids} from this model document tree.
     * Does nothing, if there are no entities with the given {@code uuids} in this model document tree.
     * 
     * @param uuids uuids of the entities to be removed
     */
    void removeEntitiesByUUID(Collection<UUID> uuids);
    
    /**
     * Adds the entities from the given {@code model} to this model document tree.
     * Uses {@link ModelInterface#getUserModelUuid()} to check with what {@code modelUuid}
     * the entities should be read from the given {@code model}.
     * The {@code modelUuid} of the added entities are changed to match this user model.
     * 
     * @param model model from where the entities are added
     */
    void addModel(ModelInterface model);
    
    /**
     * Adds relations of type {@code relationType} from {@code entity} to each entity in {@code otherEntities}.
     * 
     * @param entity start entity of the relations
     * @param otherEntities end entities of the relations
     * @param relationType type of the relations
     */
    void addRelations(Entity entity, Collection<? extends Entity> otherEntities, RelationType relationType);
    
    /**
     * Adds relations with name {@code relationName} from {@code entity} to each entity in {@code otherEntities}.
     * 
     * @param entity start entity of the relations
     * @param otherEntities end entities of the relations
     * @param relationName names of the relations
     */
    void addRelationsByName(Entity entity, Collection<? extends Entity> otherEntities, String relationName);
    
    /**
     * Adds a relation of type {@code relationType} from {@code entity} to {@code otherEntity}.
     * 
     * @param entity start entity of the relation
     * @param otherEntity end entity of the relation
     * @param relationType the type of the relation
     */
    void addRelation(Entity entity, Entity otherEntity, RelationType relationType);
    
    /**
     * Add a relation with name {@code relationName} from {@code entity} to {@code otherEntity}.
     * 
     * @param entity start entity of the relations
     * @param otherEntity end entity of the relations
     * @param relationName the name of the relation
     */
    void addRelationByName(Entity entity, Entity otherEntity, String relationName);
    
    /**
     * Creates a new model.
     * 
     * @return the UUID of the new model
     */
    UUID newModel();
    
    /**
     * Sets the value of the given {@code propertyName} from {@code entity} to {@code value}.
     * 
     * Supported types:
     * {@code String} with type {@link PropertyType#INSTANCE_PROPERTY}, {@link PropertyType#CLASSIFICATION_REFERENCE},
     * {@link PropertyType#MATERIAL}, or {@link PropertyType#LAYER}.
     * {@code Double} with type {@link PropertyType#NUMBER}, {@link PropertyType#QUANTITY},
     * or {@link PropertyType#AREA}.
     * {@code Integer} with type {@link PropertyType#INT}.
     * {@code Float} with type {@link PropertyType#AREA}, {@link PropertyType#FLOAT}, {@link PropertyType#LENGTH},
     * or {@link PropertyType#QUANTITY}.
     * {@code Vector3d} with type {@link PropertyType#VECTOR3D}.
     * {@code Boolean} with type {@link PropertyType#BOOL}.
     * {@code UUID} with type {@link PropertyType#ENTITY_IDENTIFIER}.
     * 
     * If the property name is set to null or an empty string, the value is not set.
     * Setting a {@code null} value to a property removes the property from the entity.
     * The other types are read-only and cannot be set.
     * 
     * @param entity the entity the property is set on
     * @param propertyName the name of the property to be set
     * @param propertyType the type of the property
     * @param value the value of the property
     */
    void setPropertyValue(Entity entity, String propertyName, PropertyType propertyType, Object value);
    
    /**
     * Writes the entity tree to the given {@code outputStream}.
     * 
     * @param outputStream the output stream to which the entity tree is written
     */
    void write(OutputStream outputStream);
    
    /**
     * Reads model entities from the given {@code stream}.
     * 
     * @param stream the input stream from which the entities are read
     */
    void read(InputStream stream);
}
