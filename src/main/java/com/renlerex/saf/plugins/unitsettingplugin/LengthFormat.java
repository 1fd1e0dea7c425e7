package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.FieldPosition;

@ExtensionInterface
public class LengthFormat extends UnitFormat<LengthUnitType>
{

    private static final long serialVersionUID = 4781309767170085491L;
    private LengthUnitType unitType;

    /**
     * Constructor for creating a length format
     * 
     * Note: For non-default decimal count - use another constructor instead.
     * 
     * @param unitType
     *            Unit used for formating
     */
    public LengthFormat(LengthUnitType unitType, boolean showUnit)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
    }

    /**
     * This constructor sets both types. The public constructors leave one or both null, and
     * getDecimalType and getFractionType then take them from the plugin's current length format.
     */
    LengthFormat(LengthUnitType unitType, boolean showUnit, DecimalType decimalType,
        FractionType fracType)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
        this.decimalType = decimalType;
        this.fractionType = fracType;
    }

    public LengthFormat(LengthUnitType unitType, boolean showUnit, DecimalType decimalType)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
        this.decimalType = decimalType;
    }

    public LengthFormat(LengthUnitType unitType, boolean showUnit, FractionType fracType)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
        this.fractionType = fracType;
    }

    @Override
    public DecimalType getDecimalType()
    {
        // A null type means the global setting is followed, so changing the plugin's length format
        // also changes this format's decimals.
        if (decimalType == null) {
            return UnitSettingPlugin.getInstance().getLengthFormat().getDecimalType();
        }
        return decimalType;
    }

    @Override
    public FractionType getFractionType()
    {
        if (fractionType == null) {
            return UnitSettingPlugin.getInstance().getLengthFormat().getFractionType();
        }
        return fractionType;
    }

    /**
     * Set the unittype of the length format. A null unit type is ignored.
     * 
     * @param unitType
     */
    public void setUnitType(LengthUnitType unitType)
    {
        if (unitType != null) {
            this.unitType = unitType;
        }
    }

    @Override
    public LengthUnitType getUnitType()
    {
        return unitType;
    }

    @Override
    public Double parse(String s) throws Exception
    {
        double ret = 0.0;
        try {
            // first try to parse the string without adding a unit and if it cannot be parsed then
            // add
            // a unit at the end and try again..
            ret = ValueWithUnitCompiler.parseLength(s);
        } catch (Exception e) {
            // Retried with this format's unit symbol appended, so a bare number is read in the
            // current unit.
            ret = ValueWithUnitCompiler.parseLength(s + unitType.getUnit());
        }
        return new Double(ret);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer stringbuffer, FieldPosition fieldPosition)
    {
        if (obj instanceof Double) {
            double value = ((Double)obj).doubleValue();
            // Feet-and-inches is written as two parts, whole feet and then fractional inches,
            // joined by "-". Every other unit is a single number with its unit. Objects that are
            // not Doubles append nothing.
            if (unitType == LengthUnitType.FEET_AND_FRACTIONAL_INCHES) {
                appendUnitPlusUnit(value, LengthUnitType.INTEGER_FEET,
                    LengthUnitType.FRACTIONAL_INCHES, "-", stringbuffer);
            } else {
                appendNumberWithUnit(value, unitType, stringbuffer);
            }
        }
        return stringbuffer;
    }

    public double getFormatValue(double d)
    {
        return getFormatValue(d, this.unitType);
    }
}
