package com.renlerex.smc.api.search;

import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Entity;

import java.util.Collection;

/**
 * Searches entities by location: near an entity's bounding box, in a box, or along a line or a
 * ray. Positions and distances are in metres.
 */
public interface SearchService
{
    /**
     * @return the entity's bounding box in global coordinates, or null when it is not found
     */
    MAABB3d getBounds(Entity entity);

    Collection<Entity> searchWithEntityBounds(Entity entity, double minDistance, double maxDistance);

    Collection<Entity> searchWithEntityBounds(Entity entity, EntityFilter filter);

    <T extends Entity> Collection<T> searchWithEntityBounds(Entity entity, EntityFilter filter, Class<T> separationType);

    Collection<Entity> searchWithEntityBounds(Entity entity, EntityFilter filter, double minDistance, double maxDistance);

    <T extends Entity> Collection<T> searchWithEntityBounds(Entity entity, EntityFilter filter, Class<T> separationType, double minDistance, double maxDistance);

    Collection<Entity> searchWithBox(AABB3d box);

    Collection<Entity> searchWithBox(AABB3d box, EntityFilter filter);

    Collection<Entity> searchWithBox(AABB3d box, EntityFilter filter, double minDistance, double maxDistance);

    Collection<Entity> searchWithBox(AABB3d box, double minDistance, double maxDistance);

    Collection<Entity> searchWithLine(Line3d line3d);

    Collection<Entity> searchWithLine(Line3d line, EntityFilter filter);

    Collection<Entity> searchWithRay(Ray3d ray3d);

    Collection<Entity> searchWithRay(Ray3d ray, EntityFilter filter);
}
