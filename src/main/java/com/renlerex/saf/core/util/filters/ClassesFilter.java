/*
 * Accepts an entity when it is an instance of at least one of the classes, checked in array order;
 * the first match ends the search. A null or empty array accepts nothing.
 */
package com.renlerex.saf.core.util.filters;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Accepts the entities of any of the classes and their subclasses.
 */
@ExtensionInterface
public final class ClassesFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    /** The classes accepted. */
    public Class[] classes;

    public ClassesFilter(Class... classes)
    {
        this.classes = classes;
    }

    public ClassesFilter(Collection<? extends Class> classes)
    {
        // The collection is copied into a new array, so later changes to the collection do not
        // reach the filter.
        this(classes.toArray(new Class[classes.size()]));
    }

    @Override
    public boolean accept(Entity entity)
    {
        if (classes != null)
        {
            for (Class c : classes)
            {
                if (c.isInstance(entity))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
