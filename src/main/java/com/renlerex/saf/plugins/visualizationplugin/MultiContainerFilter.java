package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

/**
 * Accepts the entities that any of a set of container filters accepts. FilterOptimizer builds
 * these from sibling ContainerFilters (storeys, spaces and other containers).
 */
@ExtensionInterface
public class MultiContainerFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = -8958040224611262906L;

    private final ArrayList<ContainerFilter> containers = new ArrayList<ContainerFilter>();

    void add(ContainerFilter filter)
    {
        if (!containers.contains(filter))
        {
            containers.add(filter);
        }
    }

    @Override
    public boolean accept(Entity entity)
    {
        for (ContainerFilter container : containers)
        {
            if (container.accept(entity))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + containers.toString();
    }
}
