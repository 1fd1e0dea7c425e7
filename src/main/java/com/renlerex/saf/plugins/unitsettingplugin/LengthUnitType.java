/*
 * Defines the fixed set of length units as shared constants, each with a reference name, a label,
 * a millimetre factor and decimal, integer and label flags passed to UnitType. Each constant is
 * numbered in creation order, and only that number needs to survive serialization, because
 * readResolve maps it back through ALL_LENGTH_UNITS. LENGTH_UNITS is the shorter list used for
 * name lookup. Formatting for every unit is delegated to the plugin singleton's length format.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class LengthUnitType extends UnitType
{
    static final long serialVersionUID = -2147082964456464249L;

    // Decimal measurements.
    public static final LengthUnitType METER =
        new LengthUnitType(
            "UnitType.METER",
            " m",
            1000d, // 1000 mm = 1 m
            true,
            false,
            true);

    public static final LengthUnitType MILLIMETER =
        new LengthUnitType(
            "UnitType.MILLIMETER",
            " mm",
            1d,// 1 mm
            true,
            false,
            true);
    
    /**
     * UnitFormat checks for this constant by identity. An internal value of 1000 or more in
     * magnitude is shown in METER. A smaller value is shown in MILLIMETER with three fewer
     * decimals, so 2 decimals become 0 and 4 become 1.
     */
    public static final LengthUnitType METER_OR_MILLIMETER =
        new LengthUnitType(
            "UnitType.METER_OR_MILLIMETER",
            " m",
            1000d, // 1000 mm = 1 m
            true,
            false,
            true);

    // Imperial measurements.
    public static final LengthUnitType FEET_AND_FRACTIONAL_INCHES =
        new LengthUnitType(
            "UnitType.FEET_AND_FRACTIONAL_INCHES",
            "\"",
            304.8d, // 1 ft = 304.8 mm
            false,
            false,
            false);

    /**
     * Because isDecimal is false, UnitFormat writes a whole number plus a reduced fraction. For
     * example, 1.5 inches with a denominator of 16 rounds to 8/16, which reduces to 1 1/2.
     */
    public static final LengthUnitType FRACTIONAL_INCHES =
        new LengthUnitType(
            "UnitType.FRACTIONAL_INCHES",
            "\"",
            25.4d, // 1" = 25.4 mm
            false,
            false,
            false);

    public static final LengthUnitType DECIMAL_FEET =
        new LengthUnitType(
            "UnitType.DECIMAL_FEET",
            "'",
            304.8d, // 1 ft = 304.8 mm
            true,
            false,
            false);

    public static final LengthUnitType DECIMAL_INCHES =
        new LengthUnitType(
            "UnitType.DECIMAL_INCHES",
            "\"",
            25.4d, // 1" = 25.4 mm
            true,
            false,
            false);
    
    public static final LengthUnitType CENTIMETER =
        new LengthUnitType(
            "UnitType.CENTIMETER",
            " cm",
            10d, // 1 cm = 10 mm
            true,
            false,
            false);

    /**
     * With isInteger true, UnitFormat forces zero decimals, so 1.6 ft is shown as 2.
     */
    public static final LengthUnitType INTEGER_FEET =
        new LengthUnitType(
            "UnitType.INTEGER_FEET",
            "'",
            304.8d, // 1 ft = 304.8 mm
            true,
            true,
            false);

    
    public static final LengthUnitType KILOMETER =
        new LengthUnitType(
            "UnitType.KILOMETER",
            " km",
            1000000d, // 1 km = 1000000 mm
            true,
            false,
            true);

    public static final LengthUnitType MILE =
        new LengthUnitType(
            "UnitType.MILE",
            " mi",
            1609344d, // 1 mile = 1760 yd = 1609344 mm
            true,
            false,
            false);

    public static final LengthUnitType DECIMAL_YARDS =
        new LengthUnitType(
            "UnitType.DECIMAL_YARDS",
            " yd",
            914.4d, // 1 yd = 3 ft = 914.4 mm
            true,
            false,
            false);


    public static final LengthUnitType[] LENGTH_UNITS = {
        METER,
        MILLIMETER,
        METER_OR_MILLIMETER,        
        FEET_AND_FRACTIONAL_INCHES,
        FRACTIONAL_INCHES,
        DECIMAL_YARDS,
        DECIMAL_FEET,
        DECIMAL_INCHES
    };

    /**
     * @return the main length unit types
     */
    public static LengthUnitType[] getLengthUnits()
    {
        return LENGTH_UNITS;
    }

    /**
     * The order must match declaration order exactly, because readResolve indexes this array by
     * the creation counter. A misplaced entry would make deserialized units resolve to the wrong
     * constant.
     */
    public static final LengthUnitType[] ALL_LENGTH_UNITS = {
        METER,
        MILLIMETER,
        METER_OR_MILLIMETER,        
        FEET_AND_FRACTIONAL_INCHES,
        FRACTIONAL_INCHES,
        DECIMAL_FEET,
        DECIMAL_INCHES,
        CENTIMETER,
        INTEGER_FEET,
        KILOMETER,
        MILE,
        DECIMAL_YARDS
    };
    
    
    
    /**
     * @return all length unit types
     */
    public static LengthUnitType[] getAllLengthUnits()
    {
        return ALL_LENGTH_UNITS;
    }
    
    /**
     * Returns a length unit by its reference name. Returns null if no unit type is found.
     * 
     * @param referenceName The reference name of the unit.
     */
    public static LengthUnitType getUnitByReferenceName(String referenceName)
    {
        // Only LENGTH_UNITS is searched, so CENTIMETER, INTEGER_FEET, KILOMETER and MILE give
        // null. A null name throws NullPointerException because equals is called on it.
        for (int i = 0; i < LENGTH_UNITS.length; i++) {
            if (referenceName.equals(LENGTH_UNITS[i].getReferenceName())) {
                return LENGTH_UNITS[i];
            }
        }
        return null;
    }

    private int index = 0;
    /**
     * Static initializers run in textual order, so the twelve constants above already hold indexes
     * 0 to 11 before this initializer runs.
     */
    private static int nextOrdinal = 0;

    protected LengthUnitType(
        String referenceName,
        String unit,
        double factor,
        boolean isDecimal,
        boolean isInteger,
        boolean showUnitLabel)
    {
        super(referenceName, unit, factor, isDecimal, isInteger, showUnitLabel);
        index = nextOrdinal++;
    }

    private Object readResolve()
    {
        // Returns the shared constant, so identity checks such as those in UnitFormat still match
        // after deserialization. An index outside the array falls back to METER.
        return (index < ALL_LENGTH_UNITS.length) ? ALL_LENGTH_UNITS[index] : LengthUnitType.METER;
    }

    /*
     * (non-Javadoc)
     * @see com.renlerex.saf.plugins.unitsettingplugin.UnitType#getFormat()
     */
    @Override
    public UnitFormat getFormat()
    {
        // The format is looked up on each call, so changes to the plugin's length format reach
        // every length unit.
        return UnitSettingPlugin.getInstance().getLengthFormat();
    }
}
