/*
 * Opens the classification settings dialog on the Rules tab with every tab available, for the
 * classification selected in the classification panel. Enablement is decided once at construction
 * and is not revisited on plugin events. performAction does nothing without enough modules or
 * without a selected classification.
 */
package com.renlerex.saf.plugins.classificationplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationSettingsDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 *
 * Action class for the Show classification settings dialog action.
 * <p>
 */
@ExtensionInterface
public final class ShowSettingsDialogAction extends AbstractPluginAction<ClassificationPlugin>
{

    private static final long serialVersionUID = 1L;

    /**
     *
     * @param aPlugin Plugin to which this action belongs
     */
    public ShowSettingsDialogAction(ClassificationPlugin aPlugin)
    {
        super(aPlugin, "ShowSettingsDialogAction", 1);
        // Enabled only when the plugin holds at least one classification at construction time.
        setEnabled(aPlugin.getClassifications().size() > 0);
    }

    @Override
    public void performAction(ActionEvent e)
    {
        if (isEnoughModules())
            {
            Classification classification =
            ClassificationPlugin.getInstance().getClassificationPanel()
            .getSelectedClassification(true, true);
            if (classification != null)
                {
                ClassificationPlugin.getInstance().showSettings(e,
                classification,
                ClassificationSettingsDialog.Tabs.Rules,
                ClassificationSettingsDialog.Tabs.values(),
                false);
            }
        }
    }

    /**
     * Enablement is left as the constructor set it.
     */
    @Override
    public void reactToPluginEvent(PluginStateChangedEvent e)
    {
    }
}
