package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.SEntity;

/**
 * Counts the components of one class that have one value of one property.
 */
class ConstructionTypeCount
{
    private final Class<?> componentClass;
    private final String propertyName;
    private final String value;
    private int count = 0;

    ConstructionTypeCount(Class<?> componentClass, String propertyName, String value)
    {
        this.componentClass = componentClass;
        this.propertyName = propertyName;
        this.value = value;
    }

    Class<?> getComponentClass()
    {
        return componentClass;
    }

    /**
     * @return the localized name of the component class
     */
    String getComponentType()
    {
        return SEntity.getLocalizedClassName(componentClass);
    }

    String getPropertyName()
    {
        return propertyName;
    }

    String getValue()
    {
        return value;
    }

    int getCount()
    {
        return count;
    }

    void increment()
    {
        count++;
    }
}
