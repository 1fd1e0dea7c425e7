package com.renlerex.saf.plugins.pdfplugin;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.archicadplugin.ArchicadPlugin;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.ModelDomainAndCategoryDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class PdfImportAction describes Action for importing PDF drawing to 3D.
 */
@ExtensionInterface
public final class PdfImportAction extends AbstractPluginAction<PdfPlugin> {
  /**
   * Serial version id.
   */
  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(PdfImportAction.class);

  /**
   * Constructor.
   *
   * @param pdfPlugin the plugin this action belongs to.
   */
  public PdfImportAction(PdfPlugin pdfPlugin) {
    super(pdfPlugin, "PdfImportAction", 1);
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    // The same check runs again in processFiles, which is also reachable without going through
    // this action.
    if (!this.isEnoughModules() || !PdfPlugin.getInstance().isAvailable()) {
      return; // Disabled, ignore
    }
    final PdfPlugin plugin = getPlugin();

    new SwingWorker("Import PDF") {
      @Override
      public Object construct() {
        // Both plugins are marked busy while the dialog and the import run. They are cleared after
        // the try block whether or not an exception occurred.
        plugin.setBusy(true);
        ProductModelHandlingPlugin.getInstance().setBusy(true);
        // Lowers the worker thread one step below its current priority so the import competes less
        // with the UI thread.
        Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 1);
        try {
          ApplicationFrame frame = Application.getApplication().getFrame();
          File[] files = null;
          File startingDir = RecentResource.getRecentDirectory(ResourceType.Model.name());
          final JFileChooser fc = new JFileChooser(startingDir);
          fc.setDialogTitle(PdfImportAction.this.getPlugin()
                                                .getResources()
                                                .getString("PdfImportAction.TITLE"));
          fc.setFileFilter(ProductModelHandlingPlugin.PDF_FILTER);
          fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
          fc.setMultiSelectionEnabled(true);
          int returnVal = fc.showOpenDialog(frame);
          if (returnVal == JFileChooser.APPROVE_OPTION) {
            if (fc.isMultiSelectionEnabled()) {
              files = fc.getSelectedFiles();
            } else {
              files = new File[]{fc.getSelectedFile()};
            }
          }
          // Nothing is imported when the dialog is cancelled or no file is chosen.
          if (files != null && files.length > 0) {
            List<File> importFiles = Arrays.asList(files);
            importPdfFiles(importFiles);
          }
        } catch (Exception e) { // Unexpected exception
          logger.error("PDF import failed", e);
          plugin.setBusy(false, "PDF import failed", e);
        }
        plugin.setBusy(false);
        ProductModelHandlingPlugin.getInstance().setBusy(false);
        return null;
      }
    }.start();
  }

  /**
   * Import a single PDF file as SModel.
   *
   * @param importFile PDF file to import
   */
  public void importPdfFile(File importFile) {
    List<File> importFiles = new ArrayList<>();
    importFiles.add(importFile);
    processFiles(importFiles, null, false);
  }

  /**
   * Import PDF files as SModels. Does not show file open dialog.
   *
   * @param importFiles Files to import. Must not be <code>null</code>
   */
  public void importPdfFiles(List<File> importFiles) {
    processFiles(importFiles, null, false);
  }

  /**
   * Update PDF files of specified SModels. Does not show a user dialog when
   * updating. The current file associated with each SModel is used.
   *
   * @param smodels Models to update.
   */
  public void updatePdfFiles(SModel[] smodels) {
    File[] updateFiles = new File[smodels.length];
    for (int i = 0; i < smodels.length; i++) {
      // Every model must have an external file with the PDF role. Its current file is then loaded
      // again.
      File currentFile = smodels[i].getExternalFile(PdfPlugin.EXTERNAL_FILE_ROLE_PDF).getFile();
      updateFiles[i] = currentFile;
    }
    updatePdfFiles(updateFiles, smodels);
  }

  /**
   * Update PDF files of specified SModels. Does not show an user dialog when
   * updating.
   *
   * @param importFiles Files to import to smodels. Same size as smodels
   * @param smodels     Models to update. Same size as importedFiles
   */
  public void updatePdfFiles(File[] importFiles, SModel[] smodels) {
    // The two arrays pair by index, so smodels must be at least as long as importFiles.
    processFiles(Arrays.asList(importFiles), smodels, true);
  }

  /**
   * Process files to either import as new SModels or update existing SModels.
   *
   * @param importFiles List of PDF files to import
   * @param smodels     List of SModels to update, same size as importFiles, can be
   *                    <code>null</code> if importing new models.
   * @param isUpdate    <code>true</code> if existing models are to be updated.
   */
  private void processFiles(List<File> importFiles, SModel[] smodels, boolean isUpdate) {
    PdfPlugin plugin = getPlugin();
    if (!this.isEnoughModules() ||
        !plugin.isAvailable()) {
      return;
    }

    // The visible entities are captured before anything is imported and sent with IMPORT_ENDED, so
    // listeners can compare against the state before the import.
    HashSet perspectiveEntities = new HashSet<>();
    Java3dPlugin.getInstance().getSceneModel().getVisible(perspectiveEntities, false);
    ModelDomainAndCategoryDialog.initInstance();
    ResourceBundle resources = getPlugin().getResources();
    // we are now trying to import a cad file
    plugin.firePlugInStateChangedEvent(new CadPluginStateChangedEvent(this,
            plugin, CadPluginStateEventTypes.IMPORT_STARTED, null));
    plugin.setBusy(true);
    final ProductModelHandlingPlugin productModelHandlingPlugin
            = ProductModelHandlingPlugin.getInstance();
    // True when no model was open before the import. It is reported through setIsFreshModel.
    boolean isFreshModel = !productModelHandlingPlugin.isModel();
    productModelHandlingPlugin.setBusy(true);
    // Set the cursor to show we cannot continue
    final PerspectivePanel perspective =
            Application.getApplication().getPerspective().getPerspectivePanel();
    perspective.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    ApplicationFrame frame = Application.getApplication().getFrame();

    ArrayList<SModel> newModels = new ArrayList<SModel>();
    for (ListIterator<File> iterator = importFiles.listIterator(); iterator.hasNext();) {
      // The index is read before next() so that it matches the current file. It labels progress
      // and selects the model to update.
      int processIndex = iterator.nextIndex();
      File importFile = iterator.next();
      // Null or missing files are skipped without progress, recent-file entries or events.
      if (importFile != null && importFile.exists()) {
        long start = 0L;
        String mes = resources.getString("PdfMonitor.Message");
        int len = importFiles.size();
        if (importFiles.size() > 1) {
          // For example, the second of three files adds " (2/3)" to the message.
          mes += " (" + (processIndex + 1) + "/" + len + ")";
        }

        // Find out if we have a SModel to update (otherwise null)
        SModel updateModel = smodels != null ? smodels[processIndex] : null;

        //Start status
        PerspectiveStatus status = Application.getApplication().getStatus();
        status.startProgress(mes, 100);
        try {
          start = System.currentTimeMillis();
          PdfModelLoader loader = new PdfModelLoader(updateModel, importFile);
          updateModel = loader.getModel();
          updateModel.getExternalFile(PdfPlugin.EXTERNAL_FILE_ROLE_PDF)
                  .setTimeStamp(importFile.lastModified());
          long pdfImportTimeMs = System.currentTimeMillis()-start;
          AnalyticsPlugin.getInstance().track("PDF_FILE_IMPORT_DURATION", "Execution times",  pdfImportTimeMs);
        } catch (Exception e) {
          logger.error("Error in PDF import", e);
          continue;
        } finally {
          status.endProgress(mes);
        }

        // Recorded at position 0 so the file appears first in the recent list.
        RecentResource.addRecentFiles(ResourceType.Model.name(), 0, importFile);

        // we have imported a single layer now
        CadPluginStateEventTypes type = isUpdate
                ? CadPluginStateEventTypes.SUB_UPDATE_ENDED
                : CadPluginStateEventTypes.SUB_IMPORT_ENDED;
        plugin.firePlugInStateChangedEvent(new CadPluginStateChangedEvent(this, plugin, type,
                new Object[]{updateModel}));
        newModels.add(updateModel);
      }
    }

    // Get the current SModel
    SModel currentModel = productModelHandlingPlugin.getCurrentModel();
    // A current model that holds no SModel is closed after importing.
    if (currentModel != null && currentModel.find(SModel.class) == null) {
      // No contents, close the current SModel
      productModelHandlingPlugin.getCloseAction().closeModel(frame, currentModel, true);
    }
    // UPDATE_ENDED fires only for updates. IMPORT_ENDED follows in both cases.
    if (isUpdate) {
      plugin.firePlugInStateChangedEvent(new CadPluginStateChangedEvent(this, plugin,
              CadPluginStateEventTypes.UPDATE_ENDED, new Object[] {newModels}));
    }

    CadPluginStateChangedEvent event = new CadPluginStateChangedEvent(this,plugin,
            CadPluginStateEventTypes.IMPORT_ENDED, new Object[]{perspectiveEntities, newModels});

    // Communicate if the model where we imported was fresh
    event.setIsFreshModel(isFreshModel);
    // import or update has ended
    plugin.firePlugInStateChangedEvent(event);

    plugin.setBusy(false);
    productModelHandlingPlugin.setBusy(false);
    perspective.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Update the status of this action when some other plug in event happens.
   *
   * @param event The PlugInEvent we got.
   */
  @Override
  public void reactToPluginEvent(PluginStateChangedEvent event) {

    boolean enabled = ProductModelHandlingPlugin.getInstance().getCurrentModel() != null;
    // The Archicad check comes first, so it wins over every other rule below.
    if (ArchicadPlugin.archicadInUse) { // always disable in Archicad
      setEnabled(false);
    } else if (event.getPlugin() == CheckingPlugin.getInstance()) {

      boolean checkerBusy = ProductModelHandlingPlugin.getInstance().isBusy() ||
                            CheckingPlugin.getInstance().isBusy();
      setEnabled(!checkerBusy && enabled);
    } else if (event instanceof ModelHandlingPluginStateChangedEvent &&
               event.getPlugin() instanceof ProductModelHandlingPlugin) {

      ModelHandlingPluginStateEventTypes type =
              ((ModelHandlingPluginStateChangedEvent) event).getType();
      // A closed model disables the action even if a current model is still reported.
      if (type.equals(ModelHandlingPluginStateEventTypes.MODEL_CLOSED)) {
        setEnabled(false);
      } else {
        setEnabled(enabled && !event.getPlugin().isBusy());
      }
    } else if (event.getPlugin() instanceof ProductModelHandlingPlugin) {
      setEnabled(enabled && !event.getPlugin().isBusy());
    }
  }
}
