package com.renlerex.smc.services.model;

import java.util.Optional;

/**
 * A read-only copy of a model property: its name and its value, which is empty when the property
 * holds none.
 */
final class Property<T> implements com.renlerex.smc.api.model.Property<T>
{
    private final String name;
    private final Optional<T> value;

    Property(String name, Optional<T> value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Optional<T> getValue()
    {
        return value;
    }

    @Override
    public String getValueAsString()
    {
        return value.map(String::valueOf).orElse("");
    }

    @Override
    public boolean containsValue()
    {
        return value.isPresent();
    }

    @Override
    public String toString()
    {
        return name + "=" + getValueAsString();
    }
}
