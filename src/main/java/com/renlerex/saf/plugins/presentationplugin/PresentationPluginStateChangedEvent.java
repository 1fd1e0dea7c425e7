package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of a change in the presentations, their slides, comments or selection.
 */
@ExtensionInterface
public class PresentationPluginStateChangedEvent extends PluginStateChangedEvent<PresentationPlugin>
{
    private static final long serialVersionUID = 1L;

    private final PresentationPluginStateEventTypes type;

    /**
     * @param source the object that caused the change
     * @param plugin the presentation plugin
     * @param type the type of the change
     */
    public PresentationPluginStateChangedEvent(Object source, PresentationPlugin plugin,
        PresentationPluginStateEventTypes type)
    {
        super(source, plugin);
        this.type = type;
    }

    public PresentationPluginStateEventTypes getType()
    {
        return type;
    }
}
