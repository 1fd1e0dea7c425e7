package com.renlerex.os.integration.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A key of the integration's error messages, resolved to text in the current locale when shown.
 */
public final class LocalizableProperty
{
    private static final String BUNDLE = "com.renlerex.os.integration.errorMessages";

    private final String key;

    private LocalizableProperty(String key)
    {
        this.key = key;
    }

    public static LocalizableProperty of(String key)
    {
        return new LocalizableProperty(key);
    }

    public String getKey()
    {
        return key;
    }

    /**
     * The text of the key, or the key itself when the messages have no such key.
     */
    public String getLocalizedText()
    {
        try
        {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }

    @Override
    public String toString()
    {
        return key;
    }
}
