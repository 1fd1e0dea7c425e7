package com.renlerex.sae.ui.res;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the user interface helpers in com.renlerex.sae.ui.
 */
public final class Messages
{
    private static final String BUNDLE_NAME = "com.renlerex.sae.ui.res.messages";

    private Messages()
    {
    }

    /**
     * The text of the key, or "!key!" when it is missing.
     */
    public static String getString(String key)
    {
        try
        {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
}
