package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Composite filter that accepts an entity when every one of its filters accepts the entity; with no filters it accepts all.
 */
@ExtensionInterface
public class AndFilter
    extends CompositeFilter
{
    static final long serialVersionUID = 4133686887693175565L;

    @Override
    public boolean accept(Entity entity)
    {
        for (EntityFilterInterface filter : filters) {
            if (!filter.accept(entity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getNameKey()
    {
        return "AND";
    }
}
