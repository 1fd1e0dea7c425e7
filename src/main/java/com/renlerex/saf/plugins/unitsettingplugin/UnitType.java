package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Base-class and interface definition for other unit-types.
 * <p>
 * Default-coefficient is 1. the coefficient is used for conversion from internal-value to
 * external-value and the other way around.
 * <p>
 * UnitType defines basic methods for getting the actual unit and name, converting internal-values to
 * external-values and the other way around and returns a UnitFormat for formatting and parsing.
 */
@ExtensionInterface
public abstract class UnitType implements Serializable
{
    // Serial version UID
    static final long serialVersionUID = -7574346054825763987L;

    protected static final double FT_TO_MM = 304.8;
    protected static final double IN_TO_MM = 25.4;

    protected static final double GALLON_TO_M = 0.0037854;
    protected static final double FT_TO_M = 0.3048;
    protected static final double IN_TO_M = 0.0254;
    protected static final double YD_TO_M = 0.9144;

    private boolean isDecimal = true;
    private boolean isInteger = false;
    private String referenceName = null;
    private String name = null;
    private String unit = null;
    /**
     * internal = external * coefficient. With a coefficient of 0.3048, an external 2 becomes
     * 0.6096, and 0.6096 converts back to 2.
     */
    private double coefficient = 1.0;

    private final boolean isSIUnit;

    /**
     * Units made through this constructor are decimal and not integer.
     */
    protected UnitType(final String referenceName, final String unit, final double coefficient,
        final boolean isSIUnit)
    {
        this(referenceName, unit, coefficient, true, false, isSIUnit);
    }


    protected UnitType(final String referenceName, final String unit, final double coefficient,
        final boolean isDecimal, final boolean isInteger, final boolean isSIUnit)
    {
        this.referenceName = referenceName;
        this.unit = unit;
        this.coefficient = coefficient;
        this.isDecimal = isDecimal;
        this.isInteger = isInteger;
        this.isSIUnit = isSIUnit;
    }


    public final double getCoefficient()
    {
        return this.coefficient;
    }


    /**
     * Converts an internal-value to an external-value
     */
    public final double getExternalValue(final double internalValue)
    {
        // A coefficient of 0 makes this return Infinity or NaN.
        return internalValue / this.coefficient;
    }


    /**
     * Converts an external-value to an internal-value
     */
    public final double getInternalValue(final double externalValue)
    {
        return externalValue * this.coefficient;
    }


    /**
     * Returns true if the UnitType is a SI unit
     */
    public boolean isSIUnit()
    {
        return this.isSIUnit;
    }


    /**
     * Rounds a double-value to the precision used in UnitFormat
     */
    public double getRoundedInternalValue(final double internalValue)
    {
        double roundedInternal = internalValue;

        // Infinity and NaN skip the format and are returned unchanged.
        if(!(internalValue == Double.POSITIVE_INFINITY || internalValue == Double.NEGATIVE_INFINITY || Double
            .isNaN(internalValue))) {

            // Decimal units round through the format. Other units round-trip through the formatted
            // text, so the result is the value the format would show and read back. If that parse
            // throws, the trace is printed and the unrounded value is returned.
            if(this.isDecimal) {
                roundedInternal = getFormat().getRoundedInternalValue(internalValue, this);
            } else {
                UnitFormat<?> format = getFormat();
                String rounded = format.format(internalValue);
                try {
                    roundedInternal = format.parse(rounded);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return roundedInternal;
    }


    /**
     * @return UnitFormat The format to use for parsing/formatting
     */
    public abstract UnitFormat<?> getFormat();


    /**
     * @return boolean True if decimal
     */
    public final boolean isDecimal()
    {
        return this.isDecimal;
    }


    /**
     * @return boolean True if integer
     */
    public final boolean isInteger()
    {
        return this.isInteger;
    }


    /**
     * The actual unit used when formatting.
     * @return String
     */
    public String getUnit()
    {
        return this.unit;
    }


    /**
     * The name of the unit as displayed in gui or when getting all units from unitsetting plugin
     * by referenceName.
     */
    public String getName()
    {
        // Resolved from the plugin's resources on the first call and then cached. A missing key
        // makes ResourceBundle.getString throw MissingResourceException.
        if(this.name == null) {
            this.name = UnitSettingPlugin.getInstance().getResources().getString(this.referenceName);
        }

        return this.name;
    }


    /**
     * The name in the resource-bundle
     * @return String referenceName
     */
    public String getReferenceName()
    {
        return this.referenceName;
    }


    /**
     * Returns name
     */
    @Override
    public String toString()
    {
        return getName();
    }
}
