package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Different units used for angle quantities
 */
@ExtensionInterface
public class AngleUnitType extends UnitType
{
    /**
     * DEGREES uses the radian size of one degree, about 0.0174533, as its factor, matching the
     * radians that AngleFormat keeps internally.
     */
    private static final long serialVersionUID = 5851940475913368893L;

    /**
     * Angle unit in degrees
     */
    public static final AngleUnitType DEGREES = new AngleUnitType("UnitType.DEGREES",
        " " + AngleFormat.DEGREE_CHARACTER, AngleFormat.getInternalValue(1), true);

    /**
     * Constructor for enum values
     * 
     * @param unit
     *            Unit symbol
     * @param factor
     *            Conversion factor to SI unit
     */
    protected AngleUnitType(String referenceName, String unit, double factor, boolean showUnitText)
    {
        super(referenceName, unit, factor, showUnitText);
    }

    @Override
    public UnitFormat getFormat()
    {
        // This is the plugin's shared angle format, so changes made there apply to every angle.
        return UnitSettingPlugin.getInstance().getAngleFormat();
    }
}
