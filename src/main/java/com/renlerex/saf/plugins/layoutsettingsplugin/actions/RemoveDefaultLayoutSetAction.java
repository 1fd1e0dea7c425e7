/*
 * Removes the current role's default layout assignment by delegating to the plugin's
 * removeDefaultLayoutSet, and starts enabled only when the current role has a layout file.
 */
package com.renlerex.saf.plugins.layoutsettingsplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * Represents the default layout assignment removal action.
 */
@ExtensionInterface
public class RemoveDefaultLayoutSetAction
    extends AbstractPluginAction<LayoutSettingsPlugin>
{
    private static final long serialVersionUID = 1L;

    public RemoveDefaultLayoutSetAction(LayoutSettingsPlugin plugin)
    {
        super(plugin, "RemoveDefaultLayoutSetAction", 1);
        // Enablement is decided once, at construction, from the current role; reactToPluginEvent
        // does nothing, so plugin events never refresh it.
        boolean enabled =
            RolePlugin.getInstance().getCurrentRole().getLayoutFile() != null;
        this.setEnabled(enabled);
    }

    @Override
    public void performAction(ActionEvent e)
    {
        plugin.removeDefaultLayoutSet();
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent evt)
    {
        // Nothing to do
    }
}
