package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.sae.redox.ExtensionDataHandler;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.smp.UserInfo;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Action to save a model into file.
 * 
 * @param <T>
 *            Model type to be saved.
 */
@ExtensionInterface
public class SaveModelAction<T extends IModel> extends SaveAsModelAction<T>
{
    /** */
    private static final long serialVersionUID = 1L;

    /**
     * @param plugin
     *            Plugin to which this action belongs.
     * @param topLevelAction
     *            Flag whether this action is stand-alone action, typically displayed as Menu item or
     *            round bar icon. False, if it is used as a part of bigger composition of non-related
     *            actions.
     */
    public SaveModelAction(ModelHandlingPlugin<T> plugin, boolean topLevelAction)
    {
        super(plugin, "SaveModelAction.NAME", "SaveModelAction.SHORT_DESCRIPTION",
            "SaveModelAction.SMALL_ICON", topLevelAction);
    }

    /**
     * @param plugin
     *            Plugin to which this action belongs.
     */
    public SaveModelAction(ModelHandlingPlugin<T> plugin)
    {
        super(plugin, "SaveModelAction.NAME", "SaveModelAction.SHORT_DESCRIPTION",
            "SaveModelAction.SMALL_ICON", true);
    }

    /**
     * Creates a new save model action.
     * 
     * @param plugin
     *            Plugin to which this action belongs.
     * @param name
     *            The name of the action.
     * @param shortDescription
     *            The short description of the action.
     * @param smallIcon
     *            The small icon of the action.
     * @param topLevelAction
     *            Flag whether this action is stand-alone action, typically displayed as Menu item or
     *            round bar icon. False, if it is used as a part of bigger composition of non-related
     *            actions.
     * @pre plugin != null
     */
    protected SaveModelAction(ModelHandlingPlugin<T> plugin, String name, String shortDescription, String smallIcon,
        boolean topLevelAction)
    {
        super(plugin, name, shortDescription, smallIcon, topLevelAction);
    }

    @Override
    public void performAction(final ActionEvent actionEvent)
    {
        final IModel currentModel = plugin.getCurrentModel();

        // This swing worker makes the write operations running in a separate thread
        // such that it doesn't block the GUI thread. This way, the progress
        // bar can be updated while the model is saved.
        SwingWorker worker = new SwingWorker("Save model")
        {
            public Object construct()
            {
                final PerspectivePanel perspectivePanel = Application.getApplication().getPerspective()
                                                                     .getPerspectivePanel();
                perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                saveModel((T) currentModel, AbstractSafAction.getWindowComponentFromEvent(actionEvent));
                perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return null;
            }
        };

        worker.start();
    }

    @Override
    protected void saveModel(Model model, File file, ExtensionDataHandler[] handlers) throws IOException
    {
        Model.saveModel(model, file, handlers);
    }

    /**
     * Saves the model.
     * 
     * @param model
     *            the model to save.
     * @param component
     *            Component on which the event comes from.
     * @return true if the model is saved successfully.
     */
    public boolean saveModel(T model, Component component)
    {
        return saveModel(model, plugin.getFile(model), component);
    }

    /**
     * Saves the given model.
     * 
     * @param model
     *            The model to save.
     * @param file
     *            The file to save.
     * @param component
     *            Component on which the event comes from.
     * @return True if model was saved.
     */
    public boolean saveModel(T model, File file, Component component)
    {
        final ResourceBundle resources = plugin.getResources();
        final UserInfo.LicenseType licenseType = UserInfo.getInstance().getType();
        // Without a matching license the model is saved through save as
        if (model instanceof SModel)
        {
            if (!isLicenseAllowed(model, licenseType))
            {
                file = null;
            }
        }
        File saveFile = file;
        try
        {
            if (saveFile != null && saveFile.exists() && !saveFile.canWrite())
            {
                Object[] params = {saveFile.getName()};
                String message = plugin.getString("SaveModelAction.Write-Protected", params);
                String title = (String) getValue(Action.NAME);
                if (title.endsWith("..."))
                {
                    title = title.substring(0, title.length() - 3);
                }
                JOptionPane.showMessageDialog(Application.getApplication().getFrame(), message, title,
                    JOptionPane.WARNING_MESSAGE);
                return plugin.getSaveAsAction().saveAsModel(model, saveFile, component);
            }
            if (saveFile != null && saveFile.exists() && saveFile.canWrite() && !model.getIsNew())
            {
                plugin.setBusy(true, resources.getString("SaveModelAction.BUSY_TRUE_DESCRIPTION"));
                model.getVersion().incrementVersion();

                if (!plugin.isModelSecurityValidForSave((Model) model))
                {
                    plugin.setBusy(false, resources.getString("SaveModelAction.BUSY_FALSE_DESCRIPTION"));
                    return false;
                }

                plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, model,
                    ModelHandlingPluginStateEventTypes.MODEL_TO_BE_SAVED));
                saveModel((Model) model, saveFile, plugin.getExtensionDataHandlers());

                plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, model,
                    ModelHandlingPluginStateEventTypes.MODEL_SAVED));
                plugin.setBusy(false, resources.getString("SaveModelAction.BUSY_FALSE_DESCRIPTION"));
                RecentResource.addRecentFiles(plugin.getResourceType(), 0, saveFile);
                plugin.updateSavedTime(model);
                return true;
            }
            else
            {
                return plugin.getSaveAsAction().saveAsModel(model, saveFile, component);
            }
        }
        catch (InterruptedIOException e)
        {
            plugin.setBusy(false, resources.getString("SaveModelAction.BUSY_FALSE_EXCEPTION"), e);
            return false;
        }
        catch (Exception e)
        {
            // show the error content in a dialog
            e.printStackTrace();
            plugin.setBusy(false, resources.getString("SaveModelAction.BUSY_FALSE_EXCEPTION"), e);
            File errorLog = new File(Application.getInstallationFolder(), "log/error.log");
            HtmlEditorPanel panel = new HtmlEditorPanel(false);
            panel.setBorder(null);
            String previousRestored = saveFile != null && saveFile.exists() ? resources.getString(
                    "SaveModelAction.SavingFailed.PreviousRestored") : "";
            String tmp = resources.getString("SaveModelAction.SavingFailed.Message");
            String report = errorLog.getAbsolutePath();
            try
            {
                report = BrowserLauncher.converToURL(errorLog).toString();
            }
            catch (MalformedURLException e1)
            {
                e1.printStackTrace();
            }
            final String content = MessageFormat.format(tmp, new Object[]{saveFile == null ? "null" : saveFile
                .getName(), previousRestored, report, errorLog.getName()});
            panel.setText(content);
            final String title = resources.getString("SaveModelAction.SavingFailed.Title");
            final Component frame = Application.getApplication().getFrame();
            JOptionPane.showMessageDialog(frame, panel, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean isLicenseAllowed(T model, UserInfo.LicenseType licenseType)
    {
        return licenseType == UserInfo.LicenseType.SU || ((Model) model).getSavedType() == licenseType || licenseType
            .isSMV() && ((Model) model).getSavedType().isSMV();
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent pluginStateChangedEvent)
    {
        setEnabled(canBeEnabled() && isModelEnabled());
    }

    /**
     * Checks whether save model action can be performed. SaveModelAction can be disabled by
     * overriding this method, but the call can't be in SaveAsModelAction level.
     * 
     * @return True if the action may be enabled when the model can be saved.
     */
    @Override
    protected boolean canBeEnabled()
    {
        return true;
    }

    /**
     * Is model enabled. Checked directly from plugin in order to get also indirectly update states
     * from listener quaranteening concurrent model handling plugins from getting into confusions
     * when they go to separate threads.
     * 
     * @return True if model enabled.
     */
    @Override
    protected boolean isModelEnabled()
    {
        IModel model = plugin.getCurrentModel();
        return model != null && model.isModified(true) && model.isSavable() && plugin.canModelActionsBeEnabled();
    }
}
