package com.renlerex.smc.api.model;

import java.util.Optional;

/**
 * A named set of properties of an entity.
 */
public interface PropertySet
{
    String getName();

    /**
     * @param name the name of a property
     * @return the property, or empty when the set has no property of that name
     */
    Optional<Property<?>> getProperty(String name);
}
