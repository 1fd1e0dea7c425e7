/*
 * Imports or re-imports DWG drawings into the product model, either by letting the user pick files
 * in a worker or by taking files and target models from callers. Every entry point funnels into
 * importFiles. For each existing file, it opens the file through DwgSupport and may ask the user
 * to confirm files from listed CAD tools. It then parses the file into a DwgIntegration and keeps
 * the resulting model only if it holds entities. Around the loop it raises the DWG and model
 * handling busy flags, shows a wait cursor and fires IMPORT_STARTED, per-file SUB_IMPORT_ENDED or
 * SUB_UPDATE_ENDED, an optional UPDATE_ENDED and a final IMPORT_ENDED event. Per-file failures are
 * appended to a report builder and the loop moves on instead of throwing.
 */
package com.renlerex.saf.plugins.dwgplugin.actions;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.archicadplugin.ArchicadPlugin;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.dwgplugin.DwgFile;
import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.saf.plugins.dwgplugin.DwgPlugin;
import com.renlerex.saf.plugins.dwgplugin.DwgResult;
import com.renlerex.saf.plugins.dwgplugin.DwgSupport;
import com.renlerex.saf.plugins.dwgplugin.data.DwgMonitor;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.ModelDomainAndCategoryDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Plugin action for DWG import. Its one mutable field, isConfirmationAsked, is read by
 * confirmNonIfcCreator and written both there and by importFiles, so its value lives per instance
 * rather than per call. Enabled state is driven by reactToPluginEvent.
 */
@ExtensionInterface
public final class DwgImportAction
        extends AbstractPluginAction<DwgPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * CAD application names. A confirmation may be asked if the user tries to import a DWG file
     * that was created with one of these applications.
     */
    private static final String[] CAD_APPLICATION_NAMES = new String[] { "Allplan",
        "ArchiCAD",
        "AutoCAD Architecture",
        "Autodesk Architectural Desktop",
        "AutoCAD MEP",
        "bocad",
        "Building Services",
        "CadDuct",
        "CADiE",
        "CIS/2",
        "ESA PT",
        "DDS",
        "MagiCAD-R",
        "MagiCAD-E",
        "MagiCAD*",
        "Revit Architecture",
        "Revit MEP",
        "Revit Structural",
        "Revit Structure",
        "Revit",
        "ScaleCAD",
        "SDS/2",
        "Tekla Structures",
        "TriForma" };

    /**
     * If set to false, DWG import warning dialog is not shown.
     */
    private boolean isConfirmationAsked = true;

    /**
     * Registers with the owning plugin under the key DwgImportAction, the same prefix used by the
     * resource lookups in this class.
     */
    public DwgImportAction(DwgPlugin inPlugin)
    {
        super(inPlugin,
              "DwgImportAction",
              1);
    }

    /**
     * Runs the file chooser and the import inside the construct method of a SwingWorker started at
     * the end. The early return skips everything, including the busy flags, when the module check
     * or plugin availability fails.
     */
    @Override
    public void performAction(ActionEvent inEvent)
    {
        if (!isEnoughModules() || !DwgPlugin.getInstance().isAvailable())
        {
            return;
        }
        final DwgPlugin plugin = this.getPlugin();
        SwingWorker worker = new SwingWorker("Import Dwg") {
            @Override
            public Object construct()
            {
                // Both busy flags are raised before the dialog opens, and importFiles raises and
                // lowers them again around its own loop. The resets at the end of construct lower
                // them once more.
                plugin.setBusy(true);
                ProductModelHandlingPlugin.getInstance().setBusy(true);
                Thread parentThread = Thread.currentThread();
                // Lowers the priority of the thread running construct by one step.
                parentThread.setPriority(parentThread.getPriority() - 1);
                try
                {
                    Application application = Application.getApplication();
                    ApplicationFrame frame = application.getFrame();
                    File[] selectedFiles = null;
                    // Opens the chooser in the recent directory stored under the
                    // ResourceType.Model key, the same key importFiles uses when recording
                    // successfully imported files.
                    File startFolder = RecentResource.getRecentDirectory(ResourceType.Model.name());
                    JFileChooser resJFChooser = new JFileChooser(startFolder);
                    resJFChooser.setDialogTitle(DwgImportAction.this.getPlugin()
                            .getResources()
                            .getString("DwgImportAction.TITLE"));
                    resJFChooser.setFileFilter(ProductModelHandlingPlugin.DWG_FILTER);
                    resJFChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    resJFChooser.setMultiSelectionEnabled(true);
                    if (resJFChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
                    {
                        if (resJFChooser.isMultiSelectionEnabled())
                        {
                            selectedFiles = resJFChooser.getSelectedFiles();
                        }
                        else
                        {
                            selectedFiles = new File[] { resJFChooser.getSelectedFile() };
                        }
                    }
                    // A cancelled dialog leaves selectedFiles null, so nothing is imported and
                    // only the busy flags are reset.
                    if (selectedFiles != null && selectedFiles.length > 0)
                    {
                        // Arrays.asList gives a fixed-size list view, which is enough because
                        // importFiles only iterates it.
                        List<File> dwgFiles = Arrays.asList(selectedFiles);
                        DwgImportAction.this.importDwgFiles(dwgFiles);
                    }
                }
                catch (Exception exc)
                {
                    // Any exception from the dialog or the import is printed and passed to the
                    // plugin's busy API with a message. Execution then falls through to the resets
                    // below, because the catch does not return.
                    exc.printStackTrace();
                    plugin.setBusy(false,
                                   "DWG import failed",
                                   exc);
                }
                // Reached on both the normal and the failed path.
                plugin.setBusy(false);
                ProductModelHandlingPlugin.getInstance().setBusy(false);
                return null;
            }
        };
        worker.start();
    }

    /**
     * Wraps the single file in a one-element list and imports it as a new model, with no target
     * models and no update flag.
     */
    public void importDwgFile(File inDwgFile)
    {
        List<File> files = new ArrayList<File>();
        files.add(inDwgFile);
        importFiles(files,
                    null,
                    false);
    }

    /**
     * Imports every listed file as a new model, with no target models and no update flag.
     */
    public void importDwgFiles(List<File> inDwgFiles)
    {
        importFiles(inDwgFiles,
                    null,
                    false);
    }

    /**
     * Updates DWG files.
     * 
     * @param inModels the models that are to be updated.
     */
    public void updateDwgFiles(SModel[] inModels)
    {
        File[] files = new File[inModels.length];
        for (int i = 0; i < inModels.length; i++)
        {
            // Each model must carry an external file registered under "DWG". Its file goes into
            // the same index, so files[i] stays paired with inModels[i].
            files[i] = inModels[i].getExternalFile("DWG").getFile();
        }
        updateDwgFiles(files,
                       inModels);
    }

    /**
     * Updates the provided CAD files.
     * 
     * @param inFiles updated/re-exported CAD files.
     * @param outModels models to be updated.
     */
    public void updateDwgFiles(File[] inFiles, SModel[] outModels)
    {
        // Passing true makes importFiles fire SUB_UPDATE_ENDED per file and a final UPDATE_ENDED.
        // importFiles reads outModels[index], so outModels must be indexed like inFiles and be at
        // least as long.
        importFiles(Arrays.asList(inFiles), outModels, true);
    }

    /**
     * Imports CAD files. If model is provided, the CAD file is updated to the specified model.
     * 
     * @param inCadFiles CAD files.
     * @param outModels the models where CAD files are imported if models are updated. Otherwise
     *            {@code null}.
     * @param inIsUpdate should update the models.
     */
    private void importFiles(List<File> inCadFiles, SModel[] outModels, boolean inIsUpdate)
    {
        // Repeats the availability guard because importDwgFile and updateDwgFiles reach this
        // method directly, without passing through performAction.
        if (!isEnoughModules() || !DwgPlugin.getInstance().isAvailable())
        {
            return;
        }
        // Snapshot of the entities visible in the 3D scene before anything is imported. It is sent
        // in the IMPORT_ENDED payload.
        Set<SEntity> visibleEntites = new HashSet<SEntity>();

        Java3dPlugin j3dPlugin = Java3dPlugin.getInstance();
        j3dPlugin.getSceneModel().getVisible((Set) visibleEntites,
                                             false);
        ModelDomainAndCategoryDialog.initInstance();

        ResourceBundle resources = this.getPlugin().getResources();
        DwgPlugin parentPlugin = this.getPlugin();
        parentPlugin.firePlugInStateChangedEvent(new CadPluginStateChangedEvent(this,
                                                                                parentPlugin,
                                                                                CadPluginStateEventTypes.IMPORT_STARTED,
                                                                                null));
        parentPlugin.setBusy(true);
        ProductModelHandlingPlugin productModelHandling = ProductModelHandlingPlugin.getInstance();
        // Captured before any file is parsed: true when no model was open. It is sent on the
        // IMPORT_ENDED event through setIsFreshModel.
        boolean isFreshModel = !productModelHandling.isModel();
        productModelHandling.setBusy(true);

        PerspectivePanel panel = Application.getApplication().getPerspective().getPerspectivePanel();
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        ApplicationFrame frame = Application.getApplication().getFrame();

        StringBuilder report = new StringBuilder();
        isConfirmationAsked = false;
        List<SModel> importedModels = new ArrayList<>();
        for (ListIterator<File> iter = inCadFiles.listIterator(); iter.hasNext();)
        {
            // nextIndex is read before next, so index is the zero-based position of cadFile. It
            // sets the progress label and selects outModels[index]. Null or missing files are
            // skipped but still use up their index.
            int index = iter.nextIndex();
            File cadFile = iter.next();
            if (cadFile == null || !cadFile.exists())
            {
                continue;
            }

            String importMessage = resources.getString("DwgMonitor.Message");
            int files = inCadFiles.size();
            // Example: the second of three files gets the suffix " (2/3)", while a single file
            // gets no suffix.
            if (inCadFiles.size() > 1)
            {
                importMessage += " (" + (index + 1) + "/" + files + ")";
            }
            DwgMonitor monitor = new DwgMonitor(importMessage, files);
            SModel modelToUpdate = outModels != null ? outModels[index] : null;
            DwgResult result = new DwgResult();
            DwgSupport support = DwgSupport.getInstance(result);
            // getInstance reports its status through result. If result does not at least partly
            // succeed, the file is skipped without any report entry.
            if (result.isSomeWhatSucceeded())
            {
                long startTime = System.currentTimeMillis();

                resources.getString("DwgImportAction.DwgFileOpen");
                DwgFile dwgFile = support.createFileForReading(cadFile.getAbsolutePath());
                dwgFile.open(result);
                // A failed open is recorded in the report and the file is not parsed.
                if (result.isFailed())
                {
                    appendReport(report,
                                 cadFile.getName(),
                                 result.toString());
                    continue;
                }
                // A declined confirmation is recorded with its result code overwritten through
                // set, and the loop moves to the next file.
                if (!confirmNonIfcCreator(dwgFile.getCreatorAppName()))
                {
                    appendReport(report,
                                 cadFile.getName(),
                                 result.set(3).toString());
                    continue;
                }
                // A null modelToUpdate means a new model. The integration supplies the actual
                // model afterwards through getModel, which is why modelToUpdate is reassigned
                // after parsing.
                DwgIntegration integration = new DwgIntegration(modelToUpdate,
                        cadFile,
                        dwgFile.getCreatorAppName(),
                        (float)dwgFile.getUnitRate());
                try
                {
                    dwgFile.parseData(integration,
                                      monitor);
                    // The parse outcome replaces result. The time stamp stores the file's
                    // lastModified value on the model's DWG external file.
                    result = integration.getEndingResult();
                    modelToUpdate = integration.getModel();
                    modelToUpdate.getExternalFile("DWG").setTimeStamp(cadFile.lastModified());
                }
                catch (Exception exc)
                {
                    // A parse exception is reported, printed and tracked through analytics, then
                    // the file is skipped. The finally block still ends the monitor.
                    appendReport(report,
                                 cadFile.getName(),
                                 result.set(-1).toString());
                    exc.printStackTrace();
                    AnalyticsPlugin.getInstance().track(getClass().getSimpleName(),
                                                        "importDwgFiles",
                                                        exc);
                    continue;
                }
                finally
                {
                    // Ends the progress monitor on both success and failure.
                    monitor.end();
                }
                // A model is kept only when it holds at least one SEntity. Only then is the file
                // added to the recent list and the per-file event fired with the model as payload.
                if (modelToUpdate.getComponentCount(SEntity.class,
                                                    false) > 0)
                {
                    RecentResource.addRecentFiles(ResourceType.Model.name(),
                                                  0,
                                                  cadFile);
                    CadPluginStateEventTypes eventType = inIsUpdate
                            ? CadPluginStateEventTypes.SUB_UPDATE_ENDED
                            : CadPluginStateEventTypes.SUB_IMPORT_ENDED;
                    parentPlugin.firePlugInStateChangedEvent(new CadPluginStateChangedEvent(this,
                                                                                            parentPlugin,
                                                                                            eventType,
                                                                                            new Object[] { modelToUpdate }));
                }
                else
                {
                    // No entities were imported, so the empty model is removed.
                    modelToUpdate.delete();
                    result.set(11);
                }
                importedModels.add(modelToUpdate);
                LinkedList<DwgResult> errors = integration.getParsingResults();
                // Failures go into the shared report. A partial success instead builds a separate
                // text listing each distinct parsing message once, and prints it to standard
                // error.
                if (result.isFailed())
                {
                    appendReport(report,
                                 cadFile.getName(),
                                 result.toString());
                }
                else if (!result.isFullySucceeded())
                {
                    StringBuilder errorReport = new StringBuilder();
                    appendReport(errorReport,
                                 cadFile.getName(),
                                 result.toString());
                    // The HashSet drops duplicate messages, but it also loses their original
                    // order.
                    Set<String> errorText = new HashSet<String>();
                    for (ListIterator<DwgResult> errorIter = errors.listIterator(); errorIter.hasNext();)
                    {
                        errorText.add(errorIter.next().toString());
                    }
                    for (String anErrorText : errorText)
                    {
                        errorReport.append("- " + anErrorText + "\n");
                    }
                    System.err.println(errorReport);
                }

                // Only files whose result did not fail update the status text and track the
                // elapsed time measured from before the open. For example, a file opened at t and
                // finished at t+1500 tracks 1500 ms.
                if (!result.isFailed())
                {
                    Application.getApplication()
                            .getStatus()
                            .setInfoText(this.getPlugin().getString("DwgImportAction.ImportEnded"));

                    long duration = System.currentTimeMillis() - startTime;
                    AnalyticsPlugin.getInstance().track("DWG_FILE_IMPORT_DURATION",
                                                        "Execution times",
                                                        duration);
                }
            }
        }

        // Close the current model if it contains no sub-model
        SModel currentModel = productModelHandling.getCurrentModel();
        // After the loop, the current model is closed when find reports no SModel inside it.
        if (currentModel != null && currentModel.find(SModel.class) == null)
        {
            productModelHandling.getCloseAction().closeModel(frame,
                                                             currentModel,
                                                             true);
        }
        // Update runs get an extra UPDATE_ENDED event carrying the whole importedModels list,
        // fired before the general IMPORT_ENDED.
        if (inIsUpdate)
        {
            parentPlugin.firePlugInStateChangedEvent(new CadPluginStateChangedEvent(this,
                                                                                    parentPlugin,
                                                                                    CadPluginStateEventTypes.UPDATE_ENDED,
                                                                                    new Object[] { importedModels }));
        }
        // IMPORT_ENDED fires for both imports and updates. Its payload holds the visible set
        // captured before import and the list of imported models.
        CadPluginStateChangedEvent event = new CadPluginStateChangedEvent(this,
                                                                          parentPlugin,
                                                                          CadPluginStateEventTypes.IMPORT_ENDED,
                                                                          new Object[] {
                                                                                  visibleEntites,
                                                                                  importedModels });
        event.setIsFreshModel(isFreshModel);
        parentPlugin.firePlugInStateChangedEvent(event);
        // Clears both busy flags and restores the default cursor that was set before the loop.
        parentPlugin.setBusy(false);
        productModelHandling.setBusy(false);
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Recomputes enabled state from the event. The branches are tested in order, so
     * ArchicadPlugin.archicadInUse disables the action whatever the event is. Events that match no
     * branch leave the state unchanged.
     */
    @Override
    public void reactToPluginEvent(PluginStateChangedEvent inEvent)
    {
        boolean modelExists = ProductModelHandlingPlugin.getInstance().getCurrentModel() != null;
        if (ArchicadPlugin.archicadInUse)
        {
            setEnabled(false);
        }
        else if (inEvent.getPlugin() == CheckingPlugin.getInstance())
        {
            // Events from the checking plugin enable the action only when a model is open and
            // neither model handling nor checking is busy.
            boolean busy = ProductModelHandlingPlugin.getInstance().isBusy() || CheckingPlugin.getInstance()
                    .isBusy();
            setEnabled(!busy && modelExists);
        }
        else if (inEvent instanceof ModelHandlingPluginStateChangedEvent
                && inEvent.getPlugin() instanceof ProductModelHandlingPlugin)
        {
            ModelHandlingPluginStateChangedEvent stateChangedEvent = (ModelHandlingPluginStateChangedEvent)inEvent;
            // MODEL_CLOSED disables the action without consulting modelExists. Any other model
            // handling event enables it only when a model exists and the sending plugin is idle.
            if (stateChangedEvent.getType().equals(ModelHandlingPluginStateEventTypes.MODEL_CLOSED))
            {
                setEnabled(false);
            }
            else
            {
                setEnabled(modelExists && !inEvent.getPlugin().isBusy());
            }
        }
        else if (inEvent.getPlugin() instanceof ProductModelHandlingPlugin)
        {
            // Other events from a model handling plugin apply the same rule: a model must exist
            // and the sender must not be busy.
            setEnabled(modelExists && !inEvent.getPlugin().isBusy());
        }
    }

    /**
     * Appends one line of the form "name -> report". Names longer than 30 characters are cut to
     * their first 30 characters plus "...", so a 40-character name prints as 33 characters.
     */
    private void appendReport(StringBuilder ioReport, String inFileName, String inReport)
    {
        int maxNameLength = 30;
        String nameToPrint = inFileName;
        if (inFileName.length() > maxNameLength)
        {
            String shortenedPart = inFileName.substring(0,
                                                        maxNameLength);
            nameToPrint = shortenedPart + "...";
        }
        ioReport.append(nameToPrint + " -> " + inReport + "\n");
    }

    /**
     * Returns whether importing a file from the given creator may go ahead. If isConfirmationAsked
     * is false or no entry matches, nothing is asked and true is returned. Otherwise a
     * three-button dialog is shown for the first matching entry only, because the loop breaks
     * after it.
     */
    private boolean confirmNonIfcCreator(String inCreatorName)
    {
        // Option indexes: 0 = yes to all, 1 = yes, 2 = no
        int answer = 1;
        if (isConfirmationAsked)
        {
            for (int i = 0; i < CAD_APPLICATION_NAMES.length; i++)
            {
                // Each application name is wrapped in asterisks before being passed to
                // Operators.MATCHES together with the creator name.
                String pattern = "*" + CAD_APPLICATION_NAMES[i] + "*";
                if (Operators.MATCHES.accept(inCreatorName,
                                             pattern))
                {
                    ApplicationFrame frame = Application.getApplication().getFrame();
                    ResourceBundle resources = this.getPlugin().getResources();
                    // Button labels are padded with spaces, and index 1, Yes, is the initial
                    // choice. Closing the dialog returns JOptionPane.CLOSED_OPTION, which is -1,
                    // and therefore counts as a refusal below.
                    answer = JOptionPane.showOptionDialog(frame,
                                                          MessageFormat.format(resources.getString("DwgImportAction.NonIfcConfirmationMessage"),
                                                                               CAD_APPLICATION_NAMES[i]),
                                                          resources.getString("DwgImportAction.NonIfcConfirmationTitle"),
                                                          JOptionPane.DEFAULT_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          null,
                                                          new String[] {
                                                                  " "
                                                                          + resources.getString("DwgImportAction.YesToAll")
                                                                          + " ",
                                                                  " "
                                                                          + resources.getString("DwgImportAction.Yes")
                                                                          + " ",
                                                                  " "
                                                                          + resources.getString("DwgImportAction.No")
                                                                          + " " },
                                                          1);
                    if (answer == 0)
                    {
                        // Yes to all clears the flag, so later calls on this instance skip the
                        // dialog and return true.
                        isConfirmationAsked = false;
                    }
                    break;
                }
            }
        }
        // Only Yes to all (0) and Yes (1) allow the import. No (2) and a closed dialog (-1) block
        // it.
        return (answer == 0 || answer == 1);
    }
}
