/*
 * Formats and parses area values in a chosen AreaUnitType, passing the text work to
 * ValueWithUnitCompiler and the inherited appendNumberWithUnit. A decimal or fraction setting left
 * null by a constructor is read on every call from the area format held by UnitSettingPlugin, so a
 * format built with only a unit follows the application-wide precision. Parsing retries with the
 * unit appended, so a bare number is read in this format's unit.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.FieldPosition;

@ExtensionInterface
public class AreaFormat extends UnitFormat<AreaUnitType>
{

    private static final long serialVersionUID = 1881169961032589501L;
    /**
     * Set by the constructors; setUnitType never replaces it with null.
     */
    private AreaUnitType unitType;

    public AreaFormat(AreaUnitType unitType, boolean showUnit)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
    }

    /**
     * Package-private, so only code in this package can fix both the decimal and the fraction
     * setting together.
     */
    AreaFormat(AreaUnitType unitType, boolean showUnit, DecimalType decimalType,
        FractionType fractionType)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
        this.decimalType = decimalType;
        this.fractionType = fractionType;
    }

    public AreaFormat(AreaUnitType unitType, boolean showUnit, DecimalType decimalType)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
        this.decimalType = decimalType;
    }

    public AreaFormat(AreaUnitType unitType, boolean showUnit, FractionType fractionType)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
        this.fractionType = fractionType;
    }

    @Override
    public DecimalType getDecimalType()
    {
        // Null means the global setting is followed; the lookup happens on each call, so later
        // changes to the plug-in's area format show up here.
        if (decimalType == null) {
            return UnitSettingPlugin.getInstance().getAreaFormat().getDecimalType();
        }
        return decimalType;
    }

    @Override
    public FractionType getFractionType()
    {
        if (fractionType == null) {
            return UnitSettingPlugin.getInstance().getAreaFormat().getFractionType();
        }
        return fractionType;
    }

    /**
     * Set the unittype of the area format. A null unit type is ignored.
     * 
     * @param unitType
     */
    public void setUnitType(AreaUnitType unitType)
    {
        if (unitType != null) {
            this.unitType = unitType;
        }
    }

    @Override
    public AreaUnitType getUnitType()
    {
        return unitType;
    }

    @Override
    public Double parse(String s) throws Exception
    {
        double ret = 0.0;
        try {
            ret = ValueWithUnitCompiler.parseArea(s);
        } catch (Exception e) {
            // Text that fails on the first try, such as "12", is retried as "12 m2" when the unit
            // is square meters; a second failure propagates to the caller.
            ret = ValueWithUnitCompiler.parseArea(s + unitType.getUnit());
        }
        return new Double(ret);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer stringbuffer, FieldPosition fieldPosition)
    {
        // Objects that are not Double produce no text.
        if (obj instanceof Double) {
            double value = ((Double)obj).doubleValue();
            appendNumberWithUnit(value, unitType, stringbuffer);
        }
        return stringbuffer;
    }

    public double getFormatValue(double d)
    {
        // Converts using the unit stored in this format, through the inherited two-argument
        // getFormatValue.
        return getFormatValue(d, this.unitType);
    }
}
