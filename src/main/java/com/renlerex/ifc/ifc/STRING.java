/*
 * Holds one EXPRESS text value and exposes it both through the getters and as a one-element
 * attribute list, the form that the generic attribute access of SuperRoot uses.
 */
package com.renlerex.ifc.ifc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * EXPRESS STRING, and the base of every defined type that is a string.
 */
public class STRING extends SuperRoot implements EXPRESS_SIMPLE
{
    protected String value;

    public STRING()
    {
    }

    public STRING(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String getStringValue()
    {
        return value;
    }

    @Override
    public List getAllAttributes()
    {
        List values = new ArrayList(1);
        values.add(value);
        return values;
    }

    @Override
    public void setAllAttributes(List attributes)
    {
        value = (String) attributes.get(0);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality needs the exact same class, so two string-based defined types with the same
        // text are not equal; a null value equals only another null value.
        return o != null && o.getClass() == getClass() && Objects.equals(value, ((STRING) o).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }
}
