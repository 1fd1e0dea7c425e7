/*
 * Pairs a property's trimmed name with a class describing how its values are formatted, and builds
 * a name-sorted set of these pairs for filtering. Ordering, equality and hashing all use the name
 * alone. So the TreeSet keeps one entry per distinct trimmed name, and a later property whose name
 * is already present is dropped, keeping the first entry's format.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Property name and property format for filtering.
 *
 */
@ExtensionInterface
public final class PropertyNameAndFormat
    implements Comparable<PropertyNameAndFormat>
{
    private final String name;
    private final Class<?> format;
    
    public static TreeSet<PropertyNameAndFormat> createPropertyNameAndFormats(
        PropertySet ps)
    {
        TreeSet<PropertyNameAndFormat> set
            = new TreeSet<PropertyNameAndFormat>();
        for (Iterator<Property<?>> it = ps.getProperties(); it.hasNext(); )
        {
            final Property<?> property = it.next();
            // Properties with no name are skipped, because the constructor trims the name and
            // would fail on null.
            if (property != null && property.getName() != null)
            {
                set.add(new PropertyNameAndFormat(property));
            }
        }
        return set;
    }
    
    public PropertyNameAndFormat(Property<?> property)
    {
        this.name = property.getName().trim();
        // The format is chosen by the property's subtype: a DoubleProperty supplies its own
        // quantity format class, and any subtype not listed falls back to String.
        if (property instanceof DoubleProperty)
        {
            this.format
                = ((DoubleProperty)property).getQuantityFormat();
        }
        else if (property instanceof BooleanProperty)
        {
            this.format = Boolean.class;
        }
        else if (property instanceof IntegerProperty)
        {
            this.format = Integer.class;
        }
        else if (property instanceof DateProperty)
        {
            this.format = DateFormat.class;
        }
        else
        {
            this.format = String.class;
        }
    }
    
    public PropertyNameAndFormat(String name, Class<?> format)
    {
        // Names are trimmed here as in the other constructor, so " cost" and "cost" compare, hash
        // and test as equal.
        this.name = name.trim();
        this.format = format;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public Class<?> getFormat()
    {
        return this.format;
    }
    
    // Overridden methods ----------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public int compareTo(PropertyNameAndFormat o)
    {
        return this.getName().compareTo(o.getName());
    }
    
    @Override
    public String toString()
    {
        return this.getName();
    }
    
    @Override
    public int hashCode()
    {
        return this.getName().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj == null || obj.getClass() != PropertyNameAndFormat.class)
        {
            return false;
        }
        // The format is ignored, matching compareTo and hashCode, so two entries with different
        // formats but the same name are equal.
        PropertyNameAndFormat nf = (PropertyNameAndFormat)obj;
        return this.getName().equals(nf.getName());
    }
}
