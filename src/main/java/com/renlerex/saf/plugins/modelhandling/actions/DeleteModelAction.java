package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Deletes the file of the current model from disk after asking, and closes the model.
 *
 * @param <T> model type
 */
@ExtensionInterface
public class DeleteModelAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    private static final long serialVersionUID = 1L;

    public DeleteModelAction(ModelHandlingPlugin<T> plugin)
    {
        super(plugin, "DeleteModelAction.NAME", "DeleteModelAction.SHORT_DESCRIPTION",
            "DeleteModelAction.SMALL_ICON", 1);
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        T model = plugin.getCurrentModel();
        if (model != null && askUserConfirmation(getWindowComponentFromEvent(event), model))
        {
            deleteModel(model);
        }
    }

    /**
     * @return true to delete the model's file
     */
    public boolean askUserConfirmation(Component parentComponent, T model)
    {
        return JOptionPane.showConfirmDialog(parentComponent,
            plugin.getString("DeleteModelAction.DO_YOU_WANT_TO_DELETE", model.getDisplayName()),
            plugin.getString("DeleteModelAction.WANNA_DELETE"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /**
     * @return the model that becomes current once the deleted one is closed: the last one left
     */
    public T getNewCurrentModel()
    {
        List<T> models = plugin.getModels();
        return models.isEmpty() ? null : models.get(models.size() - 1);
    }

    /**
     * Closes the model and deletes its file.
     *
     * @return true if the file was deleted
     */
    public boolean deleteModel(T model)
    {
        File file = plugin.getFile(model);
        plugin.getCloseAction().closeModels(model);
        boolean deleted = file != null && file.delete();
        plugin.setCurrentModel(getNewCurrentModel());
        plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, model,
            ModelHandlingPluginStateEventTypes.MODEL_DELETED));
        return deleted;
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        T model = plugin.getCurrentModel();
        File file = model != null ? plugin.getFile(model) : null;
        setEnabled(file != null && file.exists() && plugin.canModelActionsBeEnabled());
    }
}
