package com.renlerex.saf.core;

/**
 * Thrown when an extension is older than the version the application needs.
 */
public class IncompatibleExtensionVersionException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public IncompatibleExtensionVersionException(String message)
    {
        super(message);
    }
}
