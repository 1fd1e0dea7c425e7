package com.renlerex.sae.renlerex.construction.res;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Handles strings from resources
 */
@ExtensionInterface
public final class ConstructionRes
{

    /** ResourceBundle */
    private static ResourceBundle bundle;

    private ConstructionRes()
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
            bundle = ResourceBundle.getBundle("com.renlerex.sae.renlerex.construction.res.Construction", Locale.getDefault(), ConstructionRes.class.getClassLoader());
        }
        return bundle.getString(resourceKey);
    }
}
