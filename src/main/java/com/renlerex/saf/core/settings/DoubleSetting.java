/*
 * A double setting with inclusive bounds and an optional Format class; both committed and edit
 * values are clamped into [min, max] before the base class stores them.
 */
package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.Format;

@ExtensionInterface
public class DoubleSetting extends AbstractSetting<Double>
{

    private final Class<? extends Format>   format;
    private final double                    min;
    private final double                    max;

    public DoubleSetting(String key, double value)
    {
        this(key, value, null);
    }

    public DoubleSetting(String key, double value, Class<? extends Format> format)
    {
        // By default the range spans ±Double.MAX_VALUE and the format is null.
        this(key, value, -Double.MAX_VALUE, Double.MAX_VALUE, format);
    }

    public DoubleSetting(String key, double value, double min, double max, Class<? extends Format> format)
    {
        // The initial value goes to the base class unclamped, so the default may lie outside [min,
        // max].
        super(key, value);
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public void setValue(Double value)
    {
        // Clamps before comparing or committing: with min 0 and max 1, setValue(1.5) gives
        // Math.max(0, 1.5) = 1.5, then Math.min(1, 1.5) = 1.0.
        super.setValue(Math.min(max, Math.max(min, value.doubleValue())));
    }

    @Override
    public void setEditValue(Double value)
    {
        super.setEditValue(Math.min(max, Math.max(min, value.doubleValue())));
    }

    public Class<? extends Format> getFormat()
    {
        return format;
    }

    public double getMax()
    {
        return max;
    }

    public double getMin()
    {
        return min;
    }

}
