package com.renlerex.saf.plugins.checkingplugin.userinputtask;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * A task the user adds to a ruleset's checklist that asks for an input. The task is complete
 * once the input is given; the ruleset keeps the task and the input.
 */
@ExtensionInterface
public abstract class UserInputTask extends PluginTask
{
    private static final long serialVersionUID = 1L;

    private Serializable input = null;

    /**
     * Asks the user for the input.
     *
     * @param current the input given before, or null
     * @return the new input, or null if the user cancelled
     */
    protected abstract Serializable askInput(Serializable current);

    public Serializable getInput()
    {
        return input;
    }

    public void setInput(Serializable input)
    {
        this.input = input;
        checkIsComplete();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Serializable newInput = askInput(input);
        if (newInput != null) {
            setInput(newInput);
        }
    }

    @Override
    public void checkIsComplete()
    {
        setComplete(input != null);
    }

    @Override
    public void plugInChanged(PluginStateChangedEvent event)
    {
    }

    @Override
    public boolean isEditable()
    {
        return true;
    }

    @Override
    public Icon getIcon()
    {
        return Icons.getIcon(CheckingPlugin.getInstance().getString("UserInputTask.ICON"));
    }

    @Override
    public String getType()
    {
        return CheckingPlugin.getInstance().getString("UserInputTask.TYPE");
    }

    @Override
    protected int getDefaultSortPriority()
    {
        return 7000;
    }
}
