/*
 * Manages information takeoff settings (ItoSettings) as the models of a model-handling plugin. A
 * single instance, created on first use, wires its own open, save, save-as, close and
 * recommended-file actions and owns one lazily built view. Most control enters through update,
 * which reacts to state events from this plugin, the product model plugin, the checking plugin and
 * CAD import, and in response updates the open settings, the view and stored relation names. Open
 * settings are also registered in an ItoModel inside the current product model, which getItoModel
 * creates on demand. Settings that arrived with a product model are listed in modelSettings, and
 * the save action is kept disabled for them.
 */
package com.renlerex.saf.plugins.itoplugin;

import com.renlerex.icons.Icons;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Version;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.BackwardLinkedResourceBundle;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginBusyStateChangedEvent;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.itoplugin.data.ItoModel;
import com.renlerex.saf.plugins.itoplugin.data.ItoModelFactory;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.ui.ItoView;
import com.renlerex.saf.plugins.itoplugin.ui.ItoView.UpdateStyle;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.modelhandling.actions.CloseModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.OpenModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.OpenRecommendedFilesAction;
import com.renlerex.saf.plugins.modelhandling.actions.SaveAsModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.SaveModelAction;
import com.renlerex.saf.plugins.modelhandling.ui.MultiModelSavePanel;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * ItoPlugin is an extension of the ModelHandlingPlugin and uses ItoSettings
 * as model.
 */
@ExtensionInterface
public final class ItoPlugin extends ModelHandlingPlugin<ItoSettings>
{
    /**
     * Appending PREFERENCE_VERSION gives each preference version its own key, so a folder stored
     * under one version is not read back under another; getLastReportingFolder reads this key and
     * setLastReportingFolder writes it.
     */
    private static final String lastReportFolderKey = "last-report-folder-"
        + Application.PREFERENCE_VERSION;

    /**
     * The description is filled in by the static block below, and getFile uses the filter's
     * default extension when it builds a fallback file name.
     */
    public static final FileTypeFilter ITO_FILE_FILTER = new FileTypeFilter("ito", null);
    static {
        // The block runs once when the class loads, before any instance exists, so resources are
        // fetched through the static getResources with the class rather than through the instance
        // bundle.
        String description =
            getResources(ItoPlugin.class).getString("ItoPlugin.FileDescription");
        ITO_FILE_FILTER.setDescription(description);
    }

    public static final String JAVASCRIPT_FUNCTION = "function getValue(row, components)";

    /**
     * Created by the first call to getInstance and reused by every later call, including the
     * static nested actions that reach the plugin through getInstance.
     */
    private static ItoPlugin instance = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResourceType()
    {
        // The same enum name is used as the resource type when the save action wraps files in a
        // ResourceFile.
        return ResourceType.InformationTakeoff.name();
    }

    /**
     * Refilled on each product-model MODEL_OPENED event with the settings stored in that model's
     * ItoModel; activateSettings and updateSaveAction use it to keep the save action disabled for
     * these settings.
     */
    private final ArrayList<ItoSettings> modelSettings = new ArrayList<ItoSettings>();

    /**
     * Built by getView. update reads this field directly, so an event that arrives before the view
     * exists does not build it.
     */
    private ItoView view = null;

    /**
     * Lazily creates the singleton; the private constructor means every caller receives this same
     * instance.
     */
    public static ItoPlugin getInstance()
    {
        if (instance == null) {
            instance = new ItoPlugin();
        }
        return instance;
    }

    /**
     * The default is the ITO.DIR folder under the user data directory, unless ApplicationPaths
     * maps "ito_definition_directory" to another path. If the resulting folder does not exist, the
     * base default is used; unlike getDefaultTemplateFolder, nothing is created here.
     */
    @Override
    protected File getDefaultModelPath()
    {
        File ito_dir = new File(Application.getUserDataDirectory(), res.getString("ITO.DIR"));
        File default_dir = new File(ApplicationPaths.getPath("ito_definition_directory",
            ito_dir.getAbsolutePath()));
        if (default_dir.exists()) {
            return default_dir;
        } else {
            return super.getDefaultModelPath();
        }
    }

    /**
     * When the base plugin has no file for the settings, a relative file is built from the name
     * and the filter's default extension, so settings named Walls give Walls plus a dot and that
     * extension. SaveItoSettingsAction treats such a non-absolute file as new.
     */
    @Override
    public File getFile(ItoSettings theSettings)
    {
        File theResult = super.getFile(theSettings);
        if (theResult == null) {
            theResult = new File(theSettings.getName() + "." + ITO_FILE_FILTER.getDefaultExtension());
        }
        return theResult;
    }

    /**
     * Creates a new ItoPlugin.
     */
    private ItoPlugin()
    {
        // The factory passed to the base class supplies the ItoSettings that the base plugin
        // creates.
        super(new ItoModelFactory());

        setFileFilter(ITO_FILE_FILTER);

        // Several settings can be open at the same time; activateSettings chooses which one is
        // current.
        setMultiModelEnabled(true);

        // Each action receives this plugin while it is still being constructed; the later
        // getSaveAction, getCloseAction and similar calls return these instances.
        setOpenAction(new OpenItoModelAction(this));
        setSaveAction(new SaveItoSettingsAction(this));
        setSaveAsAction(new SaveAsItoSettingsAction(this));
        setCloseAction(new CloseItoSettingsAction(this));
        setOpenRecommendedFileAction(new OpenRecommendedItoSettingsAction(this));
        // Registers the icon that the open dialog shows for files ending in .ito; because the
        // constructor runs only once for the singleton, it is registered a single time.
        SafOpenDialog.registerIcon(".ito", Icons.getIcon("/icons/file/information_takeoff_16x16.png"));
    }

    /**
     * On first call the view is created and updated at once with REPAINT_AND_VISUALIZE, so callers
     * receive a filled view.
     */
    public ItoView getView()
    {
        if (view == null) {
            view = new ItoView(this);
            view.update(UpdateStyle.REPAINT_AND_VISUALIZE);
        }
        return view;
    }

    //
    //
    // Resource handling
    //
    //
    @Override
    public ResourceBundle initResources(Locale locale)
    {
        // Combines the base plugin's bundle with this plugin's own ItoPlugin bundle for the same
        // locale.
        return new BackwardLinkedResourceBundle(super.initResources(locale),
            ResourceBundle.getBundle("com.renlerex.saf.plugins.itoplugin.res.ItoPlugin", locale));
    }

    //
    //
    // Setup and shutdown
    //
    //
    @Override
    public void exit()
    {
        // nothing
    }

    /**
     * The settings are first removed from the plugin's list. They are deleted only when they
     * belong to a model, so settings loaded from a standalone file are just dropped.
     */
    @Override
    public void removeModel(ItoSettings theSettings)
    {
        super.removeModel(theSettings);
        if (theSettings.getModel() != null) {
            theSettings.delete();
        }
    }

    /**
     * A public selection always visualizes; internal callers use activateSettings with false to
     * skip this.
     */
    @Override
    public void setCurrentModel(ItoSettings theSettings)
    {
        activateSettings(theSettings, true);
    }

    /**
     * Marks the settings active in the product model's ItoModel, makes them current in the base
     * plugin, sets the enabled state of save, save-as and close, registers them, and updates the
     * view. The settings must be non-null and not deleted by the time addItoSettings runs, or it
     * throws IllegalStateException.
     */
    private void activateSettings(ItoSettings theSettings, boolean doVisualisation)
    {
        // getItoModel returns null without a product model and otherwise may create and add an
        // ItoModel, so this step can change the product model.
        ItoModel theItoModel = getItoModel();
        if (theItoModel != null) {
            theItoModel.setActiveSettings(theSettings);
            theItoModel.addItoSettings(theSettings);
        }

        super.setCurrentModel(theSettings);

        // Settings that came with the product model are not saved separately.
        getSaveAction().setEnabled(
            theSettings != null && theSettings.isModified(true) && theSettings.isSavable()
                && !modelSettings.contains(theSettings));
        // Save-as stays available for settings that came with the product model, since saving
        // under a new name writes a separate file.
        getSaveAsAction().setEnabled(theSettings != null && theSettings.isSavable());
        getCloseAction().setEnabled(getCurrentModel() != null);

        // With addToItoModel set to true, settings not yet open are also added to the ItoModel.
        // For settings already in the plugin's list this call does nothing.
        addItoSettings(theSettings, true);

        // REPAINT_NO_VISUALIZATION is used unless the caller asked for visualisation.
        UpdateStyle theStyle = UpdateStyle.REPAINT_NO_VISUALIZATION;
        if (doVisualisation) {
            theStyle = UpdateStyle.REPAINT_AND_VISUALIZE;
        }
        getView().update(theSettings, theStyle);
    }

    /**
     * The base class updates the modified state first, then the save action is narrowed again for
     * settings that came with the product model.
     */
    @Override
    public void setModelModified(boolean modified)
    {
        super.setModelModified(modified);
        updateSaveAction();
    }

    /**
     * This only ever disables the action: if it is already disabled it stays so, and if it is
     * enabled it stays enabled only while a current setting exists and is not in modelSettings.
     */
    private void updateSaveAction()
    {
        // Disable saving for settings that came with the product model
        final SaveModelAction saveModelAction = getSaveAction();
        if (saveModelAction.isEnabled()) {
            final ItoSettings modified = getCurrentModel();
            saveModelAction.setEnabled(modified != null && !modelSettings.contains(modified));
        }
    }

    /**
     * Returns a {@link CommitablePanel} to be displayed when ito models are about to be closed. Note that the panel
     * will not be shown if there are no modified ito models.
     * 
     * @return A commitable panel to be used when closing ito models or null if no ito models are modified
     */
    @Override
    public CommitablePanel getCommitablePanelForClosing(boolean exiting)
    {
        // Builds one multi-model save panel over every modified settings file. The title key
        // switches to the OnlyOne variant when exactly one file is modified.
        List<ItoSettings> theModifiedFiles = getModifiedFiles();
        if (theModifiedFiles != null && theModifiedFiles.size() > 0) {
            String theTitleKey =
                theModifiedFiles.size() == 1 ? "MultiModelSavePanel.panelTitle.OnlyOne"
                    : "MultiModelSavePanel.panelTitle";

            Icon theIcon = getIcon(getString("pluginIcon"));
            // Going back is allowed only when the product model plugin reports that it has no
            // model.
            boolean allowBack = !ProductModelHandlingPlugin.getInstance().isModel();
            MultiModelSavePanel<ItoSettings> theSavePanel =
                new MultiModelSavePanel<>(this, theModifiedFiles, true,
                    getString(theTitleKey), theIcon, allowBack);
            // The panel is given the order value 300 before it is returned.
            theSavePanel.setOrder(300);
            return theSavePanel;
        }
        return null;
    }

    /**
     * Returns all classification names required by the loaded ito models.
     * @return A Set of required classification names.
     */
    @Override
    public Set<String> getRequiredClassificationNames()
    {
        // Returns an empty set when there is no model list. Otherwise it collects the
        // classification of each ClassificationPluginTask in every open settings; the HashSet
        // removes duplicates, so two settings that both require Rooms give a set with Rooms once.
        List<ItoSettings> theSettings = getModels();
        if (theSettings == null) {
            return Collections.emptySet();
        }
        Set<String> theRequiredNames = new HashSet<String>();
        for (ItoSettings theCurrent : theSettings) {
            for (PluginTask theTask : theCurrent.getPluginTasks()) {
                if (theTask instanceof ClassificationPluginTask) {
                    theRequiredNames.add(((ClassificationPluginTask) theTask).getClassification());
                }
            }
        }
        return theRequiredNames;
    }

    @Override
    public void update(PluginStateChangedEvent theEvent)
    {
        // The base handler runs first. updateSaveAction follows on every event, so nothing the
        // base handler does can leave saving enabled for settings that came with the product
        // model.
        super.update(theEvent);
        updateSaveAction();
        PlugInInterface theSender = theEvent.getPlugin();

        // A busy-state change sent by this plugin only refreshes the view's actions. Every other
        // event goes through the type checks below, and all events are still forwarded to the view
        // at the end.
        if ((theEvent instanceof PluginBusyStateChangedEvent) && (theSender == this)) {
            getView().updateActions();
        } else {
            boolean isCheckingPlugin = (theSender == CheckingPlugin.getInstance());
            boolean isProductModelPlugin = (theSender == ProductModelHandlingPlugin.getInstance());
            boolean isItoPlugin = (theSender == this);

            // Model-handling events are handled only when they come from the product model plugin,
            // this plugin or the checking plugin; events from other senders fall through to the
            // checking and CAD branches.
            if ((isProductModelPlugin || isItoPlugin || isCheckingPlugin)
                && (theEvent instanceof ModelHandlingPluginStateChangedEvent)) {
                // model handling event from one of the relevant plugins
                ModelHandlingPluginStateChangedEvent theModelHandlingEvent =
                    (ModelHandlingPluginStateChangedEvent) theEvent;
                ModelHandlingPluginStateEventTypes theStateEvent =
                    ((ModelHandlingPluginStateChangedEvent) theEvent).getType();

                if (theStateEvent == ModelHandlingPluginStateEventTypes.MODEL_OPENED) {
                    if (isProductModelPlugin) {
                        // Looks up the ItoModel already stored in the newly opened product model
                        // without creating one, unlike getItoModel.
                        ItoModel theItoModel =
                            ProductModelHandlingPlugin.getInstance().getCurrentModel().find(
                                ItoModel.class, null);
                        if (theItoModel != null) {
                            ItoSettings[] theSettings = theItoModel.getItoSettings();
                            // The list is cleared before it is refilled, so only settings from the
                            // product model just opened count as embedded.
                            modelSettings.clear();
                            for (ItoSettings theCurrentSetting : theSettings) {
                                // The flag false skips re-adding to the ItoModel, because these
                                // settings were read from that ItoModel.
                                addItoSettings(theCurrentSetting, false);
                                modelSettings.add(theCurrentSetting);
                            }
                            ItoSettings theActiveSettings = theItoModel.getActiveSettings();
                            if (theActiveSettings != null) {
                                // The stored active settings become current without visualisation;
                                // their addItoSettings call inside activateSettings does nothing,
                                // since the loop above has already added them.
                                activateSettings(theActiveSettings, false);
                            }
                        }

                        getView().update(UpdateStyle.REPAINT_NO_VISUALIZATION);
                        // Relation names are restored after each open, matching the storing done
                        // on MODEL_TO_BE_SAVED.
                        restoreRelationNamesFor(theModelHandlingEvent.getModel());
                    } else if (isItoPlugin) {
                        // Settings opened through this plugin get a full repaint with
                        // visualisation and a refreshed task panel.
                        getView().update(UpdateStyle.REPAINT_AND_VISUALIZE);
                        getView().updateTaskPanel(true);
                        restoreRelationNamesFor(theModelHandlingEvent.getModel());
                    } else if (isCheckingPlugin) {
                        getView().update(UpdateStyle.REPAINT_NO_VISUALIZATION);
                    }
                } else if (theStateEvent == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED) {
                    if (isProductModelPlugin) {
                        // A change to the product model can delete components, so every open
                        // settings drops references to deleted components and is marked out of
                        // sync, and the view then visualizes all settings that are not in sync.
                        for (ItoSettings theSetting : getModels()) {
                            theSetting.removeReferencesToDeletedComponents();
                            theSetting.setInSync(false);
                        }
                        getView().update(UpdateStyle.REPAINT_VISUALIZE_ALL_NOT_IN_SYNC);
                    }
                } else if (theStateEvent == ModelHandlingPluginStateEventTypes.CAN_MODEL_BE_CLOSED) {
                    if (isItoPlugin) {
                        // Before this plugin closes its current settings, modified savable
                        // settings are offered in a save dialog. If the dialog returns false, the
                        // event is cancelled and the close does not go ahead.
                        ItoSettings theItoSettings = getCurrentModel();
                        if (theItoSettings != null
                            && theItoSettings.isModified(false)
                            && theItoSettings.isSavable()) {
                            Vector<ItoSettings> savingList = new Vector<ItoSettings>();
                            savingList.add(theItoSettings);
                            if (!launchSavingDialog(savingList, SwingUtilities.getWindowAncestor(getView().getViewPanel()))) {
                                theModelHandlingEvent.cancel();
                            }
                        }
                    }
                } else if (theStateEvent == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) {
                    if (isItoPlugin) {
                        // When settings remain but none is current, the first in the list is
                        // activated. Otherwise, when no settings are left or one is still current,
                        // the view is cleared.
                        if (isItoPlugin && !getModels().isEmpty() && getCurrentModel() == null) {
                            // if there is no currently active model, activate
                            // the first one in the list
                            activateSettings(getModels().get(0), false);
                            getView().update(UpdateStyle.REPAINT_AND_VISUALIZE);
                        } else {
                            getView().update(UpdateStyle.CLEAR);
                        }
                    } else if (isCheckingPlugin) {
                        getView().update(UpdateStyle.REPAINT_NO_VISUALIZATION);
                    }
                } else if (isProductModelPlugin
                    && (theStateEvent == ModelHandlingPluginStateEventTypes.MODEL_ABOUT_TO_CLOSE)) {
                    // Before the product model closes, all open settings are closed through the
                    // close action; the list is copied into an array first and handed over in one
                    // call.
                    List<ItoSettings> settings = getModels();
                    if (!settings.isEmpty()) {
                        ItoSettings[] theSettings = settings.toArray(new ItoSettings[settings.size()]);
                        getCloseAction().closeModels(theSettings);
                    }
                } else if (isItoPlugin
                    && (theStateEvent == ModelHandlingPluginStateEventTypes.MODEL_CREATED)) {
                    getView().update(UpdateStyle.REPAINT_AND_VISUALIZE);
                } else if (isItoPlugin
                    && (theStateEvent == ModelHandlingPluginStateEventTypes.MODEL_SAVED)) {
                    // refresh the view after saving
                    getView().update(UpdateStyle.REPAINT_AND_VISUALIZE);
                } else if (theStateEvent == ModelHandlingPluginStateEventTypes.MODEL_TO_BE_SAVED) {
                    // Runs for a MODEL_TO_BE_SAVED event from any of the three senders, whether
                    // the event carries one settings or a product model that holds settings.
                    storeRelationNamesFor(theModelHandlingEvent.getModel());
                }
            } else if (isCheckingPlugin && (theEvent instanceof CheckingPluginStateChangedEvent)) {
                // Only the end of a checking run triggers a repaint; other checking event types
                // are ignored.
                CheckingPluginStateChangedEvent theCheckingPluginEvent =
                    (CheckingPluginStateChangedEvent) theEvent;
                if (theCheckingPluginEvent.getType() == CheckingPluginStateEventTypes.CHECKING_ENDED) {
                    getView().update(UpdateStyle.REPAINT_NO_VISUALIZATION);
                }
            } else if (theEvent instanceof CadPluginStateChangedEvent) {
                CadPluginStateChangedEvent theCadEvent = (CadPluginStateChangedEvent) theEvent;
                // This branch does not check the sender. Only when an import has finished on a
                // fresh model, and the session is not a viewer, are all fixed recommended files
                // opened.
                if (theCadEvent.getType() == CadPluginStateEventTypes.IMPORT_ENDED && theCadEvent.isFreshModel()) {
                    if (!Session.isViewer()) {
                        getOpenRecommendedAction().openAllFixedFiles();
                    }
                }
            }
        }

        // Every event reaches the view if it has been created; this direct field check avoids
        // building the view just to deliver an event.
        if (view != null) {
            view.plugInChanged(theEvent);
        }
    }

    /**
     * Restores relation names on a single settings, or on every ItoSettings entity of a product
     * model. Any other model type, or null, is ignored, and the same applies to
     * storeRelationNamesFor.
     */
    private void restoreRelationNamesFor(IModel theModel)
    {
        if (theModel instanceof ItoSettings) {
            ((ItoSettings) theModel).restoreRelationNames();
        } else if (theModel instanceof SModel) {
            for (Enumeration<ItoSettings> theSettings = ((SModel) theModel).getEntities(ItoSettings.class); theSettings.hasMoreElements();) {
                theSettings.nextElement().restoreRelationNames();
            }
        }

    }

    /**
     * Stores the relation names of the given settings, or of all settings in the given model, before saving.
     * 
     * @param theModel
     *            the settings or the model containing settings
     */
    private void storeRelationNamesFor(IModel theModel)
    {
        // Any other model type, or null, is left untouched.
        if (theModel instanceof ItoSettings) {
            ((ItoSettings) theModel).storeRelationNames();
        } else if (theModel instanceof SModel) {
            for (Enumeration<ItoSettings> theSettings = ((SModel) theModel).getEntities(ItoSettings.class); theSettings.hasMoreElements();) {
                theSettings.nextElement().storeRelationNames();
            }
        }
    }

    /**
     * Returns null when no product model is open. Otherwise it returns the model's ItoModel, and
     * when none exists it creates one and adds it to the product model, so a second call finds the
     * same instance.
     */
    public ItoModel getItoModel()
    {
        ItoModel theItoModel = null;
        SModel theModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (theModel != null) {
            theItoModel = theModel.find(ItoModel.class, null);
            if (theItoModel == null) {
                theItoModel = new ItoModel();
                theModel.add(theItoModel);
            }
        }
        return theItoModel;
    }

    /**
     * Throws IllegalStateException for null or deleted settings. Settings already in the plugin's
     * list are ignored; new ones are optionally put into the product model's ItoModel and then
     * added to the plugin. The returned value is false on every path.
     */
    public boolean addItoSettings(ItoSettings theModel, boolean addToItoModel)
    {
        if (theModel == null) {
            throw new IllegalStateException("Trying to add null ItoSettings");
        } else if (theModel.isDeleted()) {
            throw new IllegalStateException("Trying to add deleted ItoSettings");
        }

        boolean theReturnValue = false;

        if (!getModels().contains(theModel)) {
            if (addToItoModel) {
                // With no product model open, getItoModel returns null and the settings are added
                // to the plugin only.
                ItoModel theItoModel = getItoModel();
                if (theItoModel != null) {
                    theItoModel.addItoSettings(theModel);
                }
            }

            // The ItoModel is updated before addModel, so it already holds the settings when the
            // plugin's list changes.
            addModel(theModel);

            // fire event
            new ModelHandlingPluginStateChangedEvent<ItoSettings>(this, this, theModel,
                ModelHandlingPluginStateEventTypes.MODEL_OPENED);
        }

        return theReturnValue;
    }

    /**
     * Uses the ITO.TPL.DIR folder under the user data directory unless ApplicationPaths maps
     * "ito_template_directory" elsewhere, and creates the folder and any missing parents when it
     * does not exist yet.
     */
    public File getDefaultTemplateFolder()
    {
        File theITODir = Application.getUserDataDirectory();
        String theDefaultPath = new File(theITODir, res.getString("ITO.TPL.DIR")).getAbsolutePath();
        File theITODefaultDir =
            new File(ApplicationPaths.getPath("ito_template_directory", theDefaultPath));

        if (!theITODefaultDir.exists()) {
            theITODefaultDir.mkdirs();
        }
        return theITODefaultDir;
    }

    /**
     * A stored path is used only if it still exists. Otherwise the ITO.DIR folder under the user
     * data directory is returned, after it is created when missing, so a deleted report folder
     * falls back there.
     */
    public File getLastReportingFolder()
    {
        String lastReportDirectory = userPref.get(lastReportFolderKey, null);
        File f = null;
        if (lastReportDirectory != null) {
            f = new File(lastReportDirectory);
        }
        if (f == null || !f.exists()) {
            // fall back to the ITO directory
            f = new File(Application.getUserDataDirectory(), res.getString("ITO.DIR"));
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return f;
    }

    /**
     * A null folder is ignored and leaves the stored preference as it was; otherwise the absolute
     * path is stored.
     */
    public void setLastReportingFolder(File lastReportingFolder)
    {
        if (lastReportingFolder != null) {
            userPref.put(lastReportFolderKey,
                lastReportingFolder.getAbsolutePath());
        }
    }

    @Override
    public Collection<StatefulResource> getRecommendedFiles()
    {
        // A viewer session has no role plug-in (RolePlugin.getInstance() is null), so no recommended files.
        RolePlugin rolePlugin = RolePlugin.getInstance();
        // With a role plug-in present, the current role's ito resources are returned, asked for
        // with the argument true.
        return rolePlugin == null ? Collections.<StatefulResource>emptyList()
            : rolePlugin.getCurrentRole().getItos(true);
    }

    /**
     * Adds no behaviour of its own; it specializes the generic recommended-files action for
     * ItoSettings and is installed by the constructor.
     */
    private class OpenRecommendedItoSettingsAction extends OpenRecommendedFilesAction<ItoSettings>
    {
        private static final long serialVersionUID = 1L;

        /**
         * {@inheritDoc}
         */
        public OpenRecommendedItoSettingsAction(ModelHandlingPlugin<ItoSettings> plugin)
        {
            super(plugin);
        }
    }

    private static final class SaveItoSettingsAction extends SaveModelAction
    {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings("unchecked")
        public SaveItoSettingsAction(ItoPlugin plugin)
        {
            super(plugin);
        }

        /**
         * Settings that belong to a model are not saved directly: a copy is built, linked to the
         * original's file, saved through the base action, and on success the original takes over
         * the written file. Settings without a model are saved as they are.
         */
        public boolean saveSettings(ItoSettings theSettings, Component parentComponent)
        {
            ItoSettings theModelToSave = theSettings;
            boolean theCreateCopy = (theSettings.getModel() != null);
            if (theCreateCopy) {
                // The copy receives the original's version, so the written file carries the same
                // version.
                theModelToSave = new ItoSettings(theSettings);
                theModelToSave.setVersion((Version) theSettings.getVersion());
                File theFile = ((ModelHandlingPlugin<ItoSettings>) plugin).getFile(theSettings);
                // The copy counts as new when the original is new, has no file, or has only a
                // relative file such as the name-based fallback from getFile.
                theModelToSave.setIsNew(((Model) theSettings).getIsNew() || (theFile == null) || !theFile.isAbsolute());
                ((ModelHandlingPlugin<ItoSettings>) plugin).setResource(new ResourceFile(theFile,
                    ResourceType.InformationTakeoff.name()), theModelToSave);
            }

            // The file is looked up again from the original; if it exists it is set on whatever is
            // saved, and the original's modified state is copied across.
            File theFile = ((ModelHandlingPlugin<ItoSettings>) plugin).getFile(theSettings);
            if (theFile != null) {
                try {
                    theModelToSave.setFile(theFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                theModelToSave.setModified(theSettings.isModified(true));
            }

            // The base action writes either the original or the copy, and its result is what this
            // method returns.
            boolean theReturnValue = super.saveModel(theModelToSave, parentComponent);

            // After a successful save of a copy, the original is pointed at the written file,
            // marked clean and not new, and the copy is dropped from the plugin again. A
            // failure here is only printed, and the save still counts as successful.
            if (theReturnValue && theCreateCopy) {
                theSettings.setModified(false);
                // point original to the new file
                try {
                    File theNewFile = theModelToSave.getFile();
                    theSettings.setFile(theNewFile);
                    ((ModelHandlingPlugin<ItoSettings>) plugin).setResource(new ResourceFile(
                        theNewFile, ResourceType.InformationTakeoff.name()), theSettings);
                    theSettings.setIsNew(false);
                    ((ModelHandlingPlugin<ItoSettings>) plugin).removeModel(theModelToSave);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After a successful copy save this action is disabled, because the original has
                // just been marked unmodified.
                setEnabled(false);
            }
            return theReturnValue;
        }

        /**
         * Any model passed here is cast to ItoSettings, so another model type fails with
         * ClassCastException.
         */
        @Override
        public boolean saveModel(IModel model, Component parentComponent)
        {
            return this.saveSettings((ItoSettings) model, parentComponent);
        }
    }

    private static final class SaveAsItoSettingsAction extends SaveAsModelAction
    {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings("unchecked")
        public SaveAsItoSettingsAction(ItoPlugin plugin)
        {
            super(plugin);
        }

        /**
         * Delegates to the base save-as, and on success repaints and visualizes the view through
         * the singleton, since this static class holds no view reference.
         */
        public boolean saveAsSettings(ItoSettings model, File file, boolean closeAfterSave,
            Component parentComponent)
        {
            boolean theReturnValue = super.saveAsModel(model, file, closeAfterSave, parentComponent);
            if (theReturnValue) {
                ItoPlugin.getInstance().getView().update(UpdateStyle.REPAINT_AND_VISUALIZE);
            }
            return theReturnValue;
        }

        @Override
        public boolean saveAsModel(IModel model, File file, boolean closeAfterSave, Component parentComponent)
        {
            return this.saveAsSettings((ItoSettings) model, file, closeAfterSave, parentComponent);
        }
    }

    private static final class CloseItoSettingsAction extends CloseModelAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        public CloseItoSettingsAction(ModelHandlingPlugin plugin)
        {
            // Uses the shared CloseModelAction resource keys for name, description and icon, and
            // passes 1 as the final constructor argument.
            super(plugin, "CloseModelAction.NAME",
                "CloseModelAction.SHORT_DESCRIPTION", "CloseModelAction.SMALL_ICON", 1);
        }

        /**
         * Synchronized, so two closes through this action do not interleave. After the base close,
         * the product model's ItoModel is deleted when it no longer holds any ItoSettings.
         */
        public synchronized void closeSettings(Component parentComponent, ItoSettings model, boolean removeFile)
        {
            super.closeModel(parentComponent, model, removeFile);

            ItoModel theItoModel = getInstance().getItoModel();
            if (theItoModel != null) {
                if (theItoModel.find(ItoSettings.class) == null) {
                    theItoModel.delete();
                }
            }
        }

        /**
         * Casts to ItoSettings, so a model of another type fails with ClassCastException.
         */
        @Override
        public void closeModel(Component parentComponent, IModel model, boolean removeFile)
        {
            this.closeSettings(parentComponent, (ItoSettings) model, removeFile);
        }
    }

    /**
     * Sets the inherited isMultiSelection flag, which matches the multi-model mode enabled in the
     * plugin constructor.
     */
    private static final class OpenItoModelAction extends OpenModelAction<ItoSettings>
    {
        private static final long serialVersionUID = 1L;

        private OpenItoModelAction(ModelHandlingPlugin<ItoSettings> plugin)
        {
            super(plugin, 1);
            isMultiSelection = true;
        }
    }

}
