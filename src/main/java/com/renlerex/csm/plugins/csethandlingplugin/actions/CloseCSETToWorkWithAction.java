package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * Action for closing currently active constraint set.
 */
@ExtensionInterface
public final class CloseCSETToWorkWithAction extends AbstractPluginAction<CSETHandlingPlugin>
{

    /**
     * Only the version stamp for Java serialization; the action keeps no state of its own.
     */
    private static final long serialVersionUID = 1L;

    public CloseCSETToWorkWithAction(CSETHandlingPlugin plugin)
    {
        super(plugin, "CloseCSETToWorkWithAction", 1);
    }

    /**
     * Sets the currently active CSET null.
     */
    @Override
    public void performAction(ActionEvent e)
    {
        plugin.setCurrentModel(null);
    }

    /**
     * Refreshes the enabled state of this action based on the
     * <code>CurrentCSetModel</code> available in the plugin.
     */
    public void refreshEnabledState()
    {
        // Enabled exactly when the plugin holds a current model, so setting it to null also
        // disables this action.
        if (plugin.getCurrentModel() != null)
        {
            this.setEnabled(true);
        }
        else
        {
            this.setEnabled(false);
        }
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // Refreshes on every plugin event without filtering by type, so any change of the current
        // model is picked up.
        refreshEnabledState();
    }

}
