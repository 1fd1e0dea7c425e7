package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.SEntity;

/**
 * Counts the components of one class that have one type text.
 */
class TypeClassCollector
{
    private final Class componentClass;
    private final String type;
    private int count = 0;

    TypeClassCollector(Class componentClass, String type)
    {
        this.componentClass = componentClass;
        this.type = type;
    }

    Class getComponentClass()
    {
        return componentClass;
    }

    String getType()
    {
        return type;
    }

    int getCount()
    {
        return count;
    }

    void addOne()
    {
        count++;
    }

    /**
     * @return the localized name of the component class
     */
    String getLocalizedClass()
    {
        return SEntity.getLocalizedClassName(componentClass);
    }
}
