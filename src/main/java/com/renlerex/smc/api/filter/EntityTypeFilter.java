package com.renlerex.smc.api.filter;

import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Accepts the entities that are instances of a given type.
 */
@ExtensionInterface
public final class EntityTypeFilter implements EntityFilter
{
    private final Class<?> type;

    private EntityTypeFilter(Class<?> type)
    {
        this.type = type;
    }

    /**
     * @param type the class or interface that accepted entities implement
     * @return a filter accepting instances of the type
     */
    public static EntityTypeFilter create(Class<?> type)
    {
        return new EntityTypeFilter(type);
    }

    @Override
    public boolean accept(Entity entity)
    {
        return type.isInstance(entity);
    }

    @Override
    public String toString()
    {
        return "(TYPE " + type.getSimpleName() + ")";
    }
}
