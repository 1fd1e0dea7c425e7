/*
 * A runtime exception that carries a LocalizableProperty alongside its message and cause, so that
 * handlers can look up localized text for the failure. It can only be created from within its
 * package.
 */
package com.renlerex.os.integration;

import com.renlerex.os.integration.resources.LocalizableProperty;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class IntegrationException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private final LocalizableProperty localizableProperty;

    IntegrationException(LocalizableProperty localizableProperty, Throwable cause)
    {
        super("", cause);
        this.localizableProperty = localizableProperty;
    }

    IntegrationException(LocalizableProperty localizableProperty, String message, Throwable cause)
    {
        super(message, cause);
        this.localizableProperty = localizableProperty;
    }

    IntegrationException(LocalizableProperty localizableProperty)
    {
        // Passes a null cause, so the message is empty and there is no cause.
        this(localizableProperty, null);
    }

    public LocalizableProperty getLocalizableProperty()
    {
        return localizableProperty;
    }
}
