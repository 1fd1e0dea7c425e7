package com.renlerex.saf.plugins.statusplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of the status plugin: the task that runs and its progress in percent changed.
 */
@ExtensionInterface
public class StatusPluginStateChangedEvent extends PluginStateChangedEvent<StatusPlugin>
{
    private static final long serialVersionUID = 1L;

    private final String task;

    private final int progress;

    public StatusPluginStateChangedEvent(StatusPlugin plugin, String task, int progress)
    {
        super(plugin, plugin);
        this.task = task;
        this.progress = progress;
    }

    public String getTask()
    {
        return task;
    }

    public int getProgress()
    {
        return progress;
    }
}
