package com.renlerex.smc.api.model;

import java.util.Optional;

/**
 * A named value of type T that may be absent, as reported by containsValue.
 */
public interface Property<T> {

    String getName();

    /**
     * Returns the property value as either a typed object, or a string, depending on the property.
     *
     * @see #getValueAsString()
     */
    Optional<T> getValue();

    /**
     * Returns the property value as a string.
     *
     * @see #getValue()
     */
    String getValueAsString();

    /**
     * Checks whether a {@link Property} has a value.
     *
     * @return {@code false} if the value contains a {@code null} value, and {@code true} in all other cases.
     */
    boolean containsValue();
}
