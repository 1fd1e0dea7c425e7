package com.renlerex.ifc.ifc;

import com.renlerex.ifc.units.UnitConverter;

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

    /**
     * The value, given in the unit of the converter (the unit of the file), in the internal unit.
     */
    public double getValue(UnitConverter unit)
    {
        return unit.getInternalValue(value);
    }
}
