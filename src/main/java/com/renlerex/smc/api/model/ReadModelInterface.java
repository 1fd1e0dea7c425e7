package com.renlerex.smc.api.model;

import com.renlerex.smc.api.filter.FilterInterface;

import java.util.Collection;
import java.util.UUID;

/**
 * <p>
 * Read only service for single models.
 * </p>
 * 
 * @see ModelInterface
 */
public interface ReadModelInterface
{
    /**
     * Obtains the {@code Entity}s with this model UUID accepted by the {@code filter}.
     * The accepted entities are added to the {@code entities}.
     * 
     * @param filter the filter for the entities
     * @param entities list to which the accepted entities are added to
     */
    void filterEntities(FilterInterface filter, Collection<Entity> entities);
    
    /**
     * Indicates if this model UUID is accepted by the {@code filter}.
     * 
     * @param filter filter for the {@code entity}
     * @param entity entity to be filtered
     * @return {@code true} if this model UUID is accepted by the {@code filter}, {@code false} if not
     */
    boolean filterEntity(FilterInterface filter, Entity entity);
    
    /**
     * Indicates if this model UUID is accepted by the {@code filter}.
     * 
     * @param filter filter for the {@code entityUuid}
     * @param entityUuid UUID of the entity to be filtered
     * @return {@code true} if this model UUID is accepted by the {@code filter}, {@code false} if not
     */
    boolean filterUuid(FilterInterface filter, UUID entityUuid);
    
    /**
     * Obtains the UUIDs of the {@code Entity}s with this model UUID accepted by the {@code filter}.
     * The accepted entity UUIDs are added to the {@code entityUuids}.
     * 
     * @param filter filter for the {@code entityUuids}
     * @param entityUuids UUIDs to be filtered
     */
    void filterUuids(FilterInterface filter, Collection<UUID> entityUuids);
    
    /**
     * Obtains the {@code Entity}s accepted by the {@code filter}.
     * The accepted entities are added to the {@code entities}.
     * 
     * @param filter filter for the entities
     * @param entities list to which the accepted entities are added to
     */
    void getEntities(FilterInterface filter, Collection<Entity> entities);
    
    /**
     * Returns the corresponding entity from all entities of this model document tree.
     * Returns {@code null}, if {@code uuid} doesn't represent any entity in this model document tree.
     * 
     * @param uuid UUID of the entity to get
     * @return entity that has the given UUID
     */
    Entity getEntity(UUID uuid);
    
    /**
     * Returns UUIDs of the model of the {@code Entity}.
     * 
     * @return an array of model UUIDs
     */
    UUID[] getModelUuids();
    
    /**
     * Adds the relation names to the given {@code names}.
     * 
     * @param names collection for the relation names
     */
    void getRelationNames(Collection<String> names);
    
    /**
     * Returns the first related entity to {@code entity} of relation type {@code relationType},
     * in direction {@code direction} that returns {@code true} for {@code filter}.
     * Returns {@code null}, if {@code entity} is not related by an entity of type {@code relationType}, in direction {@code direction}.
     * 
     * @param entity the base entity
     * @param relationType the relations type to filter
     * @param direction the direction of the relation {@code FORWARD} or {@code REVERSE}
     * @param filter the filter for the related entity
     * @return the first related entity with the given parameters
     */
    Entity getRelated(Entity entity, RelationType relationType, Direction direction, FilterInterface filter);
    
    /**
     * Adds all entities related to {@code entity} of relation type {@code relationType}
     * to the {@code result}.
     * Does nothing, if {@code entity} is not related by an entity of type {@code relationType}.
     * 
     * @param entity base entity
     * @param relationType type of the relations from which the other entity is retrieved
     * @param result collection to which the related entities are added
     */
    void getRelated(Entity entity, RelationType relationType, Collection<Entity> result);
    
    /**
     * Adds all entities related to {@code entity} of relation type {@code relationType} to
     * the {@code result} if they return {@code true} for {@code filter}.
     * Does nothing, if {@code entity} is not related by an entity of type {@code relationType}.
     * 
     * @param entity the base entity
     * @param relationType the type of the relations
     * @param direction the direction of the relation {@code FORWARD} or {@code REVERSE}
     * @param filter the filter for the related entity
     * @param result the collection to which the related entities are added
     */
    void getRelated(Entity entity, RelationType relationType, Direction direction, FilterInterface filter, Collection<Entity> result);
    
    /**
     * Adds all entities related to {@code entity} of relation named {@code relationName}
     * into {@code result} if they return {@code true} for {@code filter}.
     * Does nothing, if {@code entity} is not related by {@code relationName}.
     * 
     * @param entity the base entity
     * @param relationName the name of the relations
     * @param direction the direction of the relation {@code FORWARD} or {@code REVERSE}
     * @param filter filter for the related entity
     * @param result the collection to which the related entities are added
     */
    void getRelatedByName(Entity entity, String relationName, Direction direction, FilterInterface filter, Collection<Entity> result);
    
    /**
     * Returns the {@link ModelStats} of the model document tree.
     * 
     * @return statistics of the model
     */
    ModelStats getStats();
    
    /**
     * Returns the {@code UUID} of the model of the {@code Entity}.
     * 
     * @return the UUID of the queried model
     */
    UUID getUserModelUuid();
}
