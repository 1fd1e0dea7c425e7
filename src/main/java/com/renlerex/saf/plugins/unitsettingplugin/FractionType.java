/*
 * Offers a fixed set of seven instances, from whole units to sixty-fourths, each pairing a
 * denominator with its display label. The constructor is private, so FRACTIONS holds every
 * instance that exists. Because equals is not overridden, two references are equal only when they
 * are the same constant.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The denominator that values of units that are not decimal (fractional inches) are rounded to,
 * e.g. 16 shows 2 5/16". FRACTION_NONE rounds to whole units.
 */
@ExtensionInterface
public class FractionType
{
    private final int fraction;

    private final String label;

    public static final FractionType FRACTION_NONE = new FractionType(1, "1");
    public static final FractionType FRACTION_2 = new FractionType(2, "1/2");
    public static final FractionType FRACTION_4 = new FractionType(4, "1/4");
    public static final FractionType FRACTION_8 = new FractionType(8, "1/8");
    public static final FractionType FRACTION_16 = new FractionType(16, "1/16");
    public static final FractionType FRACTION_32 = new FractionType(32, "1/32");
    public static final FractionType FRACTION_64 = new FractionType(64, "1/64");

    /**
     * Sorted by growing denominator: index 0 is whole units and index 6 is 1/64.
     */
    public static final FractionType FRACTIONS[] =
        {FRACTION_NONE, FRACTION_2, FRACTION_4, FRACTION_8, FRACTION_16, FRACTION_32, FRACTION_64};

    private FractionType(int fraction, String label)
    {
        this.fraction = fraction;
        this.label = label;
    }

    /**
     * @return the denominator
     */
    public int getFraction()
    {
        // Rounding to sixteenths turns 2.3 into 36.8/16, which rounds to 37/16 and is written 2
        // 5/16.
        return fraction;
    }

    @Override
    public String toString()
    {
        // For FRACTION_NONE the label is "1", not a fraction.
        return label;
    }
}
