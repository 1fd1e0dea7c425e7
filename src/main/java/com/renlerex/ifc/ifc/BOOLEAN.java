package com.renlerex.ifc.ifc;

/**
 * EXPRESS BOOLEAN: a LOGICAL that is never unknown; an unknown literal reads as false.
 */
public class BOOLEAN extends LOGICAL
{
    public BOOLEAN()
    {
        super(Boolean.FALSE);
    }

    public BOOLEAN(Boolean value)
    {
        super(Boolean.TRUE.equals(value));
    }

    public BOOLEAN(String value)
    {
        super(value);
        if (this.value == null) {
            this.value = Boolean.FALSE;
        }
    }
}
