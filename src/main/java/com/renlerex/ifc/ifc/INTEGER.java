/*
 * Holds an EXPRESS INTEGER as a Java int, read from STEP text, written back as decimal text and
 * exchanged as a one-element attribute list.
 */
package com.renlerex.ifc.ifc;

import java.util.ArrayList;
import java.util.List;

/**
 * EXPRESS INTEGER, and the base of every defined type that is an integer.
 */
public class INTEGER extends SuperRoot implements EXPRESS_SIMPLE
{
    protected int value;

    public INTEGER()
    {
    }

    public INTEGER(int value)
    {
        this.value = value;
    }

    public INTEGER(String value)
    {
        // Text that is not a plain integer, such as "3.0", throws NumberFormatException.
        this.value = Integer.parseInt(value);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public String getStringValue()
    {
        return Integer.toString(value);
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
        // Any Number is accepted; a Double 2.7 truncates to 2.
        value = ((Number) attributes.get(0)).intValue();
    }

    @Override
    public boolean equals(Object o)
    {
        // The exact class must match, so a subclass with equal value is unequal.
        return o != null && o.getClass() == getClass() && value == ((INTEGER) o).value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }
}
