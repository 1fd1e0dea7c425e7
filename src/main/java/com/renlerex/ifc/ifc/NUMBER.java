package com.renlerex.ifc.ifc;

import java.util.ArrayList;
import java.util.List;

/**
 * EXPRESS NUMBER, and the base of REAL and of every defined type that is a number.
 */
public class NUMBER extends SuperRoot implements EXPRESS_SIMPLE
{
    protected double value;

    public NUMBER()
    {
    }

    public NUMBER(double value)
    {
        this.value = value;
    }

    /**
     * Reads a STEP number such as "1.", "-2.5E-3" or "12".
     */
    public NUMBER(String value)
    {
        this.value = Double.parseDouble(value);
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    @Override
    public String getStringValue()
    {
        String text = Double.toString(value);
        // STEP writes reals as "1." rather than "1.0"
        return text.endsWith(".0") ? text.substring(0, text.length() - 1) : text;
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
        value = ((Number) attributes.get(0)).doubleValue();
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && Double.compare(value, ((NUMBER) o).value) == 0;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value);
    }
}
