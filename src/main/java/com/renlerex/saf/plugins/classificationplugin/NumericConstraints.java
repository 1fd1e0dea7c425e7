package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.text.Format;
import java.text.ParseException;

/**
 * A rule value that limits a number: "&lt;10", "&gt;=2.5", "=3", "1..5" (both ends included) or a
 * plain number for equality. Numbers are read in the unit format of the property's quantity.
 */
@ExtensionInterface
public final class NumericConstraints implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String[] OPERATORS = { "<=", ">=", "!=", "<", ">", "=" };

    private final String operator;

    private final double low;

    private final double high;

    private final String text;

    private NumericConstraints(String text, String operator, double low, double high)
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
     * @param quantityType the quantity type of the property, which picks the unit format
     * @return the constraint, or null if the text is no constraint
     */
    public static NumericConstraints parse(String text, Class<?> quantityType)
    {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        try {
            int range = t.indexOf("..");
            if (range > 0) {
                return new NumericConstraints(t, "..", number(t.substring(0, range), quantityType),
                    number(t.substring(range + 2), quantityType));
            }
            for (String operator : OPERATORS) {
                if (t.startsWith(operator)) {
                    double value = number(t.substring(operator.length()), quantityType);
                    return new NumericConstraints(t, operator, value, value);
                }
            }
            double value = number(t, quantityType);
            return new NumericConstraints(t, "=", value, value);
        }
        catch (ParseException | NumberFormatException e) {
            return null;
        }
    }

    private static double number(String text, Class<?> quantityType) throws ParseException
    {
        String t = text.trim();
        Format format = quantityType != null ? UnitSettingUtils.getFormatByType(quantityType) : null;
        if (format != null) {
            Object value = format.parseObject(t);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        }
        return Double.parseDouble(t);
    }

    /**
     * @return true if the number meets the constraint
     */
    public boolean accept(double value)
    {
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
     * Tells whether a component's value meets a rule value.
     *
     * @param object the component's value, a number or its text
     * @param value the rule value: a constraint, its text or a number
     * @param quantityType the quantity type of the property
     */
    public static boolean matches(Object object, Object value, Class<?> quantityType)
    {
        NumericConstraints constraint = value instanceof NumericConstraints ? (NumericConstraints) value
            : value instanceof Number ? new NumericConstraints(value.toString(), "=", ((Number) value).doubleValue(),
                ((Number) value).doubleValue())
            : parse(value.toString(), quantityType);
        if (constraint == null || object == null) {
            return false;
        }
        if (object instanceof Number) {
            return constraint.accept(((Number) object).doubleValue());
        }
        try {
            return constraint.accept(number(object.toString(), quantityType));
        }
        catch (ParseException | NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return text;
    }
}
