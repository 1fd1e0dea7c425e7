package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Reads values that the unit formats write: a number followed by a unit symbol, e.g.
 * "2.5 m", "1 200 mm", "3/4\"", "5'-6 1/2\"" or "12 m2". The number is read in the default
 * locale, a fraction may follow a whole number. The result is in the internal unit (mm, m2, m3,
 * radians). A text without a known unit symbol throws, so callers can retry with the unit of
 * their own format appended.
 */
@ExtensionInterface
public final class ValueWithUnitCompiler
{
    private ValueWithUnitCompiler()
    {
    }

    public static double parseLength(String text) throws Exception
    {
        String s = text.trim();
        // feet and inches, as written by FEET_AND_FRACTIONAL_INCHES: 5'-6 1/2"
        int feet = s.indexOf('\'');
        if (feet > 0 && feet < s.length() - 1)
        {
            String rest = s.substring(feet + 1).trim();
            if (rest.startsWith("-"))
            {
                rest = rest.substring(1).trim();
            }
            double whole = parse(s.substring(0, feet + 1), LengthUnitType.getAllLengthUnits());
            boolean negative = whole < 0 || s.startsWith("-");
            double inches = parse(rest, new UnitType[] {LengthUnitType.FRACTIONAL_INCHES});
            return negative ? whole - inches : whole + inches;
        }
        return parse(s, LengthUnitType.getAllLengthUnits());
    }

    public static double parseArea(String text) throws Exception
    {
        return parse(text.trim(), AreaUnitType.getAllAreaUnits());
    }

    public static double parseVolume(String text) throws Exception
    {
        return parse(text.trim(), VolumeUnitType.getAllVolumeUnits());
    }

    public static double parseAngle(String text) throws Exception
    {
        return parse(text.trim(), new UnitType[] {AngleUnitType.DEGREES});
    }

    /**
     * Picks the unit with the longest symbol that ends the text and reads the number before it.
     */
    private static double parse(String text, UnitType[] units) throws Exception
    {
        UnitType unit = null;
        for (UnitType candidate : units)
        {
            if (candidate == LengthUnitType.FEET_AND_FRACTIONAL_INCHES)
            {
                // A composite unit labelled with the inch sign but scaled as feet; its texts are
                // read in parts (see parseLength).
                continue;
            }
            String symbol = candidate.getUnit().trim();
            if (!symbol.isEmpty() && text.endsWith(symbol)
                && (unit == null || symbol.length() > unit.getUnit().trim().length()))
            {
                unit = candidate;
            }
        }
        if (unit == null)
        {
            throw new Exception("No unit in \"" + text + "\"");
        }
        String number = text.substring(0, text.length() - unit.getUnit().trim().length()).trim();
        return unit.getInternalValue(parseNumber(number));
    }

    /**
     * Reads "12.5", "3/4" or "2 3/4" (and a leading minus sign); the whole text must be used.
     */
    static double parseNumber(String text) throws Exception
    {
        String s = text.trim();
        boolean negative = s.startsWith("-");
        if (negative)
        {
            s = s.substring(1).trim();
        }
        double value;
        int slash = s.indexOf('/');
        if (slash > 0)
        {
            int space = s.lastIndexOf(' ', slash);
            double whole = space > 0 ? readDecimal(s.substring(0, space)) : 0.0;
            double numerator = readDecimal(s.substring(space + 1, slash));
            double denominator = readDecimal(s.substring(slash + 1));
            if (denominator == 0.0)
            {
                throw new Exception("Zero denominator in \"" + text + "\"");
            }
            value = whole + numerator / denominator;
        }
        else
        {
            value = readDecimal(s);
        }
        return negative ? -value : value;
    }

    private static double readDecimal(String text) throws Exception
    {
        // Grouping separators (e.g. the no-break space of some locales) are dropped first.
        String s = text.trim().replace("\u00a0", "").replace("\u202f", "");
        NumberFormat format = NumberFormat.getInstance();
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(s, position);
        if (number == null || position.getIndex() != s.length())
        {
            throw new Exception("Not a number: \"" + text + "\"");
        }
        return number.doubleValue();
    }
}
