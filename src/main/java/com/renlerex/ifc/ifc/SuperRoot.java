package com.renlerex.ifc.ifc;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of every generated entity and defined type class. It carries the instance number (#n) of
 * the STEP file; the generated classes override the attribute list access.
 */
public abstract class SuperRoot
{
    private Integer reference;

    public Integer getReference()
    {
        return reference;
    }

    public void setReference(Integer reference)
    {
        this.reference = reference;
    }

    /**
     * The explicit, derived and inverse attribute values in schema order.
     */
    public List getAllAttributes()
    {
        return new ArrayList();
    }

    /**
     * Sets the explicit attributes from the parameter list of a STEP instance.
     */
    public void setAllAttributes(List attributes)
    {
    }
}
