package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.ExtensionDataHandler;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.ModelSecuritySettings;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ShowExceptionDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.sae.util.Version;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.modelhandling.ui.SecuritySettingsPasswordDialog;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.sai.pmi.IVersion;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action that opens a model.
 */
@ExtensionInterface
public class OpenModelAction<T extends IModel>
    extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    /** A logger. */
    private static final Logger logger = LoggerFactory.getLogger(OpenModelAction.class);

    private static final long serialVersionUID = 1;

    /**
     * This is read when the open dialog is created and when choosing between the multi-file and
     * single-file paths.
     */
    protected boolean isMultiSelection = false;
    protected boolean isSaveRecent = true;

    /**
     * Creates a new OpenModelAction.
     */
    public OpenModelAction(ModelHandlingPlugin<T> plugin)
    {
        super(plugin, "OpenModelAction", 0);
        setEnabled(true);
    }

    /**
     * Creates a new OpenModelAction.
     * 
     * @param shortCutPosition the position of shortcut
     */
    public OpenModelAction(ModelHandlingPlugin<T> plugin, int shortCutPosition)
    {
        super(plugin, "OpenModelAction", shortCutPosition);
        setEnabled(true);
    }

    /**
     * Unlike the public constructors, this one leaves the enabled state as the superclass sets it.
     */
    protected OpenModelAction(
            ModelHandlingPlugin<T> plugin,
            String modelHandlingPluginName,
            String actionName,
            String iconKey,
            int shortCutPosition)
    {
        super(plugin, modelHandlingPluginName, actionName, iconKey, shortCutPosition);
    }

    /**
     * Sets the state of saving file openings to recent file list.
     * 
     * @param isSave whether save file opening to recent file list.
     */
    public void setSaveRecent(boolean isSave)
    {
        isSaveRecent = isSave;
    }

    /**
     * Despite the name, this method does not actually open the Model. It creates a SwingWorker and
     * delegates the work to that.
     */
    @Override
    public void performAction(final ActionEvent event)
    {
        // Opening runs on a worker thread so the event dispatch thread stays free while the
        // dialogs are shown and the model loads.
        SwingWorker sw = new SwingWorker("Open model")
        {
            @Override
            public Object construct()
            {
                // Code on this thread that resolves classes through the context class loader then
                // sees the application's classes.
                Thread.currentThread().setContextClassLoader(Application.getClassLoader());
                openModel(AbstractSafAction.getWindowComponentFromEvent(event));
                return null;
            }
        };
        sw.start();
    }

    /**
     * Opens all models in a directory. Sub-directories are skipped.
     * 
     * @param dir the directory containing models
     * @param list a list to which the opened models are added. if <code>null</code>, the opened
     *            models are not returned to any list.
     */
    public void openModels(File dir, Collection<T> list)
    {
        if (dir.isDirectory()) {
            final ResourceBundle resources = plugin.getResources();
            // Only files accepted by the plugin's filter are listed. listFiles returns null on an
            // I/O error, and then nothing is opened.
            final File[] files = dir.listFiles(plugin.getFileFilter());

            if (files != null) {
                final ProgressMonitor pmonitor =
                    new ProgressMonitor(
                            Application.getApplication().getFrame(),
                            resources.getString("OpenModelAction.OPENING_FILE.TITLE"),
                            "",
                            0,
                            files.length);

                try {
                    for (int i = 0; i < files.length; i++) {
                        pmonitor.setProgress(i);
                        pmonitor.setNote(files[i].toString());
                        // A directory that passes the filter is still skipped. Each file is opened
                        // with setCurrent false.
                        if (!files[i].isDirectory()) {
                            IModel model = openModel(files[i], false);
                            // Opens that failed return null and are left out of the list.
                            if (list != null && model != null) {
                                list.add((T)model);
                            }
                        }
                    }
                } finally {
                    // The monitor is closed even when an open throws.
                    pmonitor.close();
                }
            }
        }
    }

    /**
     * Opens a model with a given URL.
     * 
     * @param url the URL containing the model
     * @see #openModel(Resource, boolean)
     */
    public T openModel(URL url)
    {
        // A URL source is always made the current model.
        return openModelFromSource(null, url, true);
    }

    private T openModelFromSource(final Resource resource, URL url, boolean setCurrent)
    {
        final ApplicationFrame frame = Application.getApplication().getFrame();
        final ResourceBundle resources = plugin.getResources();

        PerspectivePanel perspectivePanel =
            Application.getApplication().getPerspective().getPerspectivePanel();
        perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        plugin.setBusy(true, resources.getString("OpenModelAction.BUSY_TRUE_DESCRIPTION"));

        ModelHandlingPlugin.FileInfo fileInfo = null;
        boolean isLockedModelCopy = false;

        // The underlying file of the resource.
        File file = null;

        // Check that a file is not locked.
        if (resource instanceof ResourceFile) {
            file = ((ResourceFile)resource).getFile();
            // file might be null.
            if (file != null && plugin.isFileLocked(file)) {
                // The try/finally has not begun yet, so a refusal must clear the busy state and
                // the cursor itself before returning.
                isLockedModelCopy = askOpenCopyForLockedFile(frame, resources, file);
                if (!isLockedModelCopy) {
                    plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_DESCRIPTION"));
                    perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return null;
                }
            }
        }

        try {
            T modelOpenedAlready = plugin.getCurrentModel();
            if (!plugin.isMultiModelEnabled() && modelOpenedAlready != null) {
                File sourceFile = plugin.getFile(modelOpenedAlready);
                // Reopening the file that is already current returns the existing model without
                // closing or reloading it.
                if (sourceFile.equals(file)) {
                    plugin.setBusy(false);
                    return modelOpenedAlready;
                }
                // Closing may be cancelled by the user. The check below then returns the still
                // open model rather than null, so callers see the model they already had.
                plugin.getCloseAction().closeModel(Application.getApplication().getFrame(), modelOpenedAlready);
                // The model is still open if closing was cancelled.
                if (plugin.getCurrentModel() != null) {
                    return modelOpenedAlready;
                }
            }

            plugin.setBusy(true);
            T model = null;
            if (resource != null) {
                if (resource instanceof ResourceFile) {
                    try {
                        // A failure here is only logged and the open goes on with a null fileInfo.
                        // Every later lock release is guarded for that case.
                        fileInfo = plugin.createFileInfoForExistingModel(file);
                    }
                    catch (Exception e) {
                        logger.error("Problem creating lock file", e);
                    }
                }
                // A resource takes precedence and the URL is used only when there is no resource.
                model = (T) Model.openModel(resource);
            }
            else {
                model = (T) Model.openModel(url);
            }

            // A null model ends the open with no dialog and no log entry. The finally block still
            // resets the cursor.
            if (model == null) {
                return null;
            }
            // If the model has security settings, validate them.
            if (!validateSecuritySettings(model)) {
                // Cancel open if password was not given.
                model = null;
                if (fileInfo != null) {
                    fileInfo.releaseLock();
                }
                return null;
            }
            // Store the version so it can be set back after opening.
            IVersion modelVersionBeforeVerify = model.getVersion();

            // Calculators are set before the model is added, made current, updated and announced
            // to listeners.
            setCalculators(model);

            plugin.addModel(model);
            if (setCurrent) {
                plugin.setCurrentModel(model);
            }

            if (resource instanceof ResourceFile) {
                // The returned name replaces file, so an error thrown after this point reports the
                // copy's path.
                file = finishFileOpen(
                                      (file != null ? file : ((ResourceFile)resource).getFile()),
                                      resources,
                                      model,
                                      isLockedModelCopy,
                                      fileInfo);
            }
            else if (resource != null) {
                // Only the resource name is used, so the File has no parent directory and is
                // relative.
                File resourceFile = new File(resource.getName());
                ((Model)model).setFile(resourceFile);
                plugin.setResource(resource, model);
            }
            else {
                // A URL source records no file or resource. Only its extension data is read.
                readExtensionDataFromUrl(url);
            }

            plugin.updateModel(model, this);

            plugin.firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(
                    this, plugin, model, ModelHandlingPluginStateEventTypes.MODEL_OPENED));

            ((Model)model).setModified(false);
            // Set back original version.
            ((Model)model).setVersion((Version)modelVersionBeforeVerify);
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_DESCRIPTION"));
            return model;
        }
        catch (java.io.FileNotFoundException e) {
            // file is null for URL and non-file sources, so these detail logs only apply to file
            // resources.
            if (file != null && !file.exists()) {
                // file not found.
                logger.error("File not found", e);
            }
            else if (file != null && !file.canRead()) {
                logger.error("Cannot read file", e);
            }
            showOpenError(getSourceDescription(file, resource, url),
                          frame, resources, "OpenModelAction.ErrorInOpeningText", e);
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_EXCEPTION"), e);
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (java.io.StreamCorruptedException e) {
            logger.error("Corrupted file", e);
            showOpenError(getSourceDescription(file, resource, url),
                          frame, resources, "OpenModelAction.ReadErrorText", e);
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_EXCEPTION"), e);
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (java.io.InterruptedIOException e) {
            // Reading was interrupted.
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_EXCEPTION"));
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (java.io.IOException e) {
            logger.error("Problem reading file", e);
            showOpenError(getSourceDescription(file, resource, url),
                          frame, resources, "OpenModelAction.ReadErrorText", e);
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_EXCEPTION"), e);
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (ClassCastException e) {
            // Corrupted / wrong type file problem
            logger.error("Problem reading file", e);
            showOpenError(getSourceDescription(file, resource, url),
                          frame, resources, "OpenModelAction.ReadErrorText", e);
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_EXCEPTION"), e);

            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (ClassNotFoundException e) {
            // Corrupted / wrong type file problem
            logger.error("Problem reading file", e);
            showOpenError(getSourceDescription(file, resource, url),
                          frame, resources, "OpenModelAction.UnsupportedFileText", e);
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_EXCEPTION"), e);
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (IllegalStateException e) {
            // Model open failed.
            logger.error("Problem reading file", e);
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (OutOfMemoryError e) {
            // Out of memory error
            logger.error("Problem reading file", e);
            showOpenError(getSourceDescription(file, resource, url),
                          frame, resources, "OpenModelAction.ReadErrorText", e);
            plugin.setBusy(false, resources.getString("OpenModelAction.BUSY_FALSE_EXCEPTION"));
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        catch (Throwable t) {
            logger.error("Problem reading file", t);
            showOpenError(getSourceDescription(file, resource, url),
                          frame, resources, "OpenModelAction.UnsupportedFileText", t);
            plugin.setBusy(false);
            if (fileInfo != null) {
                fileInfo.releaseLock();
            }
            return null;
        }
        finally {
            plugin.setBusy(false);
            perspectivePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Checks the validity of any available security settings.
     * 
     * <p>
     * If the settings are not yet validated for opening, the user is asked for a password.
     * 
     * @return false if the user cancelled or the given password was not valid, true otherwise
     */
    private boolean validateSecuritySettings(IModel model)
    {
        ModelSecuritySettings settings = ((Model)model).getSecuritySettings();
        if (settings != null) {
            if (settings.isValidatedForOpen()) {
                return true;
            }
            else {
                // An expired setting takes precedence over the master-password text.
                String text = SecuritySettingsPasswordDialog.OPEN_TEXT;
                if (settings.isExpired()) {
                    text = SecuritySettingsPasswordDialog.OPEN_TEXT_EXPIRED;
                }
                else if (!settings.isOpenPassword()) {
                    text = SecuritySettingsPasswordDialog.OPEN_TEXT_MASTER;
                }

                SecuritySettingsPasswordDialog dialog =
                    new SecuritySettingsPasswordDialog(settings, false, text);
                Ui.centerInContainer(dialog, dialog.getParent());
                dialog.setVisible(true);
                // Cancel ends the open without checking the password.
                if (dialog.getButton() == OkCancelDialog.CANCEL) {
                    return false;
                }
                else {
                    return dialog.isValidSecuritySettings();
                }
            }
        }
        // A model without security settings always opens.
        return true;
    }

    private boolean askOpenCopyForLockedFile(Component parent, ResourceBundle resources, File file)
    {
        Calendar c = Calendar.getInstance();
        // The last lock time is converted to a Date for the message.
        c.setTimeInMillis(plugin.getLastLocked(file));
        
        int option =
            JOptionPane.showOptionDialog(
                    parent,
                    MessageFormat.format(resources.getString("OpenModelAction.FileLocking.Message"), file.getName(), c.getTime()),
                    plugin.getString("OpenModelAction.FileLocking.Title"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new String[] {resources.getString("OpenModelAction.Cancel"),
                                  resources.getString("OpenModelAction.OpenaCopyAction.NAME")},
                    null);

        // showOptionDialog returns the index of the chosen button, and index 1 ("open a copy")
        // equals NO_OPTION. Cancel (0) and closing the dialog (CLOSED_OPTION, -1) both give false.
        return (option == JOptionPane.NO_OPTION);
    }

    private String getSourceDescription(File file, Resource resource, URL url)
    {
        // The order of preference is file, then resource, then URL. The URL must be non-null when
        // the other two are null.
        return (file != null
                ? file.getAbsolutePath()
                : resource != null ? ResourceUtils.getPrettyLocation(resource) : url.toString());
    }

    private void showOpenError(String src, Component parent, ResourceBundle resources,
            String textKey, Throwable e)
    {
        ShowExceptionDialog.show(parent,
                                 resources.getString("OpenModelAction.ReadErrorTitle"),
                                 resources.getString(textKey) + src, e);
    }

    /**
     * Finalizes the opening of a model from a file.
     * 
     * @return Returns the File. If opening locked model the filename is changed to reflect this.
     */
    private File finishFileOpen(File file, ResourceBundle resources, T model, boolean isLockedModelCopy,
            ModelHandlingPlugin.FileInfo fileInfo)
    {
        File safeFile = file;

        if (isLockedModelCopy) {
            String fileName = file.getName();
            // The extension keeps its dot, e.g. "model.smc" gives ".smc". The name must contain a
            // dot, or lastIndexOf returns -1 and substring throws.
            String extension = fileName.substring(fileName.lastIndexOf("."), file.getName().length());
            // This drops the extension, e.g. "model.smc" gives "model".
            String base = fileName.substring(0, fileName.length() - extension.length());

            String newFileName = MessageFormat.format(resources.getString("OpenModelAction.MakeACopyOfFile"),
                                                      base, extension);
            // The copy name sits in the same directory as the original. The model itself keeps the
            // original file and is flagged as new.
            safeFile = new File(file.getParentFile(), newFileName);

            ((Model)model).setIsNew(true);
            ((Model)model).setFile(file);
        }

        plugin.setFile(fileInfo, model);

        // Extension data is always read from the original file, also when opening a copy.
        readExtensionDataFromFile(file);

        // save the opened model file to an MRU setting.
        boolean isSaveRecentFile = isSaveRecent;

        // A file that is in the recommended files list is not saved
        // to the recent files list.
        Collection<StatefulResource> recommendedFiles = plugin.getRecommendedFiles();
        for (StatefulResource statefulResource : recommendedFiles) {
            if (statefulResource == null) {
                continue;
            }

            Resource recommendedFileResource = statefulResource.getResource();
            if (recommendedFileResource == null) {
                continue;
            }
            else if (recommendedFileResource instanceof ResourceFile) {
                if (((ResourceFile)recommendedFileResource).getFile().equals(file)) {
                    // If opened file is in the recommended files list, don't
                    // save it.
                    isSaveRecentFile = false;
                    break;
                }
            }
            else {
                // Non-file resources in the list are skipped.
                continue;
            }
        }

        if (isSaveRecentFile) {
            // This is skipped for recommended files and when isSaveRecent is false.
            RecentResource.addRecentFiles(plugin.getResourceType(), 0, file);
        }

        return safeFile;
    }

    /**
     * Opens a model with a given File.
     * 
     * @param file the File containing the model
     * @see #openModel(File, boolean)
     */
    public T openModel(File file)
    {
        return openModel(file, true);
    }

    /**
     * Opens a model with a given resource.
     * 
     * @param resource the resource containing the model
     * @see #openModel(Resource, boolean)
     */
    public T openModel(Resource resource)
    {
        return openModel(resource, true);
    }

    /**
     * Opens a model with the given file. If setCurrent is <code>true</code>, the model should also
     * be set as the current model which is displayed in the main application frame.
     * 
     * @param file the file that contains the model
     * @param setCurrent <code>true</code> if the opened model should be set as the current model,
     *            <code>false</code> if not
     * @see #openModel(Resource, boolean)
     */
    public T openModel(File file, boolean setCurrent)
    {
        return openModelFromSource(
                new ResourceFile(file, plugin.getResourceType()), null, setCurrent);
    }

    /**
     * Opens a model with the given resource. If setCurrent is <code>true</code>, the model should
     * also be set as the current model which is displayed in the main application frame.
     * 
     * @param resource the resource that contains the model
     * @param setCurrent <code>true</code> if the opened model should be set as the
     *            current model, <code>false</code> if not
     */
    public T openModel(Resource resource, boolean setCurrent)
    {
        return openModelFromSource(resource, null, setCurrent);
    }

    private void readExtensionDataFromFile(File file)
    {
        ExtensionDataHandler[] handlers = plugin.getExtensionDataHandlers();
        if (handlers != null && handlers.length != 0) {
            try {
                ZipInputStream zipIn = new ZipInputStream(new FileInputStream(file));

                // Does the stream (file) have any entries.
                if (zipIn.getNextEntry() == null) {
                    zipIn.close();
                    return;
                }
                else {
                    // Close and reopen as a ZipFile for random access.
                    zipIn.close();
                    ZipFile zipFile = new ZipFile(file);
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    // Only the first entry is skipped. The rest are given by name to the first
                    // handler whose key matches it exactly.
                    if (entries.hasMoreElements()) {
                        // Skip the first entry.
                        entries.nextElement();

                        while (entries.hasMoreElements()) {
                            ZipEntry ze = entries.nextElement();
                            String key = ze.getName();
                            boolean found = false;
                            for (ExtensionDataHandler handler : handlers) {
                                if (handler.getKey().equals(key)) {
                                    try {
                                        found = true;
                                        // Each entry gets its own stream from the ZipFile, so a
                                        // handler that reads only part of it leaves the other
                                        // entries unaffected.
                                        handler.readData(zipFile.getInputStream(ze));
                                    }
                                    catch (Exception e) {
                                        logger.error("Error in handler : {}", handler.getKey(), e);
                                    }
                                    break;
                                }
                            }
                            if (!found) {
                                logger.error("No handler for {}", key);
                            }
                        }
                    }
                    zipFile.close();
                }
            }
            catch (Exception e) {
                logger.error("Error reading extension data", e);
            }
        }
    }

    private void readExtensionDataFromUrl(URL url)
    {
        ExtensionDataHandler[] handlers = plugin.getExtensionDataHandlers();
        if (handlers != null && handlers.length != 0) {
            try (ZipInputStream zipIn = new ZipInputStream(url.openStream())) {
                // Skip the first zip entry.
                zipIn.getNextEntry();
                for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                    String key = entry.getName();
                    boolean found = false;
                    for (ExtensionDataHandler handler : handlers) {
                        if (handler.getKey().equals(key)) {
                            try {
                                found = true;
                                // The handler reads the shared stream at the current entry.
                                // getNextEntry then skips whatever it leaves unread, and a handler
                                // that closes the stream makes the next getNextEntry fail into the
                                // outer catch.
                                handler.readData(zipIn);
                            }
                            catch (Exception e) {
                                logger.error("Error in handler : {}", handler.getKey(), e);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        logger.error("No handler for {}", key);
                    }
                }
            }
            catch (Exception e) {
                logger.error("Error reading extension data", e);
            }
        }
    }

    /**
     * Opens a model from the file selected by the user. The user may select either one or multiple
     * files, depending on whether multiple selection is enabled. If the user cancels the action,
     * no model is opened.
     * 
     * @param parent the parent component for possible dialog boxes
     * @return the opened models or <code>null</code> if no model was opened
     */
    public IModel[] openModel(Component parent)
    {
        plugin.setBusy(true);
        T modelOpenedAlready = plugin.getCurrentModel();
        // The unsaved-changes prompt only applies in single-model mode. openModelFromSource later
        // closes the old model.
        if (!plugin.isMultiModelEnabled() && modelOpenedAlready != null) {
            // Ask if model should be closed or proceed otherwise.
            if (modelOpenedAlready.isModified(true)) {
                Object[] arguments = new Object[1];
                arguments[0] = modelOpenedAlready.getDisplayName();

                int counter = JOptionPane.showConfirmDialog(
                        parent,
                        MessageFormat.format(plugin.getResources().getString("OpenModelAction.MODEL_HAS_CHANGED"), arguments),
                        "",
                        JOptionPane.YES_NO_CANCEL_OPTION);

                // Only Yes saves and only Cancel aborts. No or closing the dialog falls through to
                // default, and the open goes on without saving.
                switch (counter) {
                    case JOptionPane.YES_OPTION:
                        plugin.getSaveAction().saveModel(modelOpenedAlready, parent);
                        break;
                    case JOptionPane.CANCEL_OPTION:
                        plugin.setBusy(false);
                        return null;
                    default:
                        break;
                }
            }
        }

        final String title = plugin.getString("OpenModelAction.DialogTitle");

        File defaultDirectory = RecentResource.getRecentDirectory(plugin.getResourceType());

        if (defaultDirectory == null) {
            // With no recent directory recorded, the application directory is used.
            defaultDirectory = new File(Session.getApplicationDirectory());
        }

        if (Utils.isMac && !defaultDirectory.isAbsolute()) {
            // On macOS the default directory is made absolute before it is
            // passed to the open dialog.
            defaultDirectory = new File(defaultDirectory.getAbsolutePath());
        }

        final SafOpenDialog dialog = createOpenDialog(parent, title, defaultDirectory);
        List<IModel> models = new ArrayList<>();

        try {
            // Only APPROVE_OPTION goes on to open anything. Any other value leaves the list
            // empty and returns null.
            if (dialog.showOpenDialog() == SafOpenDialog.APPROVE_OPTION) {

                if (this.isMultiSelection) {
                    for (Resource r : dialog.getSelectedResources()) {
                        if (r != null) {
                            if (r instanceof ResourceFile) {
                                File file = ((ResourceFile)r).getFile();
                                // Same file
                                if (modelOpenedAlready == null ||
                                        !file.equals(plugin.getFile(modelOpenedAlready)))
                                {
                                    IModel model = openModel(r, true);
                                    if (model != null) {
                                        models.add(model);
                                    }
                                }
                            }
                            else {
                                // Same resource?
                                if (modelOpenedAlready == null ||
                                        !r.getName().equals(plugin.getFile(modelOpenedAlready).getName()))
                                {
                                    IModel model = openModel(r, true);
                                    if (model != null) {
                                        models.add(model);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    openSingleModel(modelOpenedAlready, dialog, models);
                }
            }
        }

        finally {
            plugin.setBusy(false);
        }
        
        // Callers get null rather than an empty array when nothing opened.
        return models.isEmpty() ? null : models.toArray(new IModel[models.size()]);
    }

    public void openSingleModel(T modelOpenedAlready, final SafOpenDialog dialog, List<IModel> models)
    {
        Resource resource = dialog.getSelectedResource();
        Resource openedResource = plugin.getResource(modelOpenedAlready);
      
        boolean openResource = false; 
        
        if (modelOpenedAlready == null) {
            openResource = true;
        } else {
            // With a model already open, only a different, non-null selection is opened.
            openResource = resource != null && !resource.equals(openedResource);
        }
               
        if (resource != null && openResource)
        {
            IModel breakingIModelReference = openModel(resource, true);
            if (breakingIModelReference != null)
            {
                models.add(breakingIModelReference);
            }
        }
    }

    private SafOpenDialog createOpenDialog(Component parent, final String title, final File defaultDirectory)
    {
        final SafOpenDialog dialog = new SafOpenDialog(
                parent,
                title,
                plugin.getResourceType(),
                plugin.getFileFilter());
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                dialog.setMultiSelectionEnabled(isMultiSelection);
                dialog.setDefaultDirectory(defaultDirectory);
            }
        };
        // invokeAndWait throws an Error when called on the event dispatch thread, so the runnable
        // is run directly there. Off that thread it blocks until the dialog is configured.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(runnable);
            }
            catch (InvocationTargetException e) {
                logger.error("", e);
            }
            catch (InterruptedException e) {
                logger.error("", e);
            }
        }
        else {
            runnable.run();
        }        
        
        return dialog;
    }

    public void setCalculators(IModel model)
    {
        Enumeration components = ((Model)model).getComponents();
        ModelFactoryPlugin modelFactory = plugin.getModelFactory();
        // Every component of the model is passed to the model factory in enumeration order.
        while (components.hasMoreElements()) {
            IComponent component = (IComponent)components.nextElement();
            modelFactory.setCalculators(component);
        }
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // Constructors enable the action; each plugin event enables it when model actions are
        // allowed. In single-model mode opening closes the current model first.
        this.setEnabled(plugin.canModelActionsBeEnabled());
    }
}
