package com.renlerex.saf.plugins.selectionplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of a change in the selection basket or the selection sets.
 */
@ExtensionInterface
public class SelectionPluginStateChangedEvent extends PluginStateChangedEvent<SelectionPlugin>
{
    private static final long serialVersionUID = 1L;

    private final SelectionPluginStateEventTypes type;

    /**
     * @param source the source: the plugin, or the selection set that changed
     * @param plugin the selection plugin
     * @param type the type of the change
     */
    public SelectionPluginStateChangedEvent(Object source, SelectionPlugin plugin, SelectionPluginStateEventTypes type)
    {
        super(source, plugin);
        this.type = type;
    }

    public SelectionPluginStateEventTypes getType()
    {
        return type;
    }
}
