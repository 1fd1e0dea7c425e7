package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.FieldPosition;

/**
 * Format for volume-units
 */
@ExtensionInterface
public class VolumeFormat extends UnitFormat<VolumeUnitType>
{
    /**
     * For Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * Replaced through setUnitType, which ignores null.
     */
    private VolumeUnitType unitType;

    /**
     * Constructor for the VolumeFormat object
     * @param unitType type of unit
     * @param showUnit flag defining whether or not the unit type should be shown
     */
    public VolumeFormat(VolumeUnitType unitType, boolean showUnit)
    {
        // This constructor and the next two leave decimalType, fractionType or both null. The
        // getters then fall back to the plugin's shared volume format.
        this.unitType = unitType;
        this.showUnit = showUnit;
    }

    /**
     * Constructor for the VolumeFormat object
     * @param unitType type of unit
     * @param showUnit flag defining whether or not the unit type should be shown
     * @param decimals decimals allowed
     * @param fractions fractions allowed
     */
    VolumeFormat(VolumeUnitType unitType, boolean showUnit, DecimalType decimals,
        FractionType fractions)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;
        this.decimalType = decimals;
        this.fractionType = fractions;
    }


    /**
     * Constructor for the VolumeFormat object
     * @param unitType type of unit
     * @param showUnit flag defining whether or not the unit type should be shown
     * @param decimals decimals allowed
     */
    public VolumeFormat(VolumeUnitType unitType, boolean showUnit, DecimalType decimals)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;

        this.decimalType = decimals;
    }


    /**
     * Constructor for the VolumeFormat object
     * @param unitType type of unit
     * @param showUnit flag defining whether or not the unit type should be shown
     * @param fractions fractions allowed
     */
    public VolumeFormat(VolumeUnitType unitType, boolean showUnit, FractionType fractions)
    {
        this.unitType = unitType;
        this.showUnit = showUnit;

        this.fractionType = fractions;
    }


    /**
     * @return DecimalType
     */
    @Override
    public DecimalType getDecimalType()
    {
        // Null defers to the plugin's shared instance. That instance is built with both types set,
        // so the lookup ends there.
        if(decimalType == null) {
            return UnitSettingPlugin.getInstance().getVolumeFormat().getDecimalType();
        } else {
            return decimalType;
        }
    }


    /**
     * @return FractionType
     */
    @Override
    public FractionType getFractionType()
    {
        if(fractionType == null) {
            return UnitSettingPlugin.getInstance().getVolumeFormat().getFractionType();
        } else {
            return fractionType;
        }
    }


    /**
     * @param unitType The type to set.
     */
    public void setUnitType(VolumeUnitType unitType)
    {
        // Null keeps the previous unit.
        if(unitType != null) {
            this.unitType = unitType;
        }
    }


    /**
     * @return VolumeUnitType
     */
    @Override
    public VolumeUnitType getUnitType()
    {
        return unitType;
    }


    /**
     * Parse source to Double
     * @param source Source to parse
     * @return Double
     */
    @Override
    public Double parse(String source) throws Exception
    {
        // The text is tried as written first. If that throws, the current unit is appended with no
        // space, so a bare number is read in the current unit. A second failure reaches the
        // caller.
        double ret = 0;
        try {
            ret = ValueWithUnitCompiler.parseVolume(source);
        } catch(Exception x) {
            ret = ValueWithUnitCompiler.parseVolume(source + unitType.getUnit());
        }

        return new Double(ret);
    }


    /**
     * @param value Object
     * @param toAppendTo StringBuffer
     * @param pos FieldPosition
     * @return Returns formatted Object
     */
    @Override
    public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos)
    {
        // Only Double values are written. Other types, including Float and Integer, append
        // nothing.
        if(value instanceof Double) {
            appendNumberWithUnit(((Double)value).doubleValue(), this.unitType, toAppendTo);
        }

        return toAppendTo;
    }


    public double getFormatValue(double value)
    {
        // Uses whatever unit type is current at the time of the call.
        return getFormatValue(value, unitType);
    }
}
