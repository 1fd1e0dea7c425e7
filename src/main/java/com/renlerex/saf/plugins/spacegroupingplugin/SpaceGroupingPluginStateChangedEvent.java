package com.renlerex.saf.plugins.spacegroupingplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of the space grouping plugin: grouping started or done, or a space property used in
 * grouping changed.
 */
@ExtensionInterface
public class SpaceGroupingPluginStateChangedEvent extends PluginStateChangedEvent<SpaceGroupingPlugin>
{
    private static final long serialVersionUID = 1L;

    private final SpaceGroupingPluginStateEventTypes type;

    public SpaceGroupingPluginStateChangedEvent(Object source, SpaceGroupingPlugin plugin,
        SpaceGroupingPluginStateEventTypes type)
    {
        super(source, plugin);
        this.type = type;
    }

    public SpaceGroupingPluginStateEventTypes getType()
    {
        return type;
    }
}
