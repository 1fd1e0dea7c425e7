package com.renlerex.sae.renlerex.res;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Handles strings from resources
 */
@ExtensionInterface
public final class Res
{

    /** ResourceBundle */
    private static ResourceBundle bundle;

    private Res()
    {
    }

    /**
     * Returns the string by using key specified.
     * 
     * @param resourceKey the key related to resource object
     * @return the string specified by the key
     */
    public static String getString(String resourceKey)
    {
        // Loaded once with the locale that is default at the first call. A missing key throws
        // MissingResourceException.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("com.renlerex.sae.renlerex.res.Renlerex", Locale.getDefault(), Res.class.getClassLoader());
        }
        return bundle.getString(resourceKey);
    }
}
