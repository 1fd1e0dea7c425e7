package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Creates the plugins that an application is made of.
 *
 * @see Application#getPluginFactory()
 */
@ExtensionInterface
public interface PluginFactory
{
    /**
     * The plugins of the application, in the order they are registered.
     * @return the plugins (not null)
     */
    PlugInInterface[] getPlugins();
}
