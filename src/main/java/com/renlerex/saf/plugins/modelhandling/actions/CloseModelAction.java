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
import java.util.List;

/**
 * Closes the current model of a model handling plugin. Before closing, the listeners are asked
 * with {@link ModelHandlingPluginStateEventTypes#CAN_MODEL_BE_CLOSED}; one of them may offer to
 * save and cancel the event to keep the model open.
 *
 * @param <T> model type
 */
@ExtensionInterface
public class CloseModelAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    private static final long serialVersionUID = 1L;

    public CloseModelAction(ModelHandlingPlugin<T> plugin)
    {
        this(plugin, 0);
    }

    public CloseModelAction(ModelHandlingPlugin<T> plugin, int modules)
    {
        this(plugin, "CloseModelAction.NAME", "CloseModelAction.SHORT_DESCRIPTION", "CloseModelAction.SMALL_ICON",
            modules);
    }

    protected CloseModelAction(ModelHandlingPlugin<T> plugin, String name, String shortDescription,
        String smallIcon, int modules)
    {
        super(plugin, name, shortDescription, smallIcon, modules);
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        T model = plugin.getCurrentModel();
        if (model != null)
        {
            closeModel(getWindowComponentFromEvent(event), model);
        }
    }

    /**
     * Closes the model after asking the listeners; its data is released.
     */
    public void closeModel(Component parentComponent, T model)
    {
        closeModel(parentComponent, model, true);
    }

    /**
     * Closes the model unless a listener cancels {@code CAN_MODEL_BE_CLOSED}.
     *
     * @param parentComponent parent of dialogs, may be null
     * @param model the model to close
     * @param removeFile true to release the model's data (IModel#close) once it is closed
     */
    public synchronized void closeModel(Component parentComponent, T model, boolean removeFile)
    {
        if (model == null)
        {
            return;
        }
        ModelHandlingPluginStateChangedEvent<T> canClose = new ModelHandlingPluginStateChangedEvent<T>(this, plugin,
            model, ModelHandlingPluginStateEventTypes.CAN_MODEL_BE_CLOSED);
        plugin.firePlugInStateChangedEvent(canClose);
        if (canClose.isCancelled())
        {
            return;
        }
        close(model, removeFile);
    }

    /**
     * Closes the given models without asking; the caller has already asked the user.
     */
    @SafeVarargs
    public final synchronized void closeModels(T... models)
    {
        for (T model : models)
        {
            if (model != null && plugin.getModels().contains(model))
            {
                close(model, true);
            }
        }
    }

    private void close(T model, boolean removeFile)
    {
        plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, model,
            ModelHandlingPluginStateEventTypes.MODEL_ABOUT_TO_CLOSE));
        boolean wasCurrent = plugin.getCurrentModel() == model;
        plugin.removeModel(model);
        if (wasCurrent)
        {
            List<T> rest = plugin.getModels();
            if (rest.isEmpty())
            {
                // No model is current any more; plug-ins that activate a model take no null.
                plugin.getModelFactory().setModel(null);
            }
            else
            {
                plugin.setCurrentModel(rest.get(rest.size() - 1));
            }
        }
        if (removeFile)
        {
            model.close();
        }
        plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, model,
            ModelHandlingPluginStateEventTypes.MODEL_CLOSED));
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        setEnabled(plugin.getCurrentModel() != null && plugin.canModelActionsBeEnabled());
    }
}
