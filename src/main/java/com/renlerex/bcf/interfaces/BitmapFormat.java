/*
 * Image formats for bitmaps, where value and fromValue use the constant names; valueOf rejects
 * unknown or differently cased text.
 */
package com.renlerex.bcf.interfaces;

public enum BitmapFormat {

	PNG,
    JPG;

    public String value() {
        return name();
    }

    public static BitmapFormat fromValue(String v) {
        return valueOf(v);
    }

}
