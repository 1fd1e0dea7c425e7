package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.ExtensionDataHandler;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Action that will save model with different name.
 * 
 * @param <T>
 *            Type of handled IModel extension.
 */
@ExtensionInterface
public class SaveAsModelAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    /** */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new save as model action.
     * 
     * @param plugin
     *            The plugin to which this action belongs.
     * @param topLevelAction
     *            Flag whether this action is stand-alone action, typically displayed as Menu item or
     *            round bar icon. False, if it is used as a part of bigger composition of non-related
     *            actions.
     * @pre plugin != null
     */
    public SaveAsModelAction(ModelHandlingPlugin<T> plugin, boolean topLevelAction)
    {
        this(plugin, "SaveAsModelAction.NAME", "SaveAsModelAction.SHORT_DESCRIPTION",
            "SaveAsModelAction.SMALL_ICON", topLevelAction);
        setEnabled(plugin.getCurrentModel() != null);
    }

    /**
     * Creates a new save as model action.
     * 
     * @param plugin
     *            The plugin to which this action belongs.
     * @pre plugin != null
     */
    public SaveAsModelAction(ModelHandlingPlugin<T> plugin)
    {
        this(plugin, "SaveAsModelAction.NAME", "SaveAsModelAction.SHORT_DESCRIPTION",
            "SaveAsModelAction.SMALL_ICON", true);
        setEnabled(plugin.getCurrentModel() != null);
    }

    /**
     * Creates a new save as model action.
     * 
     * @param plugin
     *            The plugin to which this action belongs.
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
    SaveAsModelAction(ModelHandlingPlugin<T> plugin, String name, String shortDescription, String smallIcon,
        boolean topLevelAction)
    {
        super(plugin, name, shortDescription, smallIcon, topLevelAction ? 1 : 0);
        setEnabled(plugin.getCurrentModel() != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performAction(final ActionEvent actionEvent)
    {
        final IModel currentModel = plugin.getCurrentModel();

        // This swing worker makes the write operations running in a separate thread
        // such that it doesn't block the GUI thread. This way, the progress
        // bar can be updated while the model is saved.
        SwingWorker worker = new SwingWorker("Save as model")
        {
            public Object construct()
            {
                final PerspectivePanel perspectivePanel = Application.getApplication().getPerspective()
                    .getPerspectivePanel();
                perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try
                {
                    saveAsModel((T) currentModel, AbstractSafAction.getWindowComponentFromEvent(actionEvent));
                }
                finally
                {
                    perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                return null;
            }
        };

        worker.start();
    }

    /**
     * Saves a model, asking the user for the file. The model's current file is offered as the
     * initial selection.
     * 
     * @param model
     *            Model to be saved.
     * @param component
     *            Component on which the event comes from.
     * @return true in case the model can be saved properly, and false otherwise.
     */
    public boolean saveAsModel(T model, Component component)
    {
        return saveAsModel(model, plugin.getFile(model), component);
    }

    /**
     * Saves the given model as the given file.
     * 
     * @param model
     *            Model to be saved.
     * @param file
     *            File into which the model will be saved. Can be null.
     * @param component
     *            Component on which the event comes from.
     * @return true in case the model can be saved properly, and false otherwise.
     */
    public boolean saveAsModel(T model, File file, Component component)
    {
        return saveAsModel(model, file, false, component);
    }

    /**
     * Saves the given model.
     * 
     * @param model
     *            The model to save.
     * @param file
     *            The file to save.
     * @param predefined
     *            If true, the given file is used as is without asking the user.
     * @param component
     *            Component on which the event comes from.
     * @return True if model was saved.
     */
    public boolean saveAsModel(T model, File file, boolean predefined, Component component)
    {
        final ResourceBundle resources = plugin.getResources();
        plugin.setBusy(true, resources.getString("SaveAsModelAction.BUSY_TRUE_DESCRIPTION"));

        if (!plugin.isModelSecurityValidForSave((Model) model))
        {
            plugin.setBusy(false, resources.getString("SaveAsModelAction.BUSY_FALSE_DESCRIPTION"));
            return false;
        }

        File saveAsFile;
        if (predefined)
        {
            saveAsFile = file;
        }
        else
        {
            saveAsFile = getFile(component, file);
        }
        if (saveAsFile == null)
        {
            plugin.setBusy(false, resources.getString("SaveAsModelAction.BUSY_FALSE_DESCRIPTION"));
            return false;
        }
        final PerspectivePanel perspectivePanel = Application.getApplication().getPerspective().getPerspectivePanel();
        perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(saveAsFile, plugin, model,
                ModelHandlingPluginStateEventTypes.MODEL_TO_BE_SAVED_AS));
            plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, model,
                ModelHandlingPluginStateEventTypes.MODEL_TO_BE_SAVED));

            saveModel((Model) model, saveAsFile, plugin.getExtensionDataHandlers());
            plugin.setResource(new ResourceFile(saveAsFile, plugin.getResourceType()), model);

            plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, plugin, model,
                ModelHandlingPluginStateEventTypes.MODEL_SAVED));

            RecentResource.addRecentFiles(plugin.getResourceType(), 0, saveAsFile);
            plugin.updateSavedTime(model);
            plugin.setBusy(false, resources.getString("SaveAsModelAction.BUSY_FALSE_DESCRIPTION"));
            perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return true;
        }
        catch (InterruptedIOException e)
        {
            plugin.setBusy(false, resources.getString("SaveModelAction.BUSY_FALSE_EXCEPTION"), e);
            perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }
        catch (Exception e)
        {
            perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // show the error content in a dialog
            e.printStackTrace();
            plugin.setBusy(false, resources.getString("SaveAsModelAction.BUSY_FALSE_EXCEPTION"), e);
            File errorLog = new File(Application.getInstallationFolder(), "log/error.log");
            HtmlEditorPanel panel = new HtmlEditorPanel(false);
            panel.setBorder(null);
            String previousRestored = saveAsFile != null && saveAsFile.exists() ? resources.getString(
                "SaveModelAction.SavingFailed.PreviousRestored")
                                                                               : "";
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
            final String content = MessageFormat.format(tmp, new Object[]{saveAsFile.getName(), previousRestored, report, errorLog.getName()});
            panel.setText(content);
            final String title = resources.getString("SaveModelAction.SavingFailed.Title");
            final Component frame = Application.getApplication().getFrame();
            JOptionPane.showMessageDialog(frame, panel, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Asks a file from user.
     * 
     * @param component
     *            Component on which the event comes from.
     * @param initialFile
     *            Initial selected file.
     * @return File selected by user or null if cancelled.
     */
    public File getFile(Component component, File initialFile)
    {
        ModelHandlingPlugin<T> plugin = this.plugin;
        JFileChooser chooser = createFileChooser(initialFile);
        if (chooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            if (chooser.getFileFilter().accept(file))
            {
                return file;
            }
            return new File(file.getParent(), file.getName() + '.' + plugin.getFileFilter().getDefaultExtension());
        }
        return null;
    }

    /**
     * Saves the model.
     * 
     * @param model
     *            the model to save.
     * @param file
     *            the file into which to save the model.
     * @param handlers
     *            The Extension Data Handlers.
     */
    protected void saveModel(Model model, File file, ExtensionDataHandler[] handlers) throws IOException
    {
        Model.saveModel(model, file, handlers);
    }

    /**
     * Creates a new file dialog to given file. The dialog opens in the recent directory and the
     * given file is selected if it is not null.
     * 
     * @param initialFile
     *            File which is present initially.
     * @return the created file dialog.
     */
    protected JFileChooser createFileChooser(File initialFile)
    {
        FileChooserCreator creator = new FileChooserCreator(initialFile);
        if (!EventQueue.isDispatchThread())
        {
            try
            {
                SwingUtilities.invokeAndWait(creator);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            creator.run();
        }
        return creator.chooser;
    }

    private class FileChooserCreator implements Runnable
    {
        private final File initialFile;
        private JFileChooser chooser;

        FileChooserCreator(File initialFile)
        {
            this.initialFile = initialFile;
        }

        public void run()
        {
            final ResourceBundle res = plugin.getResources();
            String resourceType = plugin.getResourceType();
            final File recentDirectory = RecentResource.getRecentDirectory(resourceType);
            chooser = new JFileChooserExtension(recentDirectory, resourceType, res);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(plugin.getFileFilter());
            chooser.setDialogTitle(res.getString("SaveAsModelAction.SAVEAS"));
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setMultiSelectionEnabled(false);
            if (initialFile != null)
            {
                chooser.setSelectedFile(initialFile);
            }
            // over ride button text
            chooser.setApproveButtonText(res.getString("SaveAsModelAction.SAVEAS"));
        }
    }

    // Comment: This extension is needed to get the correct icons to be shown on the
    // model dialog.
    private final class JFileChooserExtension extends JFileChooser
    {
        private final ResourceBundle res;
        /** */
        private static final long serialVersionUID = 1L;

        private String resourceType;

        /**
         * @param recentDirectory
         *            to go to
         * @param resType
         *            of resource
         * @param res
         *            resource kit
         */
        public JFileChooserExtension(File recentDirectory, String resType, ResourceBundle res)
        {
            super(recentDirectory);
            this.resourceType = resType;
            this.res = res;
        }

        public Icon getIcon(File file)
        {
            Icon icon = null;
            if (file != null && !file.isDirectory())
            {
                icon = SafOpenDialog.getResourceIcon(resourceType, file.getName());
            }
            if (icon == null)
            {
                icon = super.getIcon(file);
            }
            return icon;
        }

        @Override
        public void approveSelection()
        {
            File file = getSelectedFile();
            if (!getFileFilter().accept(file))
            {
                file = new File(file.getParent(),
                    file.getName() + '.' + ((FileTypeFilter) getFileFilter()).getDefaultExtension());
            }

            boolean selectionApproved = true;
            if (file.exists())
            {
                String title = (String)getValue(Action.NAME);
                if (title.endsWith("..."))
                {
                    title = title.substring(0, title.length() - 3);
                }

                String shortName = Utils.shortenStringToMaxLength(file.getName(), 40);
                Object[] params = {shortName};
                // If model is open, don't allow overwrite
                if (plugin.isFileLocked(file))
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(plugin.getLastLocked(file));
                    JOptionPane.showMessageDialog(this,
                        MessageFormat.format(res.getString("SaveAsModelAction.FILE_LOCKED"), params[0],
                            calendar.getTime()),
                        title, JOptionPane.WARNING_MESSAGE);
                    selectionApproved = false;
                    plugin.setBusy(false, res.getString("SaveAsModelAction.BUSY_FALSE_DESCRIPTION"));
                }
                else if (file.canWrite())
                {
                    int r = JOptionPane.showConfirmDialog(this,
                        MessageFormat.format(res.getString("SaveAsModelAction.FILE_ALREADY_EXISTS"), params),
                        title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    selectionApproved = r == JOptionPane.YES_OPTION;
                }
                else
                {
                    JOptionPane.showMessageDialog(this,
                        MessageFormat.format(res.getString("SaveModelAction.Write-Protected"), params), title,
                        JOptionPane.WARNING_MESSAGE);
                    selectionApproved = false;
                    plugin.setBusy(false, res.getString("SaveAsModelAction.BUSY_FALSE_DESCRIPTION"));
                }
            }
            else if (file.canWrite())
            {
                JOptionPane.showMessageDialog(this,
                    MessageFormat.format(res.getString("SaveAsModelAction.CANNOT_WRITE_MESSAGE"),
                        file.getAbsolutePath()),
                    res.getString("SaveAsModelAction.CANNOT_WRITE_TITLE"), JOptionPane.ERROR_MESSAGE);
                selectionApproved = false;
            }
            else
            {
                // Try file creation to detect if we can't write the file.
                // If the file was created, then delete the file since this process was only to check for
                // writing permission.
                boolean exists = true;
                try
                {
                    exists = file.exists();
                    new FileOutputStream(file).close();

                    if (!exists && file.exists())
                    {
                        file.delete();
                    }
                }
                catch (FileNotFoundException e)
                {
                    JOptionPane.showMessageDialog(this,
                        MessageFormat.format(res.getString("SaveAsModelAction.CANNOT_WRITE_MESSAGE"),
                            file.getAbsolutePath()),
                        res.getString("SaveAsModelAction.CANNOT_WRITE_TITLE"), JOptionPane.ERROR_MESSAGE);
                    selectionApproved = false;
                }
                catch (IOException e)
                {
                    // Failing to close the probe stream is ignored.
                }
            }

            if (Utils.isMac)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            if (selectionApproved)
            {
                super.approveSelection();
            }
        }

        @Override
        public void setFileFilter(final FileFilter filter)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    File selected = getSelectedFile();
                    if (selected != null && filter instanceof FileTypeFilter && !filter.accept(selected))
                    {
                        FileTypeFilter fileFilter = (FileTypeFilter) filter;
                        File newFile = fileFilter.switchExtension(selected);
                        setSelectedFile(newFile);
                    }
                    JFileChooserExtension.super.setFileFilter(filter);
                }
            };
            try
            {
                if (SwingUtilities.isEventDispatchThread())
                {
                    runnable.run();
                }
                else
                {
                    SwingUtilities.invokeAndWait(runnable);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent pluginStateChangedEvent)
    {
        setEnabled(isModelEnabled());
    }

    /**
     * Is model enabled. Checked directly from plugin in order to get also indirectly update states
     * from listener quaranteening concurrent model handling plugins from getting into confusions
     * when they go to separate threads.
     * 
     * @return True if model enabled.
     */
    protected boolean isModelEnabled()
    {
        ModelHandlingPlugin<T> plugin = this.plugin;
        IModel model = plugin.getCurrentModel();
        return model != null && model.isSavable() && plugin.canModelActionsBeEnabled();
    }
}
