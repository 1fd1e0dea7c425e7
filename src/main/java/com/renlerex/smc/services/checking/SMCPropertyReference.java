/*
 * Wraps the model checker's internal property reference behind the public PropertyReference
 * interface. The property-set name and property name are worked out once in the constructor and
 * stored as strings. Both are empty when the reference is not a property-set kind or when a part
 * is null. Code that needs the internal type can get the wrapped reference back unchanged.
 */
package com.renlerex.smc.services.checking;

import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.smc.api.model.PropertyReference;

import java.util.Objects;

/**
 * {@link PropertyReference} implementation for Renlerex Model Checker.
 *
 */
public final class SMCPropertyReference implements PropertyReference
{
    private final com.renlerex.saf.plugins.filteringplugin.PropertyReference internalReference;
    private final String propertySetName;
    private final String propertyName;

    /**
     * Construct a property reference with the internal SMC property reference.
     * 
     * @param internalReference
     *            SMC reference
     */
    public SMCPropertyReference(
            com.renlerex.saf.plugins.filteringplugin.PropertyReference internalReference)
    {
        // Fails fast with a NullPointerException on a null reference, so every getter can rely on
        // a non-null internal reference.
        this.internalReference = Objects.requireNonNull(internalReference);

        if (internalReference instanceof PropertySetPropertyReference)
        {
            PropertySetPropertyReference reference = (PropertySetPropertyReference)internalReference;
            // Objects.toString turns a null set or property into "" and any other value into its
            // toString, so the getters never return null.
            this.propertySetName = Objects.toString(reference.getPropertySet(), "");
            this.propertyName = Objects.toString(reference.getProperty(), "");
        }
        else
        {
            // Other reference kinds get empty names, which callers cannot tell apart from a
            // property-set reference whose parts were null.
            propertySetName = "";
            propertyName = "";
        }
    }

    @Override
    public String getPropertySetName()
    {
        return this.propertySetName;
    }

    @Override
    public String getPropertyName()
    {
        return this.propertyName;
    }

    /**
     * Returns internal SMC property reference.
     * 
     * @return SMC property reference
     */
    public com.renlerex.saf.plugins.filteringplugin.PropertyReference getInternalPropertyReference()
    {
        // Returns the exact object given to the constructor.
        return internalReference;
    }
}
