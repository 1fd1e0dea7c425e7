package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listener for the state changes of plugins.
 */
@ExtensionInterface
public interface PlugInStateChangedListener
    extends EventListener
{
    /**
     * Invoked when the state of a plugin changes.
     * @param event state change event
     */
    void plugInChanged(PluginStateChangedEvent event);
}
