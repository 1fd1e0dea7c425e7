package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Saves every modified model of a model handling plugin; a model without a file is saved with
 * Save As.
 *
 * @param <T> model type
 */
@ExtensionInterface
public class SaveAllModelsAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    private static final long serialVersionUID = 1L;

    public SaveAllModelsAction(ModelHandlingPlugin<T> plugin)
    {
        super(plugin, "SaveAllModelsAction.NAME", "SaveAllModelsAction.SHORT_DESCRIPTION",
            "SaveAllModelsAction.SMALL_ICON", 1);
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        saveAllModels(getWindowComponentFromEvent(event));
    }

    /**
     * @return true if every modified model was saved
     */
    public boolean saveAllModels(Component parent)
    {
        boolean saved = true;
        for (T model : plugin.getModifiedFiles())
        {
            saved &= plugin.getSaveAction().saveModel(model, parent);
        }
        return saved;
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        setEnabled(!plugin.getModifiedFiles().isEmpty() && plugin.canModelActionsBeEnabled());
    }
}
