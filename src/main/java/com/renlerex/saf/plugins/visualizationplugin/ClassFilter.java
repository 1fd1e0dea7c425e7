/*
 * Filter that accepts entities that are instances of one SEntity class or its subclasses, with one
 * shared filter per class kept in a static map.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;

/**
 * Accepts the entities of a class and its subclasses.
 */
@ExtensionInterface
final class ClassFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = -3004993404562236218L;

    /**
     * One shared filter per class.
     */
    private static HashMap<Class<? extends SEntity>, ClassFilter> filters =
        new HashMap<Class<? extends SEntity>, ClassFilter>();

    private final Class<? extends SEntity> clazz;

    private ClassFilter(Class<? extends SEntity> clazz)
    {
        this.clazz = clazz;
    }

    /**
     * Two calls with the same class return the same object; the first call creates and registers
     * it.
     */
    static ClassFilter forClass(Class<? extends SEntity> clazz)
    {
        ClassFilter filter = filters.get(clazz);
        if (filter == null)
        {
            filter = new ClassFilter(clazz);
            filters.put(clazz, filter);
        }
        return filter;
    }

    /**
     * Returns the instance already registered for this class.
     */
    private Object readResolve()
    {
        // Java serialization calls this after reading, so a read filter is swapped for the one
        // registered for its class, or becomes that one if none is registered.
        ClassFilter filter = filters.get(clazz);
        if (filter == null)
        {
            filters.put(clazz, this);
            filter = this;
        }
        return filter;
    }

    Class<? extends SEntity> getClazz()
    {
        return clazz;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // isInstance is false for null, so a null entity is never accepted.
        return clazz.isInstance(entity);
    }

    @Override
    public String toString()
    {
        return "ClassFilter [" + clazz.getSimpleName() + "]";
    }
}
