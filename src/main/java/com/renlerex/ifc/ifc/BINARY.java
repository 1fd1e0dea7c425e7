package com.renlerex.ifc.ifc;

/**
 * EXPRESS BINARY, held as the hexadecimal text of the STEP file (without the quotes).
 */
public class BINARY extends STRING
{
    public BINARY()
    {
    }

    public BINARY(String value)
    {
        super(value);
    }
}
