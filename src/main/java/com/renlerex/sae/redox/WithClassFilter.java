package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Base class for entity filters that work on a given entity class.
 * 
 * @param <T> the entity type of this filter
 */
@ExtensionInterface
public abstract class WithClassFilter<T extends Entity> implements EntityFilterInterface
{
    final static long serialVersionUID = -6434654378131603795L;

    /**
     * May be null, both from the constructor and from setEntityClass, so subclasses must handle a
     * missing class.
     */
    private Class<T> clazz = null;

    /**
     * This parameter may be null.
     * 
     * @param clazz the class to filter
     */
    public WithClassFilter(Class<T> clazz)
    {
        this.clazz = clazz;
    }

    /**
     * Sets the entity class this filter will check.
     * 
     * @param clazz the entity class to check
     */
    public void setEntityClass(Class<T> clazz)
    {
        this.clazz = clazz;
    }

    /**
     * Returns the entity class this filter will check.
     * 
     * @return the entity class this filter checks, may be null
     */
    public Class<T> getEntityClass()
    {
        return clazz;
    }
}
