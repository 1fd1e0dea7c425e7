/*
 * Holds the shared colour constants of the interface. All of them except white are built from
 * hexadecimal RGB components. The private constructor keeps the class from being instantiated, so
 * the constants are only used through the class.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

/**
 * The colour palette of the user interface.
 */
@ExtensionInterface
public final class Colors {

    public static final Color white = Color.WHITE;
    public static final Color red = new Color(0xD9, 0x3A, 0x3A);
    public static final Color yellow = new Color(0xF2, 0xC0, 0x35);
    public static final Color grey = new Color(0x80, 0x80, 0x80);
    public static final Color greyLight = new Color(0xC8, 0xCC, 0xD0);
    public static final Color blue = new Color(0x33, 0x66, 0x88);
    public static final Color blueSky = new Color(0x33, 0x99, 0xFF);
    public static final Color blueLighter = new Color(0xD6, 0xE4, 0xEF);
    public static final Color blueDarker = new Color(0x1F, 0x3A, 0x52);

    private Colors() {
    }
}
