package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Extended plugin status event which has a boolean indicating when the plugin has become busy or
 * idle.
 */
@ExtensionInterface
public class PluginBusyStateChangedEvent extends PluginStateChangedEvent
{

    /**
     * Description and exception stay null unless one of the longer constructors is used, so
     * callers of the getters must allow null.
     */
    private boolean isBusy = false;
    private String description = null;
    private Exception exception = null;

    /**
     * Creates a new event with the given source and plugin.
     * @param source the object from which the event was originated.
     * @param plugin any extension from which the request was made. Can be <b>null</b>.
     * @param isBusy True if this is a busy event.
     */
    public PluginBusyStateChangedEvent(Object source, PlugInInterface plugin, boolean isBusy)
    {
        // Leaves description and exception null.
        super(source, plugin);
        this.isBusy = isBusy;
    }

    /**
     * Creates a new event with the given source, plugin, isBusy and description.
     * @param source as the parent in superclass.
     * @param plugin as the parent in superclass.
     * @param isBusy True if this is a busy event.
     * @param description of the event.
     */
    public PluginBusyStateChangedEvent(Object source,
                                       PlugInInterface plugin,
                                       boolean isBusy,
                                       String description)
    {
        super(source, plugin);
        this.isBusy = isBusy;
        this.description = description;
    }

    /**
     * Creates a new event with the given source, plugin, isBusy, description and exception.
     * @param source as the parent in superclass.
     * @param plugin as the parent in superclass.
     * @param isBusy True if this is a busy event.
     * @param description of the event.
     * @param exception of the event.
     */
    public PluginBusyStateChangedEvent(Object source,
                                       PlugInInterface plugin,
                                       boolean isBusy,
                                       String description,
                                       Exception exception)
    {
        // The exception is stored as given and may be null.
        super(source, plugin);
        this.isBusy = isBusy;
        this.description = description;
        this.exception = exception;
    }

    /**
     * Is the event a busy event.
     * @return the busy status of the event.
     */
    public boolean isBusy()
    {
        return isBusy;
    }

    /**
     * Returns description of the event.
     * @return description of the event.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns exception of the event.
     * @return exception of the event.
     */
    public Exception getException()
    {
        return exception;
    }
}
