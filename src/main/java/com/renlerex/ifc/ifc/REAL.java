package com.renlerex.ifc.ifc;

/**
 * EXPRESS REAL, and the base of every defined type that is a real (measures, ratios ...).
 */
public class REAL extends NUMBER
{
    public REAL()
    {
    }

    public REAL(double value)
    {
        super(value);
    }

    public REAL(String value)
    {
        super(value);
    }
}
