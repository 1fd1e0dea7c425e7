/*
 * Acts as the single shared rule-set (.cset) plug-in. It opens, saves and closes rule-set models,
 * runs checks and keeps the checking views and actions current. Plug-in events enter through
 * update. There they are dispatched by type to handlers that sync the open rule sets with the
 * product model, track whether results still match the models, and toggle the open actions while a
 * check runs. After that, every event is passed on to all actions and views. The plug-in also
 * holds the current result selection, the comment-format preferences and a map from constraint
 * class names to library ids read from jar manifests.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.CheckingProjectInterface;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.BackwardLinkedResourceBundle;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.settings.BooleanSetting;
import com.renlerex.saf.core.settings.PreferencesSettings;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingChangeListener;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.Settings;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.core.settings.ui.ShowSettingsAction;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.actions.CheckDesignAction;
import com.renlerex.saf.plugins.checkingplugin.actions.CheckModelAction;
import com.renlerex.saf.plugins.checkingplugin.actions.CheckSelectedAction;
import com.renlerex.saf.plugins.checkingplugin.actions.CloseMultipleCsetsAction;
import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.checkingplugin.actions.OpenRecommendedRuleSetsAction;
import com.renlerex.saf.plugins.checkingplugin.actions.OpenRuleSetAction;
import com.renlerex.saf.plugins.checkingplugin.actions.SaveMultipleCsetsAction;
import com.renlerex.saf.plugins.checkingplugin.actions.SaveMultipleCsetsAsAction;
import com.renlerex.saf.plugins.checkingplugin.actions.WriteReportAction;
import com.renlerex.saf.plugins.checkingplugin.ui.ResultSummaryViewPanel;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.csetfactoryplugin.CsetFactoryPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.modelhandling.ui.MultiModelSavePanel;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Serves as the entry point of the checking plugin.
 */
@ExtensionInterface
public class CheckingPlugin extends ModelHandlingPlugin<ConstraintModel> implements SettingChangeListener
{
    /**
     * Read once at class initialisation from the command line; when present it forces
     * isShowGateKeeperRules to true whatever setShowGateKeeperRules was given.
     */
    private static final boolean showGateKeeperFromCommandLine = Application.hasCommandLineArgument("-showgk");

    /**
     * Shared static filter for rule-set files; the constructor sets its localized description and
     * findRulesetInDirectory uses it to match candidates.
     */
    public static final FileTypeFilter RULE_SET_FILTER = new FileTypeFilter("cset");

    /**
     * Lazily created by getInstance on first call and reused afterwards.
     */
    private static CheckingPlugin instance = null;

    /** User preference key for the last report folder */
    private static final String lastReportFolderKey =
        "last-report-folder-" + Application.PREFERENCE_VERSION;

    /**
     * Preference-backed store for the comment settings below; loaded in the constructor and
     * written one setting at a time from valueCommited.
     */
    private final Settings settings = new PreferencesSettings(CheckingPlugin.class);
    /**
     * Groups the five comment flags so that a single settings panel and dialog can show them
     * together.
     */
    private final SettingGroup commentSettingGroup = new SettingGroup("comment");
    /**
     * Each flag below chooses one piece of text added to a result comment and is read through the
     * matching isShow...InComment getter; the second argument is its default before any saved
     * preference.
     */
    private final BooleanSetting includeRuleNameSetting = new BooleanSetting("include-rule-name", true);
    private final BooleanSetting includeRuleDescriptionSetting =
        new BooleanSetting("include-rule-description", false);
    private final BooleanSetting includeCategorySetting =
        new BooleanSetting("include-catagories", false);
    private final BooleanSetting includeIssueNameSetting =
        new BooleanSetting("include-issue-name", false);
    private final BooleanSetting includeIssueDescriptionSetting =
        new BooleanSetting("include-issue-description", true);

    /**
     * Actions
     */
    private CheckModelAction checkModelAction;
    private CheckSelectedAction checkSelectedAction;
    private WriteReportAction writeReportAction;
    private ConvertToPresentationAction convertToPresentationAction = null;

    /**
     * Views
     */
    private ConstraintParametersView parametersView = null;
    private CheckedComponentsView checkedComponentsView = null;
    private ResultSummaryView resultSummaryView = null;
    private CheckingView checkingView = null;
    private ConstraintResultsView resultsView = null;
    private ConstraintToolsView toolsView = null;
    private ConstraintReportView reportView = null;
    private ReportFiller reportFiller = null;
    private ReportingSettings reportingSettings = null;

    /**
     * Holds the results selected in the views; callers only get a read-only view through
     * getCurrentConstraintResult, and setCurrentConstraintResult replaces its contents.
     */
    private final Vector<ConstraintControlInterface> currentConstraintResults = new Vector<>();
    /**
     * Maps a fully qualified constraint class name to the library id of the first jar that listed
     * it; filled by setConstraintLibIDMap and read by getConstraintLibID.
     */
    private HashMap<String, String> constraintLibIdMap = new HashMap<>();

    /**
     * Sync status of the results relative to the checked models.
     */
    private boolean resultsInSync = true;
    
    /**
     * Set through setShowGateKeeperRules; isShowGateKeeperRules also honours the command-line
     * flag.
     */
    private boolean showGateKeeperRules = false;

    /**
     * Written under the plug-in's monitor in setState; isChecking treats both CHECKING and
     * CANCELING as busy.
     */
    private State state = State.IDLE;

    private CheckDesignAction checkingAction;
    /**
     * The checking state of the checking plug-in.
     */
    public static enum State
    {
        /** No checking is currently going on. */
        IDLE,

        /**
         * The checking plug-in is currently waiting for a checking state update from the background.
         */
        CHECKING,

        /**
         * The checking plug-in is currently waiting for a checking state update from the background
         * and the current checking is in the cancelling process.
         */
        CANCELING
    }

    /**
     * Constructs a new instance of the checking plugin.
     */
    private CheckingPlugin(CsetFactoryPlugin factory)
    {
        // The rule-set factory passed here is what the base class uses to create ConstraintModel
        // instances.
        super(factory);
        setMultiModelEnabled(true);

        setFileFilter(RULE_SET_FILTER);
        // The filter is static, so each construction rewrites its description with the current
        // locale's text.
        RULE_SET_FILTER.setDescription(getString("OpenModelAction.RULE_SET"));
        SafOpenDialog.registerIcon(".cset",
            Icons.getIcon("/icons/toolbar/constraint_set_16x16.png"));

        setSaveAction(new SaveMultipleCsetsAction(this));
        setCloseAction(new CloseMultipleCsetsAction(this));
        setSaveAsAction(new SaveMultipleCsetsAsAction(this));
        setOpenAction(new OpenRuleSetAction(this));
        setOpenRecommendedFileAction(new OpenRecommendedRuleSetsAction(this));
        
        // The order of these additions is the order in which the comment flags reach the settings
        // group and its panel.
        commentSettingGroup.addSetting(this.includeRuleNameSetting);
        commentSettingGroup.addSetting(this.includeRuleDescriptionSetting);
        commentSettingGroup.addSetting(this.includeCategorySetting);
        commentSettingGroup.addSetting(this.includeIssueNameSetting);
        commentSettingGroup.addSetting(this.includeIssueDescriptionSetting);

        settings.addSettingGroup(commentSettingGroup);
        // Saved values are loaded before the listener is registered, so only changes made after
        // construction reach valueCommited and get saved.
        settings.load();

        settings.addSettingChangeListener(this);
    }

    /**
     * Returns the one plug-in instance, building it with a new rule-set factory the first time it
     * is called.
     */
    public static CheckingPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new CheckingPlugin(new CsetFactoryPlugin());
        }
        return instance;
    }

    @Override
    public String getResourceType()
    {
        return ResourceType.Ruleset.name();
    }
    
    @Override
    public PluginSettingsPanel[] getSettingsPanels()
    {
        // Viewer sessions get no settings panel at all, and getShowSettingsActions returns nothing
        // for them either.
        if (Session.isViewer())
        {
            return new PluginSettingsPanel[0];
        }
        // Only the comment group is shown; "SettingPanel." is the prefix used to look up its
        // labels in the plug-in resources.
        return new PluginSettingsPanel[] { new SettingsPanel(commentSettingGroup, getResources(),
            "SettingPanel.") };
    }
    
    @Override
    public ShowSettingsAction[] getShowSettingsActions()
    {
        if (Session.isViewer())
        {
            return new ShowSettingsAction[0];
        }
        ShowSettingsAction action = new ShowSettingsAction(this);
        // The dialog shows the group directly instead of in tabs, and it keeps the group name
        // visible even though there is only one group.
        action.setUseTabbedPaneInDialog(false);
        action.setForceGroupNames(true);
        return new ShowSettingsAction[]{action};
    }

    @Override
    public boolean hasSettingsPanels()
    {
        return true;
    }

    /**
     * Created on first use without a check, so reporting settings exist before any report is
     * written.
     */
    public ReportingSettings getReportingSettings()
    {
        if (reportingSettings == null)
        {
            reportingSettings = new ReportingSettings(false);
        }
        return reportingSettings;
    }

    @Override
    public Icon getIcon()
    {
        return Icons.getIcon("/icons/view/checking_view_16x16.png");
    }

    public boolean isShowRuleNameInComment()
    {
        return this.includeRuleNameSetting.getValue();
    }
    
    public boolean isShowRuleDescInComment()
    {
        return this.includeRuleDescriptionSetting.getValue();
    }

    public boolean isShowCatagoryInComment()
    {
        return this.includeCategorySetting.getValue();
    }
    
    
    public boolean isShowIssueNameInComment()
    {
        return this.includeIssueNameSetting.getValue();
    }
    
    public boolean isShowIssueDescInComment()
    {
        return this.includeIssueDescriptionSetting.getValue();
    }

    @Override
    public File getDefaultModelPath()
    {
        // The fallback is the localized RSET.DIR folder under the user data directory. It is used
        // only when no "ruleset_directory" path is configured.
        final String default_value =
            (new File(Application.getUserDataDirectory(), res.getString("RSET.DIR"))).getAbsolutePath();
        return new File(ApplicationPaths.getPath("ruleset_directory", default_value));
    }

    public State getState()
    {
        return state;
    }
    
    /**
     * Writing the state and calling notify under the plug-in's monitor wakes one thread waiting on
     * this object for a state change from a background check.
     */
    public void setState(State state, CheckDesignAction checkingAction)
    {
        this.checkingAction = checkingAction;
        synchronized (this)
        {
            // Setting IDLE here is what makes isChecking return false again.
            this.state = state;
            this.notify();
        }
    }

    public CheckDesignAction getCheckingAction()
    {
        return checkingAction;
    }
    
    public ReportFiller getReportFiller()
    {
        if (reportFiller == null)
        {
            // The reporting filler is created once and shared by all reports from this plug-in.
            reportFiller = new CheckingReportFiller();
        }
        return reportFiller;
    }

    /**
     * Returns the whole-model check action, which stopChecking and updateActions also use; it is
     * created on first request.
     */
    public CheckDesignAction getCheckDesignAction()
    {
        if (this.checkModelAction == null)
        {
            this.checkModelAction = new CheckModelAction(this);
        }
        return this.checkModelAction;
    }

    public CheckDesignAction getCheckDesignBySelectionBasketAction()
    {
        if (this.checkSelectedAction == null)
        {
            // The selection-based check starts disabled; it changes state only through
            // reactToPluginEvent in updateActions.
            this.checkSelectedAction = new CheckSelectedAction(this);
            this.checkSelectedAction.setEnabled(false);
        }
        return this.checkSelectedAction;
    }

    public WriteReportAction getWriteReportAction()
    {
        if (this.writeReportAction == null)
        {
            this.writeReportAction = new WriteReportAction(this);
        }
        return this.writeReportAction;
    }

    public ConvertToPresentationAction getConvertToPresentationAction()
    {
        if (this.convertToPresentationAction == null)
        {
            this.convertToPresentationAction = new ConvertToPresentationAction(this);
        }
        return this.convertToPresentationAction;
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        // Builds the plug-in bundle for the locale and links it to the base-class bundle, so that
        // keys from both can be resolved through a single bundle.
        ResourceBundle super_res = super.initResources(locale);
        ResourceBundle plugin_res =
            ResourceBundle.getBundle("com.renlerex.saf.plugins.checkingplugin.res.CheckingPlugin",
                locale);
        return new BackwardLinkedResourceBundle(super_res, plugin_res);
    }

    /**
     * Adds the given rule set models that are not yet open to the current product model and to
     * this plugin, and announces each of them as opened.
     * 
     * @param models the rule set models to add.
     */
    private void addModels(Collection<ConstraintModel> models)
    {
        // Newly opened rule sets are attached to whatever product model is current at the time of
        // the call.
        SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        for (ConstraintModel model : models)
        {
            // Models that are already open are skipped, so the same collection can be passed twice
            // without creating duplicates or repeated MODEL_OPENED events.
            if (!getModels().contains(model))
            {
                currentModel.add(model);
                this.addModel(model);

                File file = model.getFile();
                // A model with no file (for example, one embedded in the project) is added without
                // a file resource.
                if (file != null)
                {
                    this.setResource(new ResourceFile(file, ResourceType.Ruleset.name()), model);
                }

                // One MODEL_OPENED event is fired for each model actually added, and that event
                // comes back through update to refresh actions and views.
                firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<>(this,
                    this, model, ModelHandlingPluginStateEventTypes.MODEL_OPENED));
            }
        }
    }

    public boolean isResultsInSync()
    {
        return this.resultsInSync;
    }


    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getRequiredClassificationNames()
    {
        // Collects the union of classification names that any open rule set requests through a
        // ClassificationPluginTask; the set removes duplicates when two rule sets ask for the same
        // classification.
        Set<String> requiredClassificationNames = new HashSet<>();
        Iterator<? extends ConstraintModel> it = getModels().iterator();
        while (it.hasNext())
        {
            ConstraintModel cset = it.next();
            for (PluginTask task : cset.getPluginTasks())
            {
                if (task instanceof ClassificationPluginTask)
                {
                    requiredClassificationNames.add(((ClassificationPluginTask)task).getClassification());
                }
            }
        }

        return requiredClassificationNames;
    }

    @Override
    public File getFile(ConstraintModel model)
    {
        // The file registered with the base class wins; the model's own file is used only when
        // nothing was registered.
        File file = super.getFile(model);
        if (file == null)
        {
            file = model.getFile();
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(PluginStateChangedEvent event)
    {
        // The base class handles the event first; then one type-specific handler runs, and every
        // event, handled or not, is passed on to all actions and views.
        super.update(event);

        if (event instanceof ModelHandlingPluginStateChangedEvent)
        {
            handleModelEvent(event, (ModelHandlingPluginStateChangedEvent<ConstraintModel>)event);
        }
        else if (event instanceof CheckingPluginStateChangedEvent)
        {
            onCheckingEvent(event);
        }
        else if (event instanceof CadPluginStateChangedEvent)
        {
            onCadEvent(event);
        }
        else if (event instanceof ClassificationPluginStateChangedEvent)
        {
            onClassificationEvent((ClassificationPluginStateChangedEvent)event);
        }
        else if (event instanceof ProductModelHandlingPluginStateChangedEvent)
        {
            onProductModelEvent((ProductModelHandlingPluginStateChangedEvent)event);
        }

        updateActions(event);
        updateViews(event);
    }

    private void onProductModelEvent(ProductModelHandlingPluginStateChangedEvent event)
    {
        // Only the end of a volume calculation matters here; the summary panel refresh is queued
        // on the Swing event thread because the event may come from elsewhere.
        if (event.getType() == ProductModelHandlingPluginStateChangedEvent.EVENT_TYPE.VOLUME_CALCULATION_ENDED)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ResultSummaryViewPanel)getResultSummaryView().getViewPanel()).refresh();
                }
            });
        }
    }

    private void updateViews(PluginStateChangedEvent event)
    {
        // The parameters view gets only checking events from here; handleModelEvent sends it
        // MODEL_MODIFIED events separately.
        if (event instanceof CheckingPluginStateChangedEvent)
        {
            getParametersView().update(event);
        }

        getReportView().update(event);
        getToolsView().update(event);

        getCheckingView().update(event);
        getResultsView().update(event);
        getCheckedComponentsView().update(event);
        getResultSummaryView().update(event);
    }

    private void updateActions(PluginStateChangedEvent event)
    {
        // Each action decides its own enabled state from the event, so the order of the calls
        // below does not matter.
        getRevertAction().reactToPluginEvent(event);
        getDeleteAction().reactToPluginEvent(event);

        getCheckDesignAction().reactToPluginEvent(event);
        getCheckDesignBySelectionBasketAction().reactToPluginEvent(event);
        getWriteReportAction().reactToPluginEvent(event);
        getConvertToPresentationAction().reactToPluginEvent(event);      
    }

    private void onCadEvent(PluginStateChangedEvent event)
    {
        CadPluginStateChangedEvent cadEvent = (CadPluginStateChangedEvent)event;
        // Opening the fixed recommended rule sets happens only after a fresh import finishes, and
        // never in viewer mode.
        if (cadEvent.getType() == CadPluginStateEventTypes.IMPORT_ENDED
            && cadEvent.isFreshModel() && !Session.isViewer())
        {
            // Preconditions: Importing construction model, and Renlerex Model Checker is
            // not used in the viewer mode.
            getOpenRecommendedAction().openAllFixedFiles();
        }
    }

    private void onCheckingEvent(PluginStateChangedEvent event)
    {
        if (((CheckingPluginStateChangedEvent)event).getType() == CheckingPluginStateEventTypes.CHECKING_STARTED)
        {
            // Starting a check marks the results as in sync again, and opening rule sets is
            // blocked until CHECKING_ENDED turns both open actions back on.
            resultsInSync = true;

            getOpenAction().setEnabled(false);
            // The recommended-open action may be absent, so it is checked for null before being
            // enabled or disabled.
            if (getOpenRecommendedAction() != null)
                getOpenRecommendedAction().setEnabled(false);
        }
        else if (((CheckingPluginStateChangedEvent)event).getType() == CheckingPluginStateEventTypes.CHECKING_ENDED)
        {
            getOpenAction().setEnabled(true);
            if (getOpenRecommendedAction() != null)
                getOpenRecommendedAction().setEnabled(true);
        }
    }

    private void onClassificationEvent(ClassificationPluginStateChangedEvent event)
    {
        // Every classification event type except 5 refreshes the task panel.
        if (event.getType() != 5)
        {
            refreshTaskPanel();
        }
    }

    private void handleModelEvent(PluginStateChangedEvent event,
                                  ModelHandlingPluginStateChangedEvent<?> modelEvent)
    {
        // Events from the product-model plug-in keep the open rule sets in step with the project;
        // this plug-in's own close events only recompute the sync state.
        if ((modelEvent.getPlugin() instanceof ProductModelHandlingPlugin))
        {
            if (ModelHandlingPluginStateEventTypes.MODEL_ABOUT_TO_CLOSE == modelEvent.getType())
            {
                // Closing the project closes all open rule sets too; the list is copied into an
                // array first because closing changes getModels.
                ConstraintModel[] models =
                    getModels().toArray(new ConstraintModel[getModels().size()]);
                getCloseAction().closeModels(models);
            }
            else if (ModelHandlingPluginStateEventTypes.MODEL_OPENED == modelEvent.getType())
            {
                ProductModelFactory factory = ProductModelFactory.getInstance();
                // The project's own constraint models are opened through addModels and then marked
                // unmodified, so loading them does not count as an unsaved edit.
                CheckingProjectInterface project = (CheckingProjectInterface)factory.getModel();
                ConstraintModel[] models = project.getConstraintModels();

                addModels(Arrays.asList(models));

                for (int i = 0; i < models.length; ++i)
                {
                    models[i].setModified(false);
                }
                resultsInSync = true;
            }
            else if (ModelHandlingPluginStateEventTypes.MODEL_CLOSED == modelEvent.getType())
            {
                // Iterates a copy because removeModel changes the live list; only models the
                // project close marked as deleted are removed.
                ArrayList<ConstraintModel> models = new ArrayList<>(getModels());
                for (ConstraintModel model : models)
                {
                    if (model.isDeleted())
                    {
                        removeModel(model);
                    }
                }
                resultsInSync = true;
            }
            else if (ModelHandlingPluginStateEventTypes.MODEL_MODIFIED == modelEvent.getType())
            {
                updateResultsSyncState();

                refreshTaskPanel();
            }
        }
        else if (modelEvent.getPlugin() == this
            && modelEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
        {
            updateResultsSyncState();
        }

        // Runs for MODEL_MODIFIED events from any plug-in, so parameter edits appear in the
        // parameters view whoever made them.
        if (((ModelHandlingPluginStateChangedEvent<?>)event).getType()
            == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
        {
            getParametersView().update(event);
        }
    }

    private void refreshTaskPanel()
    {
        // The panel refresh is told whether the checking perspective is visible at the moment.
        getCheckingView().getCheckingViewPanel().updateTaskPanel(getCheckingView().isPerspectiveVisible());
    }

    /**
     * Updates the field that describes the validity of the checking results and highlights the fact
     * if the results are not in sync with the models.
     */
    private void updateResultsSyncState()
    {
        // With no rule sets open the results count as in sync. Otherwise they are in sync when at
        // least one model does not need checking, or when none of the models has been checked. For
        // example, with two models that both need checking and one already checked, resultsInSync
        // stays false.
        List<ConstraintModel> models = getModels();
        if (models.isEmpty())
        {
            resultsInSync = true;
        }
        else
        {
            boolean notAllModelsChecked = true;
            resultsInSync = false;
            for (ConstraintModel model : models)
            {
                // This stays true only while every model seen so far is unchecked; it matters only
                // when the loop completes without breaking.
                notAllModelsChecked = notAllModelsChecked && !model.isChecked();
                if (!model.needsChecking())
                {
                    resultsInSync = true;
                    break;
                }
            }
            if (!resultsInSync && notAllModelsChecked)
            {
                resultsInSync = true;
            }
        }
    }

    /**
     * The parameters view and the views below are each created on first request and then reused by
     * updateViews and the handlers.
     */
    public ConstraintParametersView getParametersView()
    {
        if (parametersView == null)
        {
            parametersView = new ConstraintParametersView(false, false);
        }
        return parametersView;
    }

    public CheckedComponentsView getCheckedComponentsView()
    {
        if (checkedComponentsView == null)
        {
            checkedComponentsView = new CheckedComponentsView();
        }
        return checkedComponentsView;
    }

    public ResultSummaryView getResultSummaryView()
    {
        if (this.resultSummaryView == null)
        {
            this.resultSummaryView = new ResultSummaryView();
        }
        return this.resultSummaryView;
    }

    public CheckingView getCheckingView()
    {
        if (this.checkingView == null)
        {
            this.checkingView = new CheckingView();
        }
        return this.checkingView;
    }

    public ConstraintResultsView getResultsView()
    {
        if (this.resultsView == null)
        {
            this.resultsView = new ConstraintResultsView();
        }
        return this.resultsView;
    }

    public ConstraintToolsView getToolsView()
    {
        if (this.toolsView == null)
        {
            this.toolsView = new ConstraintToolsView();
        }
        return this.toolsView;
    }

    public ConstraintReportView getReportView()
    {
        if (this.reportView == null)
        {
            this.reportView = new ConstraintReportView();
        }
        return this.reportView;
    }


    public List<ConstraintControlInterface> getCurrentConstraintResult()
    {
        // The returned list is read-only and backed by the stored list, so it reflects later calls
        // to setCurrentConstraintResult.
        return Collections.unmodifiableList(this.currentConstraintResults);
    }

    /**
     * Drops every result whose enclosing rule-set model is itself in the collection. For example,
     * given a rule set S and a constraint inside S, only S is kept, because checking S already
     * covers the constraint. Results outside any selected rule set are kept in their input order.
     */
    public static List<ConstraintControlInterface> getNonRedundantCurrentConstraintResults(Collection<? extends ConstraintControlInterface> currentConstraintResults)
    {
        HashSet<ConstraintModel> models = new HashSet<>();

        // First, collect all currently relevant models
        for (ConstraintControlInterface checker : currentConstraintResults)
        {
            if (checker instanceof ConstraintModel)
            {
                models.add((ConstraintModel)checker);
            }
        }

        // Then, keep all elements that are not inside a relevant model
        List<ConstraintControlInterface> constraintControlInterfaces = new Vector<>(3);
        for (ConstraintControlInterface checker : currentConstraintResults)
        {
            if (!isRedundantResult(checker, models))
            {
                constraintControlInterfaces.add(checker);
            }
        }
        return constraintControlInterfaces;
    }

    private static boolean isRedundantResult(ConstraintControlInterface checker,
                                             HashSet<ConstraintModel> map)
    {
        // Every result must be an Entity, or the cast fails. The walk starts at the entity's own
        // model and climbs through enclosing ConstraintModels, stopping at the first model that is
        // not a ConstraintModel.
        Entity entity = (Entity)checker;
        Model model = entity.getModel();
        while (model != null && model instanceof ConstraintModel)
        {
            if (map.contains(model))
                return true;
            model = model.getModel();
        }
        return false;
    }

    public ConstraintControlInterface getFirstConstraintResult()
    {
        List<ConstraintControlInterface> currentConstraintResult = getCurrentConstraintResult();
        // Returns null when nothing is selected.
        return !currentConstraintResult.isEmpty() ? currentConstraintResult.get(0) : null;
    }

    public void setCurrentConstraintResult(final List<ConstraintControlInterface> currentConstraintResult)
    {
        // Replacing an equal list (same elements in the same order) fires nothing, so repeated
        // selections do not trigger a round of view updates.
        if (!this.currentConstraintResults.equals(currentConstraintResult))
        {
            this.currentConstraintResults.clear();
            this.currentConstraintResults.addAll(currentConstraintResult);

            // The event carries the caller's list rather than the stored copy and is fired on the
            // event queue.
            Ui.runInEventQueue(() -> firePlugInStateChangedEvent(new CheckingPluginStateChangedEvent(
            this, this, currentConstraintResult,
            CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED)));
        }
    }

    /**
     * Opens the file as a jar and reads the CLIBID attribute of its manifest. It then maps every
     * class entry in the jar to that id. When the withBuildNumber system property is set, the
     * Build-Number attribute is appended in parentheses, e.g. "X" and "12" give "X(12)". A jar
     * without a manifest or without CLIBID leaves the map unchanged.
     */
    public void setConstraintLibIDMap(File file)
    {
        try (JarFile jar = new JarFile(file))
        {
            final String buildNumberProperty = System.getProperty("withBuildNumber");

            Manifest manifest = jar.getManifest();
            if (manifest == null)
            {
                return;
            }

            // get the attributes
            Attributes attributes = manifest.getMainAttributes();
            String libID = null;
            String buildNumber = null;

            for (Iterator<Object> i = attributes.keySet().iterator(); i.hasNext();)
            {
                Attributes.Name key = (Attributes.Name)i.next();
                String value = attributes.getValue(key);

                // Attribute names are compared without regard to case, so "clibid" also matches.
                if (key.toString().compareToIgnoreCase("CLIBID") == 0)
                {
                    libID = value;
                }
                if (buildNumberProperty != null)
                {
                    if (key.toString().compareToIgnoreCase("Build-Number") == 0)
                    {
                        buildNumber = value;
                    }
                }
            }

            if (libID != null)
            {
                // append build number to lib id when requested by the system property
                if (buildNumberProperty != null)
                {
                    libID += "(" + buildNumber + ")";
                }

                Enumeration<? extends ZipEntry> e = jar.entries();

                while (e.hasMoreElements())
                {
                    ZipEntry entry = e.nextElement();
                    // Entry paths become class names, e.g. "a/b/C.class" becomes "a.b.C" once the
                    // six-character ".class" suffix is cut off.
                    String entryName = entry.getName().replace('/', '.');
                    if (entryName.endsWith(".class"))
                    {
                        // cut .class suffix
                        String className = entryName.substring(0, entryName.length() - 6);
                        // The first jar that lists a class keeps it; later jars with the same
                        // class do not overwrite its id.
                        if (!this.constraintLibIdMap.keySet().contains(className))
                        {
                            this.constraintLibIdMap.put(className, libID);
                        }
                    }
                }


            }

            jar.close();
        }
        catch (IOException e)
        {

        }

    }

    public String getConstraintLibID(Class<? extends Constraint> constraintClass)
    {
        String libID = this.constraintLibIdMap.get(constraintClass.getName());
        // Classes from jars that were never registered report "N/A".
        return libID != null ? libID : "N/A";
    }

    protected void openRecentFile(File file)
    {
        // After opening, the recommended-open action is enabled only if at least one recommended
        // file is found.
        getOpenAction().openModel(file);
        getOpenRecommendedAction().setEnabled(
            getOpenRecommendedAction().findRecommendedFiles(true).size() > 0);
    }

    public Resource findRulesetWithFileName(String rulesetFileName)
    {
        // A viewer session has no role plug-in (RolePlugin.getInstance() is null), so no role.
        RolePlugin rolePlugin = RolePlugin.getInstance();
        Role currentRole = rolePlugin == null ? null : rolePlugin.getCurrentRole();
        if (currentRole != null)
        {
            // Rule sets of the current role are searched first; a file resource matches only if
            // its file name is equal and the file exists on disk.
            Collection<StatefulResource> rulesets = currentRole.getRulesets(true);
            for (StatefulResource ruleset : rulesets)
            {
                Resource resource = ruleset.getResource();
                if (resource instanceof ResourceFile)
                {
                    File candidateFile = ((ResourceFile)resource).getFile();
                    if (candidateFile != null && candidateFile.getName().equals(rulesetFileName)
                        && candidateFile.exists())
                    {
                        return resource;
                    }
                }
                else
                {
                    return resource;
                }
            }
        }
        // If file not found in any role, search from ruleset directory
        return findRulesetInDirectory(rulesetFileName, getDefaultModelPath());
    }

    /**
     * Searches depth-first in the order that listFiles returns and stops at the first rule-set
     * file whose name matches exactly. It returns null when nothing matches or the directory
     * cannot be listed.
     */
    private Resource findRulesetInDirectory(String rulesetFileName, File directory)
    {
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (RULE_SET_FILTER.accept(file) && file.getName().equals(rulesetFileName))
                {
                    return new ResourceFile(file, ResourceType.Ruleset.name());
                }
                else if (file.isDirectory())
                {
                    Resource resource = findRulesetInDirectory(rulesetFileName, file);
                    if (resource != null)
                    {
                        return resource;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @see ModelHandlingPlugin#getCommitablePanelForClosing(boolean)
     */
    @Override
    public CommitablePanel getCommitablePanelForClosing(boolean isClosingSafApplication)
    {
        // Users who are not SMC main users get no save panel when closing.
        if (!DefaultPlugIn.isSMCMainUser())
        {
            return null;
        }

        List<ConstraintModel> modifiedFiles = getModifiedFiles();
        if (modifiedFiles != null && modifiedFiles.size() > 0)
        {
            String titleLocalizationKey = "MultiModelSavePanel.panelTitle";
            // A single modified rule set uses the ".OnlyOne" variant of the title key, so the
            // singular wording is shown.
            if (modifiedFiles.size() == 1)
            {
                titleLocalizationKey += ".OnlyOne";
            }
            ImageIcon icon = Icons.getIcon("/icons/toolbar/constraint_set_16x16.png");
            // When the product-model plug-in has no model open, the panel is built in save-only
            // mode.
            boolean saveOnly = !ProductModelHandlingPlugin.getInstance().isModel();
            MultiModelSavePanel<ConstraintModel> savePanel =
                new MultiModelSavePanel<>(this, modifiedFiles, true,
                    getString(titleLocalizationKey), icon, saveOnly);
            // Order 100 sets this panel's position among the other panels shown when closing.
            savePanel.setOrder(100);
            return savePanel;
        }

        return null;
    }
    
    /**
     * @see ModelHandlingPlugin#getRecommendedFiles()
     */
    @Override
    public Collection<StatefulResource> getRecommendedFiles()
    {
        // A viewer session has no role plug-in (RolePlugin.getInstance() is null), so no recommended files.
        RolePlugin rolePlugin = RolePlugin.getInstance();
        Role currentRole = rolePlugin == null ? null : rolePlugin.getCurrentRole();
        // Returns an empty list rather than null when there is no role, so callers can iterate
        // without checking.
        return currentRole == null ? Collections.<StatefulResource>emptyList()
            : currentRole.getRulesets(true);
    }


    @Override
    public Vector<ConstraintModel> getModifiedFiles()
    {
        Vector<ConstraintModel> modifiedFiles = new Vector<>();
        for (ConstraintModel model : getModels())
        {
            // Only rule sets with modified parameters that can also be saved are offered for
            // saving.
            if (model.isParametersModified(true) && model.isSavable())
            {
                modifiedFiles.add(model);
            }
        }
        return modifiedFiles;
    }
    
    public File getDefaultTemplateFolder()
    {
        // The configured "checking_template_directory" takes precedence over the localized default
        // under the user data directory; the folder is created if it is missing.
        File baseFolder = Application.getUserDataDirectory();
        final String relativeTemplatePath =
            new File(baseFolder, getString("REPORT.TPL.SUMMERY.DIR")).getAbsolutePath();
        File templateFolder =
            new File(ApplicationPaths.getPath("checking_template_directory", relativeTemplatePath));

        if (!templateFolder.exists())
        {
            templateFolder.mkdirs();
        }
        return templateFolder;
    }

    public File getLastReportingFolder()
    {
        // The key contains the preference version, so each preference version stores its own last
        // folder.
        String path = userPref.get(lastReportFolderKey, null);
        File folder = null;
        
        if (path != null)
        {
            folder = new File(path);
        }
        
        // If no folder is stored or the stored one no longer exists, the reporting-settings path
        // is used instead, and it is created when missing.
        if (folder == null || !folder.exists())
        {
            folder = new File(getReportingSettings().getPath());
            if (!folder.exists())
            {
                folder.mkdirs();
            }
        }
        return folder;
    }

    public void setLastReportingFolder(File lastReportingFolder)
    {
        // A null folder is ignored, so the last stored value is kept.
        if (lastReportingFolder != null)
        {
            userPref.put(lastReportFolderKey, lastReportingFolder.getAbsolutePath());
        }
    }

    @Override
    public void valueCommited(Setting setting)
    {
        // Only the committed setting is saved; reset and edit notifications are ignored below.
        this.settings.save(setting);
    }

    @Override
    public void valueReseted(Setting setting)
    {
        // NOOP
    }

    @Override
    public void valueEdited(Setting setting)
    {
        // NOOP
    }

    public boolean isShowGateKeeperRules()
    {
        // The command-line flag cannot be turned off at run time; setShowGateKeeperRules affects
        // the result only when the flag is absent.
        return showGateKeeperFromCommandLine || showGateKeeperRules;
    }
    
    public void setShowGateKeeperRules(boolean showGateKeeperRules)
    {
        this.showGateKeeperRules = showGateKeeperRules;
    }
    
    /**
     * Stops checking operation.
     * 
     * @param source the source object that requested the stop.
     * @param triggeredByPluginReset <code>true</code> if the stopping was started by the plugin
     *            reset functionality.
     * @return <code>true</code> if the checking operation has been stopped successfully,
     *         <code>false</code> otherwise.
     */
    public boolean stopChecking(Object source, boolean triggeredByPluginReset)
    {
        // Both actions are asked to stop before the results are combined, so the selection check
        // is stopped even when stopping the model check fails.
        boolean stopped = getCheckDesignAction().stopChecking(source, triggeredByPluginReset);
        boolean selectedStopped =
            getCheckDesignBySelectionBasketAction().stopChecking(source, triggeredByPluginReset);
        return stopped && selectedStopped;
    }

    public boolean isChecking()
    {
        // True while a check runs or is being cancelled.
        return getState() != State.IDLE;
    }
    
    public void check()
    {
        check(false);
    }

    public void check(boolean checkSelected)
    {
        // Parameter edits still pending in the view are committed first, so the check uses the
        // values currently shown.
        getParametersView().commitParameterValues();

        // CHECKING_STARTED goes out before the panel runs, which disables the open actions and
        // marks results in sync. CHECKING_ENDED goes out after the panel call returns and turns
        // the open actions back on.
        firePlugInStateChangedEvent(new CheckingPluginStateChangedEvent(getCheckingView(), this,
            CheckingPluginStateEventTypes.CHECKING_STARTED));

        getCheckingView().getCheckingViewPanel().check(checkSelected);

        firePlugInStateChangedEvent(new CheckingPluginStateChangedEvent(getCheckingView(), this,
            CheckingPluginStateEventTypes.CHECKING_ENDED));
    }

}
