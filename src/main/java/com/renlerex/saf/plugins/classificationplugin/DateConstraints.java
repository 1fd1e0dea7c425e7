package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * A rule value that limits a date: "&lt;date", "&gt;=date", "=date", "date1..date2" (both ends
 * included) or a plain date for the same day. Dates are read in the date format of the unit
 * settings and compared by day.
 */
@ExtensionInterface
public final class DateConstraints implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String[] OPERATORS = { "<=", ">=", "!=", "<", ">", "=" };

    private final String operator;

    private final long low;

    private final long high;

    private final String text;

    private DateConstraints(String text, String operator, long low, long high)
    {
        this.text = text;
        this.operator = operator;
        this.low = low;
        this.high = high;
    }

    /**
     * Reads a constraint.
     *
     * @param text the text of the constraint
     * @return the constraint, or null if the text is no constraint
     */
    public static DateConstraints parse(String text)
    {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        try {
            int range = t.indexOf("..");
            if (range > 0) {
                return new DateConstraints(t, "..", day(t.substring(0, range)), day(t.substring(range + 2)));
            }
            for (String operator : OPERATORS) {
                if (t.startsWith(operator)) {
                    long value = day(t.substring(operator.length()));
                    return new DateConstraints(t, operator, value, value);
                }
            }
            long value = day(t);
            return new DateConstraints(t, "=", value, value);
        }
        catch (ParseException e) {
            return null;
        }
    }

    private static long day(String text) throws ParseException
    {
        DateFormat format = UnitSettingPlugin.getInstance().getDateOnlyFormat();
        return day(format.parse(text.trim()));
    }

    /**
     * Returns the day of a date as a number that grows with the date.
     */
    private static long day(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 400L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return true if the date meets the constraint
     */
    public boolean accept(Date date)
    {
        long value = day(date);
        switch (operator) {
            case "<=":
                return value <= high;
            case ">=":
                return value >= low;
            case "!=":
                return value != low;
            case "<":
                return value < high;
            case ">":
                return value > low;
            case "..":
                return value >= low && value <= high;
            default:
                return value == low;
        }
    }

    /**
     * Tells whether a component's date meets a rule value.
     *
     * @param object the component's value, a date or its text
     * @param value the rule value: a constraint, its text or a date
     * @param quantityType the quantity type of the property
     */
    public static boolean matches(Object object, Object value, Class<?> quantityType)
    {
        DateConstraints constraint = value instanceof DateConstraints ? (DateConstraints) value
            : value instanceof Date ? new DateConstraints(value.toString(), "=", day((Date) value), day((Date) value))
            : parse(value.toString());
        if (constraint == null || object == null) {
            return false;
        }
        if (object instanceof Date) {
            return constraint.accept((Date) object);
        }
        try {
            return constraint.accept(UnitSettingPlugin.getInstance().getDateOnlyFormat().parse(object.toString().trim()));
        }
        catch (ParseException e) {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return text;
    }
}
