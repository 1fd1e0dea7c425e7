package com.renlerex.smc.api.rendering;

/**
 * A colour with red, green, blue and alpha channels packed as ARGB.
 */
public interface ARGBColor
{
    int getARGB();

    long getUnsignedARGB();

    boolean isOpaque();

    boolean isHidden();

    boolean isTransparent();

    int getAlpha();

    int getRed();

    int getGreen();

    int getBlue();

    float getFloatRed();

    float getFloatGreen();

    float getFloatBlue();

    float getFloatAlpha();
}
