package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A component that its plugin hands the plugin state events on to.
 */
@ExtensionInterface
public interface PluginReactiveComponent
{
    void reactToPluginEvent(PluginStateChangedEvent e);
}
