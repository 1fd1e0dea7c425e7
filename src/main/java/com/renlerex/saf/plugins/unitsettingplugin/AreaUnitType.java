package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Different units used for area quantities
 */

@ExtensionInterface
public class AreaUnitType extends UnitType
{
    /**
     * Factors convert to square meters; for example, SQUARE_FEET is 0.3048 squared, which is
     * 0.09290304. The imperial units are created with showUnitText false.
     */
    static final long serialVersionUID = -6691906122446951653L;

    /**
     * Area unit in square millimeters
     */
    public static final AreaUnitType SQUARE_MILLIMETER = new AreaUnitType("UnitType.SQUARE_MILLIMETER",
        " mm2", 1.0E-06, true);

    /**
     * Area unit in square centimeters
     */
    public static final AreaUnitType SQUARE_CENTIMETER = new AreaUnitType("UnitType.SQUARE_CENTIMETER",
        " cm2", 0.0001, true);

    /**
     * Area unit in square meters
     */
    public static final AreaUnitType SQUARE_METER = new AreaUnitType("UnitType.SQUARE_METER", " m2", 1, true);

    /**
     * Area unit square feet
     */
    public static final AreaUnitType SQUARE_FEET = new AreaUnitType("UnitType.SQUARE_FEET", " sq ft",
        0.09290304, false);

    /**
     * Area unit square inches
     */
    public static final AreaUnitType SQUARE_INCHES = new AreaUnitType("UnitType.SQUARE_INCHES",
        " sq in", 0.00064516, false);

    /**
     * Area unit square yards
     */
    public static final AreaUnitType SQUARE_YARD = new AreaUnitType("UnitType.SQUARE_YARD", " sq yd",
        0.83612736, false);

    /**
     * AREA_UNITS omits square millimeters and centimeters and lists the units in a different order
     * from ALL_AREA_UNITS.
     */
    public static final AreaUnitType AREA_UNITS[] = {SQUARE_METER, SQUARE_YARD, SQUARE_FEET,
        SQUARE_INCHES};

    /**
     * Contains all area units which is currently defined.
     */
    public static final AreaUnitType ALL_AREA_UNITS[] = {SQUARE_MILLIMETER, SQUARE_CENTIMETER,
        SQUARE_METER, SQUARE_FEET, SQUARE_INCHES, SQUARE_YARD};

    /**
     * index is the creation order of the constants, and readResolve uses it to pick from
     * ALL_AREA_UNITS. ALL_AREA_UNITS must therefore list the units in the order they are declared.
     */
    private int index = 0;
    private static int instanceCount = 0;

    public static AreaUnitType[] getAreaUnits()
    {
        return AREA_UNITS;
    }

    public static AreaUnitType[] getAllAreaUnits()
    {
        return ALL_AREA_UNITS;
    }

    /**
     * Constructor for enum values
     * 
     * @param referenceName
     *            generic reference name for the unit
     * @param unit
     *            Unit symbol
     * @param factor
     *            Conversion factor to SI unit
     */
    protected AreaUnitType(String referenceName, String unit, double factor, boolean showUnitText)
    {
        super(referenceName, unit, factor, showUnitText);
        index = instanceCount++;
    }

    public static AreaUnitType getUnitByReferenceName(String referenceName)
    {
        // Only AREA_UNITS is searched, so square millimeters, square centimeters and unknown names
        // return null. referenceName must not be null.
        for (int i = 0; i < AREA_UNITS.length; i++) {
            if (referenceName.equals(AREA_UNITS[i].getReferenceName())) {
                return AREA_UNITS[i];
            }
        }
        return null;
    }

    private Object readResolve()
    {
        // Deserialized units resolve to the shared constants, so == comparisons keep working. An
        // out-of-range index falls back to square meters.
        return index < ALL_AREA_UNITS.length ? ALL_AREA_UNITS[index] : SQUARE_METER;
    }

    @Override
    public UnitFormat getFormat()
    {
        return UnitSettingPlugin.getInstance().getAreaFormat();
    }

}
