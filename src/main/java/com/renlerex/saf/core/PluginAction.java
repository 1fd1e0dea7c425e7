package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Action;

/**
 * An action that belongs to a plugin.
 */
@ExtensionInterface
public interface PluginAction
    extends Action
{
    /** The plugin the action belongs to. */
    PlugInInterface getPlugin();

    /**
     * Updates the action, for example its enabled state, on a state change of a plugin. The
     * plugin hands its events on to its actions.
     */
    void reactToPluginEvent(PluginStateChangedEvent event);
}
