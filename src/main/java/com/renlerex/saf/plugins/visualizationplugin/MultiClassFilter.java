/*
 * Filter that accepts an entity when it is an instance of at least one class in its set,
 * subclasses included.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashSet;

/**
 * Accepts the entities of any of a set of classes. FilterOptimizer builds these from sibling
 * ClassFilters.
 */
@ExtensionInterface
public class MultiClassFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 4474307744216394049L;

    private final HashSet<Class<? extends SEntity>> classes = new HashSet<Class<? extends SEntity>>();

    public boolean addClass(Class<? extends SEntity> clazz)
    {
        // Returns false when the class was already in the set.
        return classes.add(clazz);
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Stops at the first class that matches; with no classes added, nothing is accepted.
        for (Class<? extends SEntity> clazz : classes)
        {
            if (clazz.isInstance(entity))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        // Lists the classes in hash set order, which is not fixed.
        return getClass().getSimpleName() + classes.toString();
    }
}
