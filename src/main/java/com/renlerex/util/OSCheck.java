package com.renlerex.util;

import java.util.Locale;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Tells the operating system and the bitness of the running Java.
 */
@ExtensionInterface
public final class OSCheck {

    /**
     * The operating system families told apart.
     */
    public enum OSType {
        Windows, MacOS, Linux, Other
    }

    private OSCheck() {
    }

    /**
     * Returns the type of the operating system, from the os.name property.
     */
    public static OSType getOperatingSystemType() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("win") && !os.contains("darwin")) {
            return OSType.Windows;
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return OSType.MacOS;
        }
        if (os.contains("nux") || os.contains("nix")) {
            return OSType.Linux;
        }
        return OSType.Other;
    }

    /**
     * Returns true when the running Java is a 64-bit one.
     */
    public static boolean is64bit() {
        String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return model.contains("64");
        }
        return System.getProperty("os.arch", "").contains("64");
    }
}
