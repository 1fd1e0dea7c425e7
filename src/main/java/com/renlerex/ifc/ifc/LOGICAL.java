package com.renlerex.ifc.ifc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * EXPRESS LOGICAL: true, false or unknown (null), read from the STEP literals .T., .F. and .U.
 */
public class LOGICAL extends SuperRoot implements EXPRESS_SIMPLE
{
    protected Boolean value;

    public LOGICAL()
    {
    }

    public LOGICAL(Boolean value)
    {
        this.value = value;
    }

    /**
     * Takes the literal without its dots: "T" or "TRUE", "F" or "FALSE"; anything else is unknown.
     */
    public LOGICAL(String value)
    {
        String text = value.trim().toUpperCase();
        if (text.startsWith("T")) {
            this.value = Boolean.TRUE;
        } else if (text.startsWith("F")) {
            this.value = Boolean.FALSE;
        }
    }

    public Boolean getValue()
    {
        return value;
    }

    public void setValue(Boolean value)
    {
        this.value = value;
    }

    public Boolean getBooleanValue()
    {
        return value;
    }

    /**
     * "TRUE", "FALSE" or "UNKNOWN".
     */
    @Override
    public String getStringValue()
    {
        return value == null ? "UNKNOWN" : value ? "TRUE" : "FALSE";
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
        value = (Boolean) attributes.get(0);
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && Objects.equals(value, ((LOGICAL) o).value);
    }

    @Override
    public int hashCode()
    {
        return value == null ? 2 : value ? 1 : 0;
    }
}
