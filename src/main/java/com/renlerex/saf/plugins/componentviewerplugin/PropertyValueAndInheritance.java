package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.sae.redox.Property;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A property of an object together with where its value comes from: the object itself, its type,
 * or the object overriding the type's value.
 */
@ExtensionInterface
public final class PropertyValueAndInheritance
{
    public enum InheritanceState
    {
        /** Only the object has the property. */
        Instance,
        /** The object and its type have the property, with different values. */
        Overridden,
        /** The value comes from the type. */
        Type
    }

    private final Property<?> property;
    private final Property<?> typeProperty;
    private final InheritanceState state;

    public PropertyValueAndInheritance(Property<?> property, Property<?> typeProperty, InheritanceState state)
    {
        this.property = property;
        this.typeProperty = typeProperty;
        this.state = state;
    }

    /**
     * @return the property whose value is shown: the object's, or the type's when the state is
     *         Type
     */
    public Property<?> getProperty()
    {
        return property;
    }

    /**
     * @return the type's property, or null when the type does not have it
     */
    public Property<?> getTypeProperty()
    {
        return typeProperty;
    }

    public InheritanceState getState()
    {
        return state;
    }
}
