package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

/**
 * Utility class that implements finding a good text color for a background color.
 */
@ExtensionInterface
public final class ColorUtils {

    /**
     * Calculates the relative luminance for a color.
     * @param c the color to check
     * @return the luminosity between 0.0 (no brightness) and 1.0 (full brightness)
     */
    public static float calculateRelativeLuminance(Color c) {
        // The weights sum to 1.0, so black gives 0.0, white 1.0 and pure green 0.7152. Channel
        // values are used directly, without gamma decoding.
        return 0.2126f * (c.getRed() / 255f) 
                + 0.7152f * (c.getGreen() / 255f) 
                + 0.0722f * (c.getBlue() / 255f);
    }


    /**
     * Checks if a color is dark or not.
     * @param c the color to check
     * @return true if the luminosity is below the threshold, false if above
     */
    public static boolean isDarkColor(Color c) {
        // Pure red (0.2126) counts as dark. A luminance of exactly 0.5 counts as bright.
        return calculateRelativeLuminance(c) < 0.5f;
    }

    /**
     * Checks if a color is bright or not.
     * @param c the color to check
     * @return returns true if the color is bright, false if it is dark
     */
    public static boolean isBrightColor(Color c) {
        return !isDarkColor(c);
    }
    
    /**
     * Linear interpolation between two colors.
     * If <tt>ratio</tt> is 0.0, the result is the first color, if <tt>ratio</tt> is 1.0, the result is the second color. 
     * @param c1 the first color.
     * @param c2 the second color.
     * @param ratio the ratio used in the interpolation.
     * @return the interpolated color.
     */
    public static Color interpolate(Color c1, Color c2, double ratio) {
        // The ratio is not clamped. Each resulting channel must stay within 0..255, otherwise the
        // Color constructor throws IllegalArgumentException.
        double r_inv = 1 - ratio;
        double red = r_inv * c1.getRed() + ratio * c2.getRed();
        double green = r_inv * c1.getGreen() + ratio * c2.getGreen();
        double blue = r_inv * c1.getBlue() + ratio * c2.getBlue();
        double alpha = r_inv * c1.getAlpha() + ratio * c2.getAlpha();
        // The casts truncate, so halfway between 0 and 255 gives 127.
        return new Color((int) red, (int) green, (int) blue, (int) alpha);
    }
    
}
