package com.renlerex.smc.api.rendering;

import com.renlerex.smc.api.color.IntColor;

import java.awt.Color;

/**
 * Creates the colours that the visualization API takes.
 */
public final class ColorFactory
{
    public static final ColorFactory INSTANCE = new ColorFactory();

    private ColorFactory()
    {
    }

    /**
     * @param color an AWT colour
     * @return the same colour, alpha included
     */
    public IntColor createARGBColor(Color color)
    {
        return new IntColor(color);
    }
}
