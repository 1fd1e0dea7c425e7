/*
 * Opens the classification settings dialog for the classification selected in the classification
 * panel. The dialog starts on the Unclassified tab and offers only the modification tabs. It also
 * tells the dialog whether the current selection holds anything. Nothing happens without enough
 * modules or without a selected classification, and plugin events leave the action's state
 * untouched.
 */
package com.renlerex.saf.plugins.classificationplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationSettingsDialog;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

@ExtensionInterface
public final class ShowCustomizationDialogAction
extends AbstractPluginAction<ClassificationPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * @param aPlugin the owner plugin
     */
    public ShowCustomizationDialogAction(ClassificationPlugin aPlugin)
    {
        super(aPlugin, "ShowCustomizationDialogAction", 1);
    }

    @Override
    public void performAction(ActionEvent evt)
    {
        if (isEnoughModules())
            {
            Classification classification =
            ClassificationPlugin.getInstance().getClassificationPanel()
            .getSelectedClassification(true, false);
            if (classification != null)
                {
                // Unlike the settings action, this one passes the real selection state to
                // showSettings instead of false.
                boolean hasSelection = !SelectionPlugin.getInstance().getSelection().isEmpty();
                ClassificationPlugin.getInstance().showSettings(evt,
                classification,
                ClassificationSettingsDialog.Tabs.Unclassified,
                ClassificationSettingsDialog.Tabs.getModificationTabs(),
                hasSelection);
            }
        }
    }

    /**
     * Enablement is not recomputed on plugin events.
     */
    @Override
    public void reactToPluginEvent(PluginStateChangedEvent e)
    {
    }
}
