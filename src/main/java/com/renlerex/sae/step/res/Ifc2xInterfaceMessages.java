package com.renlerex.sae.step.res;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages of the IFC import interfaces.
 */
@ExtensionInterface
public final class Ifc2xInterfaceMessages
{
    private static final String BUNDLE_NAME = "com.renlerex.sae.step.res.Ifc2xInterfaceMessages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Ifc2xInterfaceMessages()
    {
    }

    /**
     * Returns the message for the key, or the key between exclamation marks when it is missing.
     *
     * @param key the message key
     * @return the localized message
     */
    public static String getString(String key)
    {
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
