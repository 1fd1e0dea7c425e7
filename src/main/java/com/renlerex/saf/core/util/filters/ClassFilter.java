package com.renlerex.saf.core.util.filters;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Accepts the entities of a class and its subclasses; with no class set, none.
 */
@ExtensionInterface
public final class ClassFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    /** The class accepted. */
    public Class<?> clazz;

    public ClassFilter()
    {
        this(null);
    }

    public ClassFilter(Class<?> clazz)
    {
        this.clazz = clazz;
    }

    @Override
    public boolean accept(Entity entity)
    {
        return clazz != null && clazz.isInstance(entity);
    }
}
