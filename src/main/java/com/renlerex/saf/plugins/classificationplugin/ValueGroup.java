package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A group of entities with matching values.
 */
@ExtensionInterface
final class ValueGroup
{

    /**
     * These values are the group's key for hashCode and equals. Changing them while the group sits
     * in a hash set loses it.
     */
    private final Object[] values;

    /**
     * The entities in this group. This is created lazily to avoid unnecessary
     * allocations.
     */
    private ArrayList<Entity> entities = null;

    /**
     * Creates a value group with the values to use as matching criteria.
     *
     * @param values the criteria values
     * @param copyValues whether to make a copy of the criteria values
     */
    ValueGroup(Object[] values, boolean copyValues)
    {
        if (copyValues)
            {
            // A shallow copy, so later reuse of the caller's array cannot change this group's key.
            Object[] valuesCopy = new Object[values.length];
            System.arraycopy(values, 0, valuesCopy, 0, valuesCopy.length);
            values = valuesCopy;
        }

        this.values = values;
    }

    /**
     * @return the criteria values for this group
     */
    Object[] getValues()
    {
        // Returns the internal array, not a copy.
        return this.values;
    }

    /**
     * Adds an entity to this group.
     *
     * @param entity the entity to add
     */
    void addEntity(Entity entity)
    {
        if (this.entities == null)
            {
            this.entities = new ArrayList<>();
        }
        this.entities.add(entity);
    }

    /**
     * @return the entities in this group, or an empty list if no entities are included
     */
    List<Entity> getEntities()
    {
        if (this.entities == null)
            {
            // The shared empty list is immutable, so callers cannot add to it. Use addEntity
            // instead.
            return Collections.emptyList();
        }
        // Returns the live list, which reflects later addEntity calls.
        return this.entities;
    }

    @Override
    public int hashCode()
    {
        // Only the values count. Entities play no part in hashing or equality.
        return Arrays.hashCode(this.values);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            {
            return true;
        }
        if (obj == null)
            {
            return false;
        }
        if (getClass() != obj.getClass())
            {
            return false;
        }
        ValueGroup other = (ValueGroup) obj;
        if (!Arrays.equals(this.values, other.values))
            {
            return false;
        }
        return true;
    }
}
