package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

/**
 * Closes all models of a model handling plugin. The modified ones are offered for saving first;
 * cancelling that keeps all models open.
 *
 * @param <T> model type
 */
@ExtensionInterface
public class CloseAllModelsAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    private static final long serialVersionUID = 1L;

    public CloseAllModelsAction(ModelHandlingPlugin<T> plugin)
    {
        super(plugin, "CloseAllModelsAction.NAME", "CloseAllModelsAction.SHORT_DESCRIPTION",
            "CloseAllModelsAction.SMALL_ICON", 1);
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        closeAllModels(getWindowComponentFromEvent(event));
    }

    /**
     * @return false if the user cancelled and the models stay open
     */
    @SuppressWarnings("unchecked")
    public boolean closeAllModels(Component parent)
    {
        Vector<T> modified = plugin.getModifiedFiles();
        if (!modified.isEmpty() && !plugin.launchSavingDialog(modified, parent))
        {
            return false;
        }
        List<T> models = plugin.getModels();
        plugin.getCloseAction().closeModels((T[]) models.toArray(new IModel[models.size()]));
        return true;
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        setEnabled(!plugin.getModels().isEmpty() && plugin.canModelActionsBeEnabled());
    }
}
