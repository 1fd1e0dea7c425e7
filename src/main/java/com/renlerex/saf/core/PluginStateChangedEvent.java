package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventObject;

/**
 * Event that a plugin fires to the listeners registered with it when its state changes. Plugins
 * subclass it to tell what changed.
 *
 * @param <P> type of the plugin that fired the event
 */
@ExtensionInterface
public class PluginStateChangedEvent<P extends PlugInInterface>
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final transient P plugin;

    private boolean cancelled = false;

    /**
     * Creates a new event.
     * @param source the object from which the event was originated.
     * @param plugin the plugin whose state changed. Can be <b>null</b>.
     */
    public PluginStateChangedEvent(Object source, P plugin)
    {
        super(source);
        this.plugin = plugin;
    }

    /**
     * Returns the plugin whose state changed.
     * @return the plugin, or null
     */
    public P getPlugin()
    {
        return plugin;
    }

    /**
     * Vetoes what the event asks about, for example closing a model. The plugin that fired the
     * event reads {@link #isCancelled()} once all listeners have had it.
     */
    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
