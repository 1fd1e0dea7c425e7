/*
 * Accepts an entity when the storey object that the construction utilities find for it is the very
 * storey set in the public field. The static check is shared with ClassAndStoreyFilter.
 */
package com.renlerex.saf.core.util.filters;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Accepts the entities contained in a building storey.
 */
@ExtensionInterface
public final class StoreyFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    /** The storey whose entities are accepted. */
    public SBuildingStorey storey;

    @Override
    public boolean accept(Entity entity)
    {
        return isInStorey(entity, storey);
    }

    static boolean isInStorey(Entity entity, SBuildingStorey storey)
    {
        // The storeys are compared by identity, not by equals. With no storey set, or with an
        // entity that is not an SEntity, the result is false.
        return storey != null && entity instanceof SEntity
            && ConstructionUtils.getStoreyObject((SEntity) entity) == storey;
    }
}
