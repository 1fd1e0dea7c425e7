package com.renlerex.saf.core.util.filters;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Accepts the entities of a class that are contained in a building storey.
 */
@ExtensionInterface
public final class ClassAndStoreyFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    /** The class accepted. */
    public Class<?> clazz;

    /** The storey whose entities are accepted. */
    public SBuildingStorey storey;

    @Override
    public boolean accept(Entity entity)
    {
        return clazz != null && clazz.isInstance(entity) && StoreyFilter.isInStorey(entity, storey);
    }
}
