package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.UpdateStrategy;
import com.renlerex.sae.util.FileWatcher;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Watches the imported file of every non-deleted submodel. Changes to models with AUTOMATIC
 * strategy are queued for update at once. Changes to PROMPT_FOR_UPDATE models are collected in the
 * status bar button until the user clicks it.
 */
@ExtensionInterface
final class IfcAndDwgFileWatcher
    extends FileWatcher
{

    /**
     * The model of each imported file.
     */
    private final HashMap<ExternalFile, SModel> modelsByFile = new HashMap<ExternalFile, SModel>();

    /**
     * The action which is added to the StatusBar.
     */
    private UpdatesAvailableAction updatesAction = null;

    /**
     * The button which is added to the StatusBar.
     */
    private JButton updatesButton = null;

    /**
     * Returns the <code>UpdatesAvailableAction</code> instance.
     */
    private UpdatesAvailableAction getUpdatesAction()
    {
        // Lazily created on first use, so clear() can run before any change has been reported.
        if (updatesAction == null) {
            updatesAction = new UpdatesAvailableAction();
        }
        return updatesAction;
    }

    /**
     * Initializes the watcher by collecting all models which have a
     * corresponding physical file.
     */
    void reloadModels()
    {
        SModel root = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // Clearing first drops the watched files and pending prompts of models removed since the
        // last load, so they cannot be updated later.
        clear();
        if (root != null) {

            UpdateStrategy strategy = root.getUpdateStrategy();
            for (SModel model : root.findAll(SModel.class)) {
                if (!model.isDeleted()) {

                    // Models without an update strategy inherit the root's one.
                    if (model.getUpdateStrategy() == null && strategy != null) {
                        // This has to happen before any change is reported: collectModels compares
                        // strategies with ==, so a model left with null matches neither pass and
                        // its changes are ignored.
                        model.setUpdateStrategy(strategy);
                    }

                    ExternalFile file = ProductModelHandlingPlugin.getImportedFile(model);
                    if (file != null) {
                        addFile(file);
                        // Keyed by ExternalFile equality. If two models import the same file, the
                        // later one replaces the earlier entry, and only that model is updated.
                        modelsByFile.put(file, model);
                    }
                }
            }
        }
    }

    /**
     * @see FileWatcher#clear()
     */
    @Override
    public void clear()
    {
        // Pending prompt models and the button are reset together with the watched files, so no
        // model from a previous root stays queued.
        modelsByFile.clear();
        getUpdatesAction().ifcModels.clear();
        getUpdatesAction().dwgModels.clear();
        getUpdatesAction().pdfModels.clear();
        getUpdatesButton().setVisible(false);
        super.clear();
    }

    /**
     * Returns the <code>JButton</code> instance.
     */
    private JButton getUpdatesButton()
    {
        if (updatesButton == null) {
            updatesButton = new UpdatesAvailableJButton(getUpdatesAction());
        }
        return updatesButton;
    }

    /**
     * @see FileWatcher#onChange(ArrayList)
     */
    @Override
    protected void onChange(ArrayList<ExternalFile> list)
    {
        // The same changed list is scanned once per strategy. A model has one strategy, so it
        // lands in at most one of the two passes.
        ArrayList<SModel> ifcToUpdate = new ArrayList<SModel>();
        ArrayList<SModel> dwgToUpdate = new ArrayList<SModel>();
        ArrayList<SModel> pdfToUpdate = new ArrayList<SModel>();
        if (collectModels(list, ifcToUpdate, dwgToUpdate, pdfToUpdate, UpdateStrategy.AUTOMATIC)) {

            // Update files.
            IfcPlugin.getInstance().addModelUpdateTask(new ModelUpdateTask(ifcToUpdate, dwgToUpdate, pdfToUpdate));

            // Switch to 3D View
            String viewId = Java3dPlugin.getInstance().getThreeDView().getUniqueId();
            Application.getApplication().getPerspective().getPerspectivePanel().switchToLayoutContainingView(viewId,
                                                                                                             false);
        }

        // The lists are reused, so automatic models must be removed before the prompt pass fills
        // them.
        ifcToUpdate.clear();
        dwgToUpdate.clear();
        pdfToUpdate.clear();
        if (collectModels(list, ifcToUpdate, dwgToUpdate, pdfToUpdate, UpdateStrategy.PROMPT_FOR_UPDATE)) {

            // Add button to StatusBar.
            if (getUpdatesButton().getParent() == null) {
                // The button is attached only once, on its first prompt. If the "UpdatesAvailable"
                // slot is missing, the button is never attached, but the action still collects
                // models.
                JPanel statusPanel = (JPanel) Application.getApplication().getStatus().getComponent("UpdatesAvailable");
                if (statusPanel != null) {
                    statusPanel.setVisible(true);
                    // Copies the status bar background so the slot does not stand out.
                    statusPanel.setBackground(statusPanel.getParent().getBackground());
                    statusPanel.setLayout(new BorderLayout());
                    statusPanel.add(getUpdatesButton(), BorderLayout.CENTER);
                    // Validation is needed so the status bar lays out the newly added child.
                    statusPanel.getParent().validate();
                }
            }

            // Update button.
            getUpdatesButton().setVisible(true);
            // Models are merged into sets, so a file that changes twice before the user clicks is
            // listed once.
            getUpdatesAction().addModels(ifcToUpdate, dwgToUpdate, pdfToUpdate);
        }

        // Checked after the prompt pass, so the action holds every queued prompt-strategy
        // model.
        if (getUpdatesAction().ifcModels.isEmpty() && getUpdatesAction().dwgModels.isEmpty()
            && getUpdatesAction().pdfModels.isEmpty()) {
            getUpdatesButton().setVisible(false);
        }
    }

    /**
     * Collects supported model files sorted by file type. Returns true if models were found.
     */
    private boolean collectModels(Collection<ExternalFile> changedFiles, ArrayList<SModel> ifcToUpdate,
                                  ArrayList<SModel> dwgToUpdate, ArrayList<SModel> pdfToUpdate, UpdateStrategy strategy)
    {
        // Files with no registered model are skipped, as are files matching none of the filters.
        // Filters are tried IFC, then DWG, then PDF, so a file accepted by several goes only to
        // the first.
        boolean hasModels = false;
        for (ExternalFile file : changedFiles) {
            SModel model = modelsByFile.get(file);

            if (model != null && model.getUpdateStrategy() == strategy) {
                if (ProductModelHandlingPlugin.IFC_FILTER.accept(file.getFile())) {
                    hasModels = true;
                    ifcToUpdate.add(model);
                } else if (ProductModelHandlingPlugin.DWG_FILTER.accept(file.getFile())) {
                    hasModels = true;
                    dwgToUpdate.add(model);
                } else if (ProductModelHandlingPlugin.PDF_FILTER.accept(file.getFile())) {
                    hasModels = true;
                    pdfToUpdate.add(model);
                }
            }
        }
        return hasModels;
    }

    @Override
    protected void filesDeleted(ArrayList<ExternalFile> files)
    {
        updatesAction.removeFiles(files);
    }

    // Inner Classes

    /**
     * The action modifies the tooltip text of the button according to changed models.
     */
    private final class UpdatesAvailableAction
        extends AbstractSafAction
    {

        // Serialized Members

        private static final long serialVersionUID = 1L;

        /**
         * All models which should be updated.
         */
        private final HashSet<SModel> ifcModels = new HashSet<SModel>();

        private final HashSet<SModel> dwgModels = new HashSet<SModel>();

        private final HashSet<SModel> pdfModels = new HashSet<SModel>();

        /**
         * The view identifier to which the application should be changed.
         */
        private String targetViewId = setTargetViewId(Java3dPlugin.getInstance().getThreeDView().getUniqueId());

        /**
         * Constructor
         */
        private UpdatesAvailableAction()
        {
            // The first argument is the resource key prefix, looked up in IfcPlugin's resources.
            super("IfcAndDwgFileWatcher.UpdatesAvailableAction", IfcPlugin.getInstance().getResources(), 0);
            setTargetViewId(Java3dPlugin.getInstance().getThreeDView().getUniqueId());
        }

        /**
         * @see AbstractSafAction#performAction(ActionEvent)
         */
        @Override
        public void performAction(ActionEvent e)
        {
            // Copies are passed, so clearing the sets right after does not empty the queued task.
            IfcPlugin.getInstance().addModelUpdateTask(new ModelUpdateTask(new ArrayList<SModel>(ifcModels),
                                                                           new ArrayList<SModel>(dwgModels),
                                                                           new ArrayList<SModel>(pdfModels)));
            ifcModels.clear();
            dwgModels.clear();
            pdfModels.clear();
            // Stays disabled until addModels or removeFiles finds models again.
            this.setEnabled(false);

            // Remove button from StatusBar.
            getUpdatesButton().setVisible(false);

            // Switch to the 3D.
            Application.getApplication().getPerspective().getPerspectivePanel().switchToLayoutContainingView(targetViewId,
                                                                                                             false);
        }

        /**
         * Sets the view identifier of the view to which the application will switch if the action
         * is performed.
         *
         * @param viewId  The new view identifier.
         * @return The new view identifier.
         */
        public String setTargetViewId(String viewId)
        {
            targetViewId = viewId;
            return targetViewId;
        }

        /**
         * Adds the given models to the action and enables or disables it according
         * to whether or not the collection contains models.
         *
         * @param ifcFiles  The collection of ifc models to add.
         * @param dwgFiles  The collection of dwg models to add.
         * @param pdfFiles  The collection of pdf models to add.
         */
        private void addModels(Collection<SModel> ifcFiles, Collection<SModel> dwgFiles, Collection<SModel> pdfFiles)
        {
            this.ifcModels.addAll(ifcFiles);
            this.dwgModels.addAll(dwgFiles);
            this.pdfModels.addAll(pdfFiles);
            // Enabled only while at least one of the three sets is non-empty.
            this.setEnabled(!(ifcModels.isEmpty() && dwgModels.isEmpty() && pdfModels.isEmpty()));
            updateTooltip();
        }

        /**
         * Updates the tooltip text containing info of all changed files still existing.
         */
        public void updateTooltip()
        {
            // The tooltip lists IFC, then DWG, then PDF files, each group sorted by path, with at
            // most six entries in total. Example: 4 IFC and 5 DWG give all 4 IFC entries and 2 DWG
            // entries, so number is 9 and extraFiles is 3.
            ArrayList<SModel> ifc = sortedPromptModels(ifcModels);
            ArrayList<SModel> dwg = sortedPromptModels(dwgModels);
            ArrayList<SModel> pdf = sortedPromptModels(pdfModels);

            StringBuilder tooltipText = new StringBuilder();
            int number = appendFileTooltips(ifc, 0, tooltipText);
            number = appendFileTooltips(dwg, number, tooltipText);
            number = appendFileTooltips(pdf, number, tooltipText);

            // For more than six files
            int extraFiles = number - 6;
            // extraFiles is zero or negative when six or fewer files are listed, and is then not
            // shown.
            Object[] extraFilesArr = { extraFiles };
            if (extraFiles > 0) {
                // Singular and plural texts are chosen by count.
                if (extraFiles > 1) {
                    tooltipText.append(IfcPlugin.getInstance()
                                                .getString("IfcAndDwgFileWatcher.UpdatesAvailableAction.EXTRA_FILES", extraFilesArr));
                } else {
                    tooltipText.append(IfcPlugin.getInstance()
                                                .getString("IfcAndDwgFileWatcher.UpdatesAvailableAction.EXTRA_FILE", extraFilesArr));
                }
            }
            // getToolTipLocation counts line breaks in this same SHORT_DESCRIPTION value.
            putValue(SHORT_DESCRIPTION,
                     IfcPlugin.getInstance().getString("IfcAndDwgFileWatcher.UpdatesAvailableAction.TOOLTIPTITLE",
                                                       tooltipText.toString()));
        }

        /**
         * The models that are selected to be updated by the user on some UI. The purpose of this
         * method is to provide the sorted and filtered models that are in a specific order. The
         * order of the models is determined by comparing their file path.
         *
         * @param set  Model set.
         * @return Sorted model list.
         */
        private ArrayList<SModel> sortedPromptModels(HashSet<SModel> set)
        {
            // Insertion sort by file path, ascending. Models that were deleted, or whose strategy
            // is no longer PROMPT_FOR_UPDATE, are dropped here rather than removed from the set.
            // Each model is assumed to still have an imported file.
            ArrayList<SModel> modelsPrompt = new ArrayList<SModel>();
            for (SModel model : set) {
                // Discard deleted models
                if (!model.isDeleted() && model.getUpdateStrategy() == UpdateStrategy.PROMPT_FOR_UPDATE) {
                    if (modelsPrompt.size() == 0) {
                        modelsPrompt.add(0, model);
                    } else {
                        for (int i = 0; i < modelsPrompt.size(); i++) {
                            String firstFilePath = ProductModelHandlingPlugin.getImportedFile(modelsPrompt.get(i))
                                                                             .getFile()
                                                                             .getPath();
                            String secondFilePath = ProductModelHandlingPlugin.getImportedFile(model)
                                                                              .getFile()
                                                                              .getPath();
                            // With <=, a model whose path equals an existing one is inserted
                            // before it.
                            if (secondFilePath.compareTo(firstFilePath) <= 0) {
                                modelsPrompt.add(i, model);
                                break;
                            } else if (i == modelsPrompt.size() - 1) {
                                modelsPrompt.add(i + 1, model);
                                break;
                            }
                        }
                    }
                }
            }
            return modelsPrompt;
        }

        /**
         * A method which appends the tooltip text of each file.
         *
         * @param models    Immutable model list.
         * @param number    Number of tooltips that have been created already.
         * @param tooltipText   Tooltip string under construction.
         * @return Number of tooltips created so far.
         */
        private int appendFileTooltips(ArrayList<SModel> models, int number, StringBuilder tooltipText)
        {
            // One array is reused for all entries; each entry is formatted before the array is
            // overwritten.
            Object[] array = new Object[3];
            for (SModel model : models) {
                // number counts every model, including those past the sixth, so updateTooltip can
                // compute how many were left out.
                if (6 > number) {
                    // Shows the timestamp recorded for the import next to the file's current
                    // modification time. For a missing file, File.lastModified() returns 0, giving
                    // the epoch date.
                    Date registeredDate = new Date(ProductModelHandlingPlugin.getImportedFile(model)
                                                                             .getTimeStamp());
                    File current = ProductModelHandlingPlugin.getImportedFile(model).getFile();
                    Date current_time = new Date(current.lastModified());
                    array[0] = current.getName();
                    array[1] = registeredDate;
                    array[2] = current_time;
                    tooltipText.append(IfcPlugin.getInstance()
                                                .getString("IfcAndDwgFileWatcher.UpdatesAvailableAction.TOOLTIP", array));
                }
                number++;
            }
            return number;
        }

        /**
         * Remove files from the tooltip if they are deleted
         *
         * @param     files    The deleted files.
         */
        private void removeFiles(ArrayList<ExternalFile> files)
        {

            // Iterator.remove is used so entries can be dropped while iterating without
            // ConcurrentModificationException.
            for (ExternalFile file : files) {
                Iterator<SModel> ifcIt = ifcModels.iterator();
                while (ifcIt.hasNext()) {
                    if (ProductModelHandlingPlugin.getImportedFile(ifcIt.next()).equals(file)) {
                        ifcIt.remove();
                    }
                }
                Iterator<SModel> dwgIt = dwgModels.iterator();
                while (dwgIt.hasNext()) {
                    if (ProductModelHandlingPlugin.getImportedFile(dwgIt.next()).equals(file)) {
                        dwgIt.remove();
                    }
                }
                Iterator<SModel> pdfIt = pdfModels.iterator();
                while (pdfIt.hasNext()) {
                    if (ProductModelHandlingPlugin.getImportedFile(pdfIt.next()).equals(file)) {
                        pdfIt.remove();
                    }
                }
            }

            this.setEnabled(!(ifcModels.isEmpty() && dwgModels.isEmpty() && pdfModels.isEmpty()));
            updateTooltip();

            // The button is hidden only once nothing is left to prompt for.
            if (ifcModels.isEmpty() && dwgModels.isEmpty() && pdfModels.isEmpty()) {
                getUpdatesButton().setVisible(false);
            }
        }
    }

    /**
     * Internal button for adjusting tooltip position
     */
    private final class UpdatesAvailableJButton
        extends JButton
    {

        // Serialized Members

        private static final long serialVersionUID = 1L;

        /**
         * Constructor
         */
        private UpdatesAvailableJButton(UpdatesAvailableAction action)
        {
            super(action);
        }

        /**
         *  Overrides getToolTipLocation of JButton
         */
        @Override
        public Point getToolTipLocation(MouseEvent event)
        {

            // "ShortDescription" is the key behind Action.SHORT_DESCRIPTION, which is set in
            // updateTooltip.
            String tooltipText = (String) getAction().getValue("ShortDescription");
            int displacementX = 0;
            int displacementY = 0;
            int number = 0;
            int position = 0;
            // Counts occurrences of "<br". Skipping 3 characters past each match moves the search
            // beyond it.
            while ((position = tooltipText.indexOf("<br", position)) >= 0) {
                number++;
                position += 3;
            }

            // A series of estimations to adjust tooltip displacement
            if (number == 1) {
                displacementY = -41 * number;
            } else if (number == 2) {
                displacementY = -30 * number;
            } else if (number == 3) {
                displacementY = -25 * number;
            } else if (number == 4) {
                displacementY = -23 * number;
            } else if (number == 5) {
                displacementY = -21 * number;
            } else if (number == 6) {
                displacementY = -20 * number;
            } else if (number == 7) {
                displacementY = -20 * number;
            }

            return new Point(displacementX, displacementY);
        }
    }
}
