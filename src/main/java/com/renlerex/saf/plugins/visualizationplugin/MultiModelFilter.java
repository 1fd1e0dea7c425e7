package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashSet;

/**
 * Accepts the entities of any of a set of models, by model id. FilterOptimizer builds these from
 * sibling ModelFilters.
 */
@ExtensionInterface
public class MultiModelFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 2203776126375520290L;

    private final HashSet<Integer> ids = new HashSet<Integer>();

    public boolean addId(int id)
    {
        return ids.add(id);
    }

    @Override
    public boolean accept(Entity entity)
    {
        return entity.getModel() != null && ids.contains(entity.getModel().getId());
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ids.toString();
    }
}
