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
}
