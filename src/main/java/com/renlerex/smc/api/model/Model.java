package com.renlerex.smc.api.model;

import com.renlerex.smc.api.filter.EntityFilter;

import java.util.Collection;
import java.util.UUID;

/**
 * Represents a building model.
 */
public interface Model {

    /**
     * Adds the {@link Entity entities} of this model that are accepted by {@code entityFilter} to {@code entities}.
     *
     * @param entityFilter the filter to be applied
     * @param entities     a collection of entities to which accepted entities are added to
     */
    void filterEntities(EntityFilter entityFilter, Collection<Entity> entities);

    /**
     * Returns whether the given {@code entity} is accepted by this {@code entityFilter}.
     *
     * @param entityFilter the filter to be applied
     * @param entity       the entity to check
     * @return true if the entity is accepted by this parameter, otherwise false
     */
    boolean filterEntity(EntityFilter entityFilter, Entity entity);

    /**
     * Returns true or false, depending on whether the {@code uuid} would be accepted by this particular
     * {@code entityFilter}.
     *
     * @param entityFilter the filter to be applied
     * @param uuid         the UUID to be checked
     * @return whether the UUID is accepted by the entity filter
     */
    boolean filterUuid(EntityFilter entityFilter, UUID uuid);

    /**
     * Adds the {@link UUID UUIDs} of this model that are accepted by {@code uuidFilter} to {@code uuid}.
     *
     * @param uuidFilter the filter to be applied
     * @param uuid       a collection of UUIDs to which accepted UUIDs are added to
     */
    void filterUuids(EntityFilter uuidFilter, Collection<UUID> uuid);

    /**
     * Adds the entities of this model that are accepted by {@code entityFilter} to {@code entities}.
     *
     * @param entityFilter the filter to be applied
     * @param entities     the collection to which the entities are added
     */
    void getEntities(EntityFilter entityFilter, Collection<Entity> entities);

    /**
     * Returns an entity matching the provided UUID. The UUID matches the entity ID.
     *
     * @param uuid UUID of the requested item
     * @return the entity matching the UUID
     */
    Entity getEntity(UUID uuid);

    /**
     * Returns an array of UUIDs associated with the model.
     *
     * @return array of UUIDs of the model
     */
    UUID[] getModelUuids();

    /**
     * Returns a set of related entities of a given type with specified filter logic. Relations are bidirectional and
     * the call fetches both directions.
     * <p><em>Example use: A get* method for an inverse ObjectAttribute LabeledbyDuctSegment in IfcTerminal</em></p>
     *
     * @param target   the other end of the relation
     * @param relation the relation to evaluate
     * @param related  a set of related items that are in the model
     */
    void getRelated(Entity target, RelationType relation, Collection<Entity> related);

    /**
     * Returns a single related entity that best matches the specified filter logic.
     *
     * @param target       the other end of the relation
     * @param relation     the relation to evaluate
     * @param direction    the direction to follow, same or reverse
     * @param entityFilter the filter to be used in evaluation
     * @return the single related entity or {@code null} if no match was found
     */
    Entity getRelated(Entity target, RelationType relation, Direction direction, EntityFilter entityFilter);

    /**
     * Returns a set of related entities of a given name with specified filter logic from a given direction. Relations
     * are bidirectional when the specified direction is {@link Direction#Both}.
     * <p><em>Example use: A get* method for an inverse ObjectAttribute LabeledbyDuctSegment in IfcTerminal to
     * filter out HVAC components CoolingCoil or FlowControlDamper</em></p>
     *
     * @param target   the other end of the relation
     * @param relation the relation to evaluate
     * @param logic    the filter logic to be used in evaluating the target
     * @param direction the direction to follow, same or reverse
     * @param related  a set of related items that are in the model
     */
    void getRelated(Entity target, RelationType relation, Direction direction, EntityFilter logic, Collection<Entity> related);

    /**
     * Returns a set of entities that relate to the supplied entity using any of the supplied names.
     *
     * @param entity     the entity that requests the relation.
     * @param relation   a single name or comma separated list of names for the relation.
     * @param direction  the direction to follow, same or reverse.
     * @param filter     only results that are accepted by the filter will be included in the result set.
     * @param resultList will contain entities this entity is involved in the relation.
     */
    void getRelatedByName(Entity entity, String relation, Direction direction,
                          EntityFilter filter, Collection<Entity> resultList);

    /**
     * Adds the names of all relations to {@code result}.
     *
     * @param result will contain the names of the relations
     */
    void getRelationNames(Collection<String> result);

    /**
     * Provides statistical information about the model.
     * @return Statistical information about the model
     */
    ModelStats getStats();

    /**
     * Retrieves the user model UUID for this model.
     * @return the user model UUID
     */
    UUID getUserModelUuid();
}
