/*
 * Wraps a plugin task as a Swing action. The task's name, icon and description are copied into the
 * action once, at construction, and performing the action hands the event on to the task.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.PluginTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action that performs a plugin task; it shows the task's name, icon and description.
 */
@ExtensionInterface
public class PluginTaskAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    /**
     * The task is transient, so a deserialized action comes back with a null task.
     */
    private final transient PluginTask task;

    public PluginTaskAction(PluginTask task)
    {
        super(task.getName(), task.getIcon());
        this.task = task;
        putValue(Action.SHORT_DESCRIPTION, task.getDescription());
    }

    public PluginTask getTask()
    {
        return task;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        task.actionPerformed(e);
    }
}
