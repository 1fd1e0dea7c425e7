/*
 * Adapts a renlerex EntityFilterInterface to the SMC EntityFilter API by passing each SMC entity
 * through to the wrapped filter.
 */
package com.renlerex.smc.services.filter;

import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Default implementation of {@link EntityFilter}.
 */
@ExtensionInterface
public class SMCFilter implements EntityFilter
{
    private EntityFilterInterface entityFilter;

    public SMCFilter(EntityFilterInterface entityFilter)
    {
        this.entityFilter = entityFilter;
    }

    public EntityFilterInterface getEntityFilter()
    {
        return entityFilter;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Entities that are not a com.renlerex.sae.redox.Entity, including null, are rejected
        // without consulting the wrapped filter.
        if (entity instanceof com.renlerex.sae.redox.Entity)
        {
            return getEntityFilter().accept((com.renlerex.sae.redox.Entity)entity);
        }
        else
        {
            return false;
        }
    }
}
