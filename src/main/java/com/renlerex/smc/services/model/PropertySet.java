/*
 * Holds a name and a fixed list of properties, and looks properties up by name.
 */
package com.renlerex.smc.services.model;

import com.renlerex.smc.api.model.Property;

import java.util.List;
import java.util.Optional;

/**
 * A read-only copy of a model property set.
 */
final class PropertySet implements com.renlerex.smc.api.model.PropertySet
{
    private final String name;
    private final List<Property<?>> properties;

    PropertySet(String name, List<Property<?>> properties)
    {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Optional<Property<?>> getProperty(String propertyName)
    {
        // This is a linear search by exact, case-sensitive name; with duplicate names the first in
        // list order wins, and an unknown name gives an empty Optional.
        return properties.stream().filter(p -> p.getName().equals(propertyName)).findFirst();
    }

    @Override
    public String toString()
    {
        return name + properties;
    }
}
