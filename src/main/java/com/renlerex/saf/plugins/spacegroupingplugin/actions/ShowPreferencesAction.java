/*
 * Opens the classification settings dialog for the classification registered as spaceGrouping,
 * passing the General tab and the full tab list; if no such classification exists, nothing
 * happens.
 */
package com.renlerex.saf.plugins.spacegroupingplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationSettingsDialog;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

@ExtensionInterface
public final class ShowPreferencesAction
    extends AbstractPluginAction<SpaceGroupingPlugin>
{
    private static final long serialVersionUID = 1L;

    public ShowPreferencesAction(SpaceGroupingPlugin plugin)
    {
        super(plugin, "SpaceGroupingSettingsPanel.ShowPreferences", 1);
    }

    @Override
    public void performAction(ActionEvent e)
    {
        Classification spaceClassification = ClassificationPlugin.getInstance().getClassification(
            "spaceGrouping");
        if (spaceClassification != null) {
            ClassificationPlugin.getInstance().showSettings(e, spaceClassification,
                ClassificationSettingsDialog.Tabs.General, ClassificationSettingsDialog.Tabs.values(), false);
        }

    }

    /**
     * Left empty, so plugin events such as models opening or closing change nothing about this
     * action.
     */
    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
    }

}
