package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Composite filter that accepts an entity when any of its filters accepts the entity; with no filters it accepts none.
 */
@ExtensionInterface
public class OrFilter
    extends CompositeFilter
{
    static final long serialVersionUID = 1770612541893814018L;

    @Override
    public boolean accept(Entity entity)
    {
        for (EntityFilterInterface filter : filters) {
            if (filter.accept(entity)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getNameKey()
    {
        return "OR";
    }
}
