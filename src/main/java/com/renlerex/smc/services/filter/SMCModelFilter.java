package com.renlerex.smc.services.filter;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.smc.api.filter.ModelFilterInterface;
import com.renlerex.smc.api.model.OperatorType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;
import java.util.UUID;

/**
 * Implementation of {@link com.renlerex.sae.redox.EntityFilterInterface} for filtering
 * entities by model.
 */
@ExtensionInterface
public final class SMCModelFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    private final ModelFilterInterface modelFilterInterface;

    public SMCModelFilter(ModelFilterInterface modelFilterInterface)
    {
        this.modelFilterInterface = modelFilterInterface;
    }

    public ModelFilterInterface getModelFilterInterface()
    {
        return modelFilterInterface;
    }

    /**
     * Accepts the entity if the operator accepts its model UUID against
     * {@link ModelFilterInterface#getModelUUIDs()}.
     *
     * @param entity
     *            the entity to be examined.
     * @return false if either OperatorType, Entity, or modelUUIDs is null.
     */
    @Override
    public boolean accept(Entity entity)
    {
        boolean accept = false;
        if (modelFilterInterface != null)
        {
            OperatorType operater = modelFilterInterface.getOperator();
            List<UUID> modelUUIDs = modelFilterInterface.getModelUUIDs();

            if (entity != null && operater != null && modelUUIDs != null)
            {
                accept = operater.accept(entity.getModelUUID(), modelUUIDs);
            }
        }
        return accept;
    }
}
