/*
 * Formats and parses angles that are held in radians and shown in degrees; with two decimals, π
 * becomes "180.00 °". There are two paths. The numeric format overloads and parse(String,
 * ParsePosition) use a private DecimalFormat with a degree suffix and convert through
 * getExternalValue and getInternalValue. parse(String) and format(Object) use
 * ValueWithUnitCompiler and the inherited appendNumberWithUnit. The unit starts as degrees, and no
 * fraction type is offered.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

@ExtensionInterface
public class AngleFormat extends UnitFormat<AngleUnitType>
{

    private static final long serialVersionUID = -5515891708014252347L;
    public static final String DEGREE_CHARACTER = "\u00B0";
    /**
     * Shared by both numeric format overloads and the ParsePosition parse, so setDecimals changes
     * all three at once.
     */
    private final DecimalFormat format;
    AngleUnitType unitType;

    public AngleFormat(DecimalType decimalType)
    {
        unitType = AngleUnitType.DEGREES;

        format = new DecimalFormat();
        // Both suffixes are set so that negative angles also carry the unit; with grouping off,
        // 1234 degrees prints with no separator.
        format.setPositiveSuffix(" " + DEGREE_CHARACTER);
        format.setNegativeSuffix(" " + DEGREE_CHARACTER);
        format.setGroupingUsed(false);
        setDecimals(decimalType);
        this.showUnit = true;
    }

    public void setDecimals(DecimalType decimalType)
    {
        format.setMaximumFractionDigits(decimalType.getDecimals());
        format.setMinimumFractionDigits(decimalType.getDecimals());
        // The separator is shown only when there are fraction digits, so zero decimals prints "90
        // °" rather than "90. °".
        format.setDecimalSeparatorAlwaysShown(decimalType.getDecimals() > 0);
        this.showUnit = true;
        this.decimalType = decimalType;
    }

    public StringBuffer format(long l, StringBuffer stringbuffer, FieldPosition fieldposition)
    {
        // The long is treated as radians, like the double overload, and shown in degrees.
        double value = getExternalValue(l);
        return format.format(value, stringbuffer, fieldposition);
    }

    public Number parse(String s, ParsePosition parseposition)
    {
        double d = 0.0;
        // Blank input skips parsing and yields 0 radians.
        s = s.trim();
        if (s.length() > 0) {
            try {
                // DecimalFormat returns null when the text lacks the exact " °" suffix, so
                // doubleValue throws and control falls into the retry below.
                d = format.parse(s, parseposition).doubleValue();
            } catch (Exception exception) {
                // Drops a degree sign written without a space and then appends " °", so "90",
                // "90°" and "90 °" all read as 90 degrees; if the retry also fails, d stays 0.
                if (s.endsWith(DEGREE_CHARACTER)) {
                    s = s.substring(0, s.length() - 1).trim();
                }
                Number n = format.parse(s + " " + DEGREE_CHARACTER, parseposition);
                if (n != null) {
                    d = n.doubleValue();
                }
            }
        }
        // The parsed degrees are returned as radians, so "180 °" gives π.
        double value = getInternalValue(d);
        return new Double(value);
    }

    public StringBuffer format(double d, StringBuffer stringbuffer, FieldPosition fieldposition)
    {
        double value = getExternalValue(d);
        return format.format(value, stringbuffer, fieldposition);
    }

    public static double getInternalValue(double externalValue)
    {
        return Math.toRadians(externalValue);
    }

    public static double getExternalValue(double internalValue)
    {
        return Math.toDegrees(internalValue);
    }

    @Override
    public DecimalType getDecimalType()
    {
        // When no decimal type is stored, this falls back to zero decimals and keeps that value
        // for later calls.
        if (decimalType == null) {
            decimalType = DecimalType.DECIMAL_0;
        }
        return decimalType;
    }

    @Override
    public FractionType getFractionType()
    {
        // Fractional inches not supported for angles.
        return null;
    }

    @Override
    public AngleUnitType getUnitType()
    {
        return unitType;
    }

    @Override
    public Double parse(String s) throws Exception
    {
        // Reads the text as written first; if that throws, the unit symbol is appended and the
        // text is read again, so a bare number is read in this format's unit. A second failure
        // propagates to the caller.
        double ret = 0.0;
        try {
            ret = ValueWithUnitCompiler.parseAngle(s);
        } catch (Exception e) {
            ret = ValueWithUnitCompiler.parseAngle(s + unitType.getUnit());
        }
        return new Double(ret);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer stringbuffer, FieldPosition fieldPosition)
    {
        // Objects that are not Double add nothing to the buffer.
        if (obj instanceof Double) {
            appendNumberWithUnit(((Double)obj).doubleValue(), unitType, stringbuffer);
        }
        return stringbuffer;
    }
}
