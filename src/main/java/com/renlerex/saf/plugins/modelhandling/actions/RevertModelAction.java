package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.resource.Resource;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Reverts the current model to the version saved in its file or resource: the model is closed
 * without saving and opened again.
 *
 * @param <T> model type
 */
@ExtensionInterface
public class RevertModelAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    private static final long serialVersionUID = 1L;

    public RevertModelAction(ModelHandlingPlugin<T> plugin)
    {
        this(plugin, "RevertModelAction.NAME", "RevertModelAction.SHORT_DESCRIPTION", "RevertModelAction.SMALL_ICON",
            1);
    }

    protected RevertModelAction(ModelHandlingPlugin<T> plugin, String name, String shortDescription,
        String smallIcon, int modules)
    {
        super(plugin, name, shortDescription, smallIcon, modules);
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        T model = plugin.getCurrentModel();
        if (model != null && askUserConfirmation(getWindowComponentFromEvent(event), model))
        {
            revertModel(model);
        }
    }

    /**
     * Asks whether the changes of the model are to be thrown away.
     *
     * @return true to revert
     */
    public boolean askUserConfirmation(Component parentComponent, IModel model)
    {
        return JOptionPane.showConfirmDialog(parentComponent,
            plugin.getString("RevertModelAction.DO_YOU_WANT_TO_REVERT", model.getDisplayName()),
            plugin.getString("RevertModelAction.WANNA_REVERT"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /**
     * Closes the model without saving and opens it again from where it was saved.
     *
     * @return the reopened model, or null if the model has never been saved or could not be read
     */
    public T revertModel(T model)
    {
        Resource resource = plugin.getResource(model);
        if (resource == null)
        {
            return null;
        }
        boolean current = plugin.getCurrentModel() == model;
        plugin.getCloseAction().closeModels(model);
        T reverted = plugin.getOpenAction().openModel(resource, current);
        if (reverted != null)
        {
            plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, reverted,
                ModelHandlingPluginStateEventTypes.MODEL_REVERTED));
        }
        return reverted;
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        T model = plugin.getCurrentModel();
        setEnabled(model != null && model.isModified(true) && plugin.getResource(model) != null
            && plugin.canModelActionsBeEnabled());
    }
}
