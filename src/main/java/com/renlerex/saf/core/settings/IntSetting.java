/*
 * An integer setting with inclusive bounds and optional tick spacing; setValue and setEditValue
 * clamp into [min, max], and a nonzero spacing marks it as a slider.
 */
package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class IntSetting extends AbstractSetting<Integer>
{

    private final int     min;
    private final int     max;
    private final int     majorTics;
    private final int     minorTics;
    private final boolean slider;

    public IntSetting(String key, int value)
    {
        // The default lower bound is -Integer.MAX_VALUE, so Integer.MIN_VALUE is clamped up by
        // one.
        this(key, value, -Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public IntSetting(String key, int value, int min, int max)
    {
        this(key, value, min, max, 0, 0);
    }

    public IntSetting(String key, int value, int min, int max, int majorTics, int minorTics)
    {
        // The initial value is not clamped, so the default can fall outside the range.
        super(key, value);
        this.min = min;
        this.max = max;
        this.majorTics = majorTics;
        this.minorTics = minorTics;
        // The flag is true when either spacing is nonzero; the two-argument and four-argument
        // constructors pass 0 and 0, so they give no slider.
        this.slider = majorTics != 0 || minorTics != 0d;
    }

    @Override
    public void setValue(Integer value)
    {
        // For example, with min 1 and max 10, setValue(0) commits 1 and setValue(12) commits 10; a
        // null argument throws NullPointerException from intValue.
        super.setValue(Math.min(max, Math.max(min, value.intValue())));
    }

    @Override
    public void setEditValue(Integer value)
    {
        super.setEditValue(Math.min(max, Math.max(min, value.intValue())));
    }

    public int getMax()
    {
        return max;
    }

    public int getMin()
    {
        return min;
    }

    public boolean isSlider()
    {
        return slider;
    }

    public int getMajorTics()
    {
        return majorTics;
    }

    public int getMinorTics()
    {
        return minorTics;
    }

}
