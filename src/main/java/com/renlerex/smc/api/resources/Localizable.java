package com.renlerex.smc.api.resources;

/**
 * An object whose text is translated from a localizable resource bundle.
 */
public interface Localizable
{
}
