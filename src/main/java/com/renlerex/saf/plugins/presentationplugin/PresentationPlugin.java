/*
 * Runs the presentation (issue) plugin as one shared instance: it builds the presentation view,
 * the issue list, details and sorter views, the toolbar actions and the settings groups, and
 * routes plugin state events to them. Events from the model-handling, 3D, CAD, checking, hyperlink
 * and presentation plugins arrive in update, which refreshes panels and enables or disables
 * actions. Slide show controls are docked into the 3D canvas only while both the presentation view
 * and the 3D view are showing, and a hierarchy listener re-checks this whenever either view is
 * shown or hidden. Issue statuses, resolutions and stages come from a registered BCF accessor when
 * the slide's presentation has a project, and from local lists otherwise. After 3D geometry is
 * built, visualizations that no constraint, problem or slide refers to are deleted from the model.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.PresentedIn;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginBusyStateChangedEvent;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.settings.BooleanSetting;
import com.renlerex.saf.core.settings.EnumSetting;
import com.renlerex.saf.core.settings.PreferencesSettings;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingChangeListener;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.Settings;
import com.renlerex.saf.core.settings.StringSetting;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.actions.NewPresentationAction;
import com.renlerex.saf.plugins.presentationplugin.actions.RemovePresentationAction;
import com.renlerex.saf.plugins.presentationplugin.actions.ReportPresentationAction;
import com.renlerex.saf.plugins.presentationplugin.actions.SlideShowAction;
import com.renlerex.saf.plugins.presentationplugin.ui.ComponentSettingsPanel;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueSelectionListener;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueSorterViewPanel;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationListModel;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedSet;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class PresentationPlugin
    extends DefaultPlugIn
    implements SettingChangeListener
{

    /**
     * Receives debug messages from the stage lookup and from project resolution.
     */
    private static final Logger logger = LoggerFactory.getLogger(PresentationPlugin.class);

    // The common view for issue lists:
    private DefaultView view = null;

    // The children views for issue list view
    private IssueListView issueListView = null;
    /**
     * Created lazily by getIssueDetailsView; update reaches it through that getter so it exists
     * before use.
     */
    private IssueDetailsView issueDetailsView = null;
    /**
     * Created lazily by getIssueSorterView; several update branches read this field directly, so
     * they rely on the view having been created first.
     */
    private IssueSorterView issueSorterView = null;

    // Slide selection
    private DefaultListSelectionModel slideSelectionModel = null;

    // Slide selection listeners
    private IssueSelectionListener issueSelectionListener = null;

    /**
     * Set once by getInstance; the constructor is private, so this is the only instance.
     */
    private static PresentationPlugin instance = null;

    /**
     * Created with the plugin and handed out unchanged by getDataSourceRequirementSolutionMap.
     */
    private final DataSourceRequirementSolutionMap dataSourceRequirementSolutionMap =
        new DataSourceRequirementSolutionMap();

    /**
     * Created on the first getReportFiller call and reused after that.
     */
    private ReportFiller reportFiller = null;

    /**
     * The actions get this plugin at construction; update enables or disables them as the model is
     * closed or its geometry is built.
     */
    private final SlideShowAction slideShowAction = new SlideShowAction(this);

    // Actions
    private final NewPresentationAction newPresentationAction = new NewPresentationAction(this);
    /**
     * Disabled when a model closes and re-evaluated by the action itself on GeometryDone.
     */
    private final RemovePresentationAction removePresentationAction = new RemovePresentationAction(this);
    /**
     * Added to the view toolbar next to the new-presentation action in getView.
     */
    private final ReportPresentationAction reportPresentationAction = new ReportPresentationAction(this);

    // Settings
    private final Settings settings = new PreferencesSettings(PresentationPlugin.class);
    /**
     * The report group exists only outside viewer sessions (see the constructor), so these two
     * report settings are loaded and shown only there.
     */
    private final BooleanSetting showAuthorInReports = new BooleanSetting("show-author-in-reports", true);
    /**
     * Read through isShowDateInReports; it keeps its default of true when no stored value is
     * loaded.
     */
    private final BooleanSetting showDateInReports = new BooleanSetting("show-date-in-reports", true);
    /**
     * A change to either 3D setting is applied at once to the current slide's control text in
     * valueCommited.
     */
    private final BooleanSetting showAuthorIn3D = new BooleanSetting("show-author-in-3d", true);
    /**
     * Placed in the 3D group, which is registered in every session, viewer or not.
     */
    private final BooleanSetting showDateIn3D = new BooleanSetting("show-date-in-3d", true);

    /**
     * These three values are the only sizes getIssueThumbnailSizeDimension tells apart by name.
     */
    private String[] thumbnailSizeOptions = new String[]
    {
        "S", "M", "L"
    };

    /**
     * Defaults to "M"; changing it resizes the sorter cells and refills the thumbnail cache
     * through valueCommited.
     */
    private final EnumSetting issueThumbnailSizeSetting =
        new EnumSetting("issue-thumbnail-size", thumbnailSizeOptions, "M");

    /**
     * Registered with the settings store and given a settings panel only outside viewer sessions.
     */
    private final SettingGroup reportSettings = new SettingGroup("report");
    /**
     * Holds only the components popup setting and is edited through ComponentSettingsPanel.
     */
    private final SettingGroup componentSettings = new SettingGroup("comp");

    /**
     * Public, so other classes read or change it directly rather than through a getter.
     */
    public final StringSetting componentsPopup = new StringSetting("comp-popup", "");

    /**
     * Always registered, and it is the only panel group offered in viewer sessions.
     */
    private final SettingGroup threeDSettings = new SettingGroup("3D");

    /**
     * One slot: adding an accessor replaces the previous one, and null means no server is
     * consulted for statuses, resolutions or stages.
     */
    private BCFAccessor bcfAccessor = null;

    /**
     * Synchronized so that concurrent first calls cannot build two plugins. On the first call it
     * also builds the view by calling getView and attaches one shared hierarchy listener to both
     * the presentation view panel and the 3D view panel, so showing or hiding either one re-checks
     * whether the slide show controls belong in the canvas.
     */
    public static synchronized PresentationPlugin getInstance()
    {
        if(instance == null)
        {
            instance = new PresentationPlugin();

            ViewHierarchyListener listener = new ViewHierarchyListener();
            // getView creates the presentation view and panel here, which must happen before the
            // listener can be attached.
            instance.getView().getViewPanel().addHierarchyListener(listener);
            Java3dPlugin.getInstance().getThreeDView().getViewPanel().addHierarchyListener(listener);
        }
        return instance;
    }

    /**
     * Builds the setting groups, loads stored values into them and then listens for commits; the
     * report group is left out in viewer sessions.
     */
    private PresentationPlugin()
    {
        if(!Session.isViewer())
        {
            reportSettings.addSetting(this.showAuthorInReports);
            reportSettings.addSetting(this.showDateInReports);

            // Must come before load, or the report settings would keep their defaults instead of
            // the stored values.
            settings.addSettingGroup(this.reportSettings);
        }
        threeDSettings.addSetting(this.showAuthorIn3D);
        threeDSettings.addSetting(this.showDateIn3D);
        threeDSettings.addSetting(this.issueThumbnailSizeSetting);
        settings.addSettingGroup(this.threeDSettings);

        this.componentSettings.addSetting(this.componentsPopup);

        this.settings.addSettingGroup(this.componentSettings);

        // Runs after all groups are added so that every registered setting receives its stored
        // value.
        this.settings.load();
        // Registered only after load, so valueCommited does not run for values applied during
        // loading.
        this.settings.addSettingChangeListener(this);
    }

    /**
     * Lazily creates the report filler on first request and returns the same instance after that.
     */
    public ReportFiller getReportFiller()
    {
        if(this.reportFiller == null)
        {
            reportFiller = new PresentationReportFiller();
        }

        return this.reportFiller;
    }

    public SlideShowAction getSlideShowAction()
    {
        return slideShowAction;
    }

    public NewPresentationAction getNewPresentationAction()
    {
        return newPresentationAction;
    }

    public RemovePresentationAction getRemovePresentationAction()
    {
        return removePresentationAction;
    }

    public ReportPresentationAction getReportPresentationAction()
    {
        return reportPresentationAction;
    }

    /**
     * Loads the plugin's resource bundle for the given locale; view names, icons and the template
     * folder path are read from it.
     */
    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle(
            "com.renlerex.saf.plugins.presentationplugin.res.PresentationPlugin", locale);
    }

    /**
     * Saves the issue list's slide list settings to IssueListSettings.xml in the application
     * settings folder; nothing is saved when there is no settings folder.
     */
    @Override
    public void exit()
    {
        File settingsFolder = Application.getSettingsFolder();
        if(settingsFolder != null)
        {
            File file = new File(settingsFolder, "IssueListSettings.xml");
            this.issueListView.getIssueListViewPanel().getSlideList().saveSettings(file);
        }
    }

    /**
     * Dispatches on the event's class and then on its type. Presentation events refresh the list,
     * details, sorter and slide show controls; model close disables the presentation actions and
     * removes the controls; model open prepares viewpoints and refreshes lookups; GeometryDone
     * enables actions and deletes unused visualizations; checking events refresh details or drop
     * slides of an item.
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        final PresentationPluginPanel panel = this.getPanel();

        // This check stands alone and is not part of the else-if chain below, so after server info
        // is removed the same event still goes through the type checks that follow.
        if(event instanceof PluginBusyStateChangedEvent)
        {
            PresentationListModel listModel = panel.getListModel();
            if(listModel != null)
            {
                // Removes the server info of every presentation currently in the list model.
                Presentation[] presentations = listModel.getPresentations();
                for(Presentation pres : presentations)
                {
                    deleteServerInfo(pres);
                }
            }
        }
        if(event instanceof PresentationPluginStateChangedEvent)
        {
            PresentationPluginStateEventTypes type =
                ((PresentationPluginStateChangedEvent)event).getType();

            // A new slide needs both a repaint of the presentation list and a rebuild of the slide
            // list from the model.
            if(type == PresentationPluginStateEventTypes.SLIDE_ADDED)
            {
                panel.getPresentationList().repaint();
                panel.getListModel().updateSlideList();
            }
            else if(type == PresentationPluginStateEventTypes.SLIDE_DATA_CHANGED)
            {
                // Rebinds the slide show controls to the current slide and then refreshes the list
                // model so that the new data is shown.
                panel.getSlideShowControls().setProblemStateInterface(
                    panel.getCurrentSlide());
                panel.getSlideShowControls().hideButtons(
                    panel.getListModel().getRowCount() > 0);
                panel.getListModel().fireDataChanged();
                // The details panel is not refreshed when it sent the event itself, because it
                // already shows the change.
                if(!event.getSource().equals(this.issueDetailsView))
                {
                    this.getIssueDetailsView().getIssueDetailsViewPanel()
                        .refreshUIWithSamePsis();
                }
                ProductModelHandlingPlugin.getInstance().setModelModified(false);
            }
            else if(type == PresentationPluginStateEventTypes.SLIDE_SELECTION_CHANGED)
            {
                // Run in the event queue
                Ui.runInEventQueue(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Tell the presentation panel that the selection has changed.
                        panel.slideSelectionHasChanged(true);
                        Slide[] selectedSlides = panel.getCurrentSlides();

                        getIssueDetailsView().getIssueDetailsViewPanel()
                            .setProblemStateInterfaces(selectedSlides);

                        // Must clear controls in case something ia selected in the issue list,
                        // which is not shown in the single slideshow controls panel.
                        if(selectedSlides.length != 1)
                        {
                            PresentationPlugin.getInstance().getPanel().clearSlideShowControls();
                        }

                        // Scroll issue list to slide selected.
                        panel.getSlideList().scrollRowToVisible(panel.getSlideList().getSelectedRow());
                        // Scroll sorter panel to first selected slide.
                        issueSorterView.getIssueSorterViewPanel().getSlideListScrollPane().scrollToFirstSlideSelected();

                    }
                });
            }
            else if(type == PresentationPluginStateEventTypes.SLIDE_MARKING_CHANGED)
            {
                // Marking changes can change whether the mark and unmark actions apply, so both
                // re-check their enabled state before the list and sorter repaint.
                panel.getMarkSlidesAction().checkEnabled();
                panel.getUnmarkSlidesAction().checkEnabled();
                this.issueListView.getIssueListViewPanel().getSlideList().repaint();
                this.issueSorterView.getIssueSorterViewPanel().getSlideListScrollPane().repaint();
            }
            else if(type == PresentationPluginStateEventTypes.PRESENTATION_RENAMED)
            {
                // A rename rebuilds the sorter UI instead of just repainting it.
                this.issueSorterView.getIssueSorterViewPanel().getSlideListScrollPane().rebuildUI();
                panel.getSlideList().repaint();
                ProductModelHandlingPlugin.getInstance().setModelModified(false);
            }
            else if(type == PresentationPluginStateEventTypes.COMMENT_ADDED)
            {
                // Comment refresh follows the same pattern as data changes: slide show comments
                // first, then details unless they sent the event, then the list model.
                panel.getSlideShowControls().refreshComments();
                if(!event.getSource().equals(this.issueDetailsView))
                {
                    this.getIssueDetailsView().getIssueDetailsViewPanel()
                        .refreshUIWithSamePsis();
                }
                panel.getListModel().fireDataChanged();
                ProductModelHandlingPlugin.getInstance().setModelModified(false);
            }
        }
        else if(event instanceof ModelHandlingPluginStateChangedEvent
                && event.getPlugin() instanceof ProductModelHandlingPlugin)
        {
            ModelHandlingPluginStateChangedEvent modelHandlingEvent =
                (ModelHandlingPluginStateChangedEvent)event;

            if(modelHandlingEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
            {
                if(this.getPanel() != null)
                {
                    this.getPanel().modelClosed();
                }
                // Resets problem tracking numbering when the model closes, so the next model
                // starts its own sequence.
                Problem.resetNextTrackingNumber();

                this.getNewPresentationAction().setEnabled(false);
                // All the presentation related operations are disabled
                this.getSlideShowAction().setEnabled(false);
                this.getRemovePresentationAction().setEnabled(false);
                this.getReportPresentationAction().setEnabled(false);

                this.getPanel().reactToPluginEvent(event);
                PresentationPlugin.setControlsVisible(false);
                this.getPanel().clearSlideShowControls();
            }
            else if(modelHandlingEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_OPENED)
            {
                // Each presentation in the newly opened model gets its issue viewpoint, created
                // here when it is missing, before the controls and the responsibility, resolution
                // and stage lookups are refreshed.
                Presentation[] presentations = PresentationUtils.getAllPresentations();
                for(int i = 0; i < presentations.length; i++)
                {
                    presentations[i].getOrCreateIssueViewpoint();
                }
                PresentationPlugin.updateControlsVisibility();
                PresentationUtils.updateAllResponsibilities();
                PresentationUtils.updateAllResolutions();
                PresentationUtils.updateAllStages();

            }
        }
        else if(event instanceof Java3dPluginStateChangedEvent)
        {
            Java3dPluginStateChangedEvent plugInEvent = (Java3dPluginStateChangedEvent)event;

            // GeometryDone is the only 3D event handled; the actions and panel become usable only
            // once the model's geometry is built.
            if(plugInEvent.getType() == Java3dPluginStateChangedEvent.Type.GeometryDone)
            {
                if(this.getPanel() != null)
                {
                    this.getPanel().modelOpened();
                }
                // Only the new-presentation action is enabled outright; the remove, slide show and
                // report actions decide for themselves from the event.
                this.getNewPresentationAction().setEnabled(true);
                this.getRemovePresentationAction().reactToPluginEvent(event);
                this.getSlideShowAction().reactToPluginEvent(event);
                this.getReportPresentationAction().reactToPluginEvent(event);
                this.getPanel().reactToPluginEvent(event);

                PresentationPlugin.updateControlsVisibility();
                
                SModel model = ProductModelFactory.getInstance().getModel();

                // With a model present, visualizations that nothing refers to are removed, which
                // can run on each GeometryDone.
                if(model != null)
                {
                    deleteUnusedVisualizations(model);
                }
            }
        }
        else if(event instanceof HyperlinkPluginStateChangedEvent)
        {
            getPanel().repaint();
        }
        else if(event instanceof CadPluginStateChangedEvent)
        {
            if(((CadPluginStateChangedEvent) event).getType() == CadPluginStateEventTypes.IMPORT_ENDED)
            {
                PresentationPlugin.updateControlsVisibility();
            }

        }
        else if(event instanceof CheckingPluginStateChangedEvent)
        {
            CheckingPluginStateChangedEvent plugInEvent = (CheckingPluginStateChangedEvent)event;
            // A decision change refreshes the details panel unless the details view sent the
            // event.
            if(plugInEvent.getType() == CheckingPluginStateEventTypes.DECISION_CHANGED)
            {
                if(!event.getSource().equals(this.issueDetailsView))
                {
                    this.getIssueDetailsView().getIssueDetailsViewPanel()
                        .refreshUIWithSamePsis();
                }
            }
            else if(plugInEvent.getType() == CheckingPluginStateEventTypes.ALL_VIEWPOINTS_REMOVED)
            {
                // For ALL_VIEWPOINTS_REMOVED the event source is cast to Item, so that event type
                // must carry the item as its source.
                removeSlidesForItem((Item)plugInEvent.getSource());
            }
        }
    }

    /**
     * Removes every slide related to the item through PresentedIn from its own presentation, then
     * updates the slide list once at the end.
     */
    private void removeSlidesForItem(Item item)
    {
        for(Slide slide : item.getRelated(PresentedIn.class, Slide.class))
        {
            PresentationUtils.removeSlide(slide.getPresentation(), slide);
        }
        getPanel().updateSlideList();
    }

    /**
     * Builds the set of visualizations in use from every constraint's categories and problems,
     * together with the component states of problems, and from every slide of every presentation
     * with its component states. It then deletes each Visualization entity in the model that is
     * not in that set. For example, with five visualizations of which three are referenced, two
     * are deleted and the count printed is 2.
     */
    private void deleteUnusedVisualizations(SModel model)
    {
        HashSet<Visualization> usedVisualizations = new HashSet<Visualization>();
        Enumeration<Constraint> constraints = model.getEntities(Constraint.class);
        while(constraints.hasMoreElements())
        {
            Constraint constraint = constraints.nextElement();
            // The raw cast lets the categories take the same walk as the problems, including the
            // component-state pass for entries that are Problems.
            collectVisualizationsInCollection((Collection) constraint.getCategories(), usedVisualizations);
            collectVisualizationsInCollection(constraint.getProblems(), usedVisualizations);
        }

        // Slides are walked directly and not through collectVisualizationsInCollection, so each
        // slide's component states are collected here.
        PresentationsModel presentationsModel = model.find(PresentationsModel.class);
        Presentation[] presentations = presentationsModel.getPresentations();
        for (int i = 0; i < presentations.length; i++) {
            for (Problem slide : presentations[i].getSlides()) {
                collectVisualizations(slide, usedVisualizations);
                for (Entity component : slide.getAllInvolvedEntities()) {
                    collectVisualizations(slide.getComponentState(component), usedVisualizations);
                }
            }
        }
        int deletedVisualizationsCount = 0;

        Entity[] visualizations = model.findAll(Visualization.class);
        for(int i = 0; i < visualizations.length; i++)
        {
            // The check uses the set's equality, so a visualization is kept when any collected
            // object equals it.
            if(!usedVisualizations.contains(visualizations[i]))
            {
                visualizations[i].delete();
                deletedVisualizationsCount++;
            }
        }

        if(deletedVisualizationsCount > 0)
        {
            System.out.println("Deleted " + deletedVisualizationsCount + " Visualizations");
        }

    }

    /**
     * Adds the non-null visualization of each issue viewpoint of the given problem state to the
     * set; viewpoints without a visualization add nothing.
     */
    private void
        collectVisualizations(ProblemStateInterface psi, HashSet<Visualization> usedVisualizations)
    {
        Collection<IssueViewpoint> issueViewpoints = psi.getIssueViewpoints();

        for(IssueViewpoint viewpoint : issueViewpoints)
        {
            Visualization visualization = viewpoint.getVisualization();

            if(visualization != null)
            {
                usedVisualizations.add(visualization);
            }

        }
    }

    /**
     * Collects the visualizations of each problem state in the collection; for entries that are
     * Problems it also collects those of the state of every involved entity.
     */
    private void collectVisualizationsInCollection(
        Collection<? extends ProblemStateInterface> collection,
        HashSet<Visualization> usedVisualizations)
    {
        for(ProblemStateInterface psi : collection)
        {

            collectVisualizations(psi, usedVisualizations);

            if(psi instanceof Problem)
            {
                Problem problem = (Problem)psi;
                Collection<Entity> components = problem.getAllInvolvedEntities();
                for(Entity component : components)
                {
                    collectVisualizations(problem.getComponentState(component), usedVisualizations);
                }

            }
        }
    }

    /**
     * Returns a default plugin-view.
     */
    public DefaultView getView()
    {
        // Builds the view once: name and icon from resources, a PresentationPluginPanel bound to
        // the view, and a toolbar holding the new and report presentation actions.
        if(view == null)
        {
            String name = getResources().getString("PresentationView.NAME");
            view = new DefaultView("PRESENTATION_PLUGIN_VIEW", name, 0);

            ImageIcon icon = Icons.getIcon(getResources().getString("PresentationView.SMALL_ICON"));

            view.setIcon(icon);
            view.setViewPanel(new PresentationPluginPanel(view));

            String viewName = getResources().getString("PresentationView.NAME");
            DefaultViewToolBar toolBar = new DefaultViewToolBar(viewName);
            toolBar.add(this.getNewPresentationAction());
            toolBar.add(this.getReportPresentationAction());

            view.setToolBar(toolBar);
        }
        return view;
    }

    /**
     * Gets the presentation plugin panel.
     */
    public PresentationPluginPanel getPanel()
    {
        // The cast holds because getView always installs a PresentationPluginPanel as the view
        // panel.
        return (PresentationPluginPanel)getView().getViewPanel();
    }

    public IssueListView getIssueListView()
    {
        if(issueListView == null)
        {
            issueListView = new IssueListView();
        }
        return issueListView;
    }

    public IssueDetailsView getIssueDetailsView()
    {
        if(issueDetailsView == null)
        {
            issueDetailsView = new IssueDetailsView();
        }
        return issueDetailsView;
    }

    /**
     * After creating the sorter view, the current thumbnail size is applied.
     * setIssueListThumbnailSize calls this getter again, but the field is already set by then, so
     * the call returns the new view instead of creating another.
     */
    public IssueSorterView getIssueSorterView()
    {
        if(issueSorterView == null)
        {
            issueSorterView = new IssueSorterView();
            // The panel has been created but we should set it according to current settings.
            setIssueListThumbnailSize(this.getIssueThumbnailSize());
        }
        return issueSorterView;
    }

    /**
     * Gets the default report template folder.
     * 
     * @return the default report template folder
     */
    public File getDefaultTemplateFolder()
    {
        // The default folder is the resource-named subfolder of the user data directory;
        // ApplicationPaths can give another path under the key presentation_template_directory.
        File userDataDirectory = Application.getUserDataDirectory();
        String relTmplFolder = res.getString("REPORT.TMPL.DIR");
        File currentUserTmplFolder = new File(userDataDirectory, relTmplFolder);
        String defaultFolder = currentUserTmplFolder.getAbsolutePath();
        File tmplFolder = new File(ApplicationPaths.getPath("presentation_template_directory",
            defaultFolder));

        // The folder is created with any missing parents, so callers normally receive a folder
        // that exists.
        if(!tmplFolder.exists())
        {
            tmplFolder.mkdirs();
        }

        return tmplFolder;
    }

    /**
     * Updates the visibility of the slide show controls in the 3D view
     */
    private static void updateControlsVisibility()
    {
        // During a temporary view layout the controls are left as they are; otherwise they appear
        // only when both the 3D view and the presentation view are showing.
        if(!Application.getApplication().getPerspective().getPerspectivePanel()
            .isTemporaryViewLayout())
        {
            boolean java3DViewVisible =
                Java3dPlugin.getInstance().getThreeDView().getViewPanel().isShowing();
            boolean presentationViewVisible =
                PresentationPlugin.getInstance().getView().getViewPanel().isShowing();
            PresentationPlugin.setControlsVisible(java3DViewVisible && presentationViewVisible);
        }
    }

    /**
     * Sets visibility of the slide show controls in the 3D view
     * 
     * @param visible whether the controls should be visible
     */
    private static void setControlsVisible(boolean visible)
    {
        // Moves the one slide show controls panel from the presentation panel into or out of the
        // 3D canvas; without a canvas panel nothing changes.
        JPanel slideShowControls = PresentationPlugin.getInstance().getPanel().getSlideShowControls();
        CanvasPanel canvasPanel = Java3dPlugin.getInstance().getThreeDView().getCanvasPanel();

        if(canvasPanel != null)
        {
            if(visible)
            {
                // updateUI runs before the panel is added to the south edge of the canvas, and
                // revalidate and repaint then lay out and draw the canvas again.
                slideShowControls.updateUI();
                canvasPanel.add(slideShowControls, BorderLayout.SOUTH);
            }
            else
            {
                canvasPanel.remove(slideShowControls);
            }

            canvasPanel.revalidate();
            canvasPanel.repaint();
        }
    }

    @Override
    public boolean hasSettingsPanels()
    {
        return true;
    }

    /**
     * Viewer sessions get only the 3D panel, which matches the constructor registering the report
     * group only outside viewer mode. Other sessions also get the report panel and the component
     * panel.
     */
    @Override
    public PluginSettingsPanel[] getSettingsPanels()
    {
        ResourceBundle bundle = this.getResources();

        if(Session.isViewer())
        {
            return new PluginSettingsPanel[] {new SettingsPanel(this.threeDSettings, bundle,
                "SettingPanel.")};
        }
        else
        {
            return new PluginSettingsPanel[] {new SettingsPanel(this.threeDSettings, bundle,
                "SettingPanel."),
                new SettingsPanel(this.reportSettings, bundle, "SettingPanel."),
                new ComponentSettingsPanel(this.componentSettings, res, "SettingPanel.")};
        }

    }

    public boolean isShowAuthorIn3D()
    {
        return this.showAuthorIn3D.getValue().booleanValue();
    }

    public boolean isShowDateIn3D()
    {
        return this.showDateIn3D.getValue().booleanValue();
    }

    public boolean isShowAuthorInReports()
    {
        return this.showAuthorInReports.getValue().booleanValue();
    }

    public boolean isShowDateInReports()
    {
        return this.showDateInReports.getValue().booleanValue();
    }

    @Override
    public Icon getIcon()
    {
        return Icons.getIcon("/icons/view/presentations_view_16x16.png");
    }

    /**
     * Returns the issue thumbnail size.
     * 
     * @return the issue thumbnail size
     */
    public String getIssueThumbnailSize()
    {
        // The enum setting's value is turned into its string; one of S, M or L is expected.
        return this.issueThumbnailSizeSetting.getValue().toString();
    }

    /**
     * Maps the size setting to pixels: "S" gives 128 by 96, "L" gives 256 by 192, and "M" or any
     * other value gives 192 by 144. The comparison ignores case, so "s" also gives 128 by 96.
     */
    public Dimension getIssueThumbnailSizeDimension()
    {
        String size = this.getIssueThumbnailSize();
        int width = 192 /* 96 * 2 */;
        int height = 144 /* 72 * 2 */;

        if("S".equalsIgnoreCase(size))
        {
            width = 128; // 64 * 2
            height = 96; // 48 * 2

        }
        else if("L".equalsIgnoreCase(size))
        {
            width = 256; // 128 * 2
            height = 192; // 96 * 2
        }

        return new Dimension(width, height);
    }

    //
    // SettingChangeListener interface
    //

    @Override
    public void valueCommited(Setting changedSetting)
    {
        // Saves only the setting that changed, then applies it: a 3D author or date flag rewrites
        // the current slide's control text, and the thumbnail size resizes the sorter.
        this.settings.save(changedSetting);

        if((changedSetting == this.showAuthorIn3D) || (changedSetting == this.showDateIn3D))
        {
            Slide slide = this.getPanel().getCurrentSlide();

            // No slide is current, so there is no control text to refresh.
            if(slide != null)
            {
                this.getPanel().setSlideShowControlText(slide);
            }
        }

        if(changedSetting == this.issueThumbnailSizeSetting)
        {
            this.setIssueListThumbnailSize(this.getIssueThumbnailSize());
        }
    }

    @Override
    public void valueReseted(Setting setting)
    {
    }

    @Override
    public void valueEdited(Setting setting)
    {
    }
    
    /**
     * Returns a fixed file name; the code shown here does not read or write this file itself.
     */
    public static String getSettingsFileName()
    {
        return "IDSettings.xml";
    }
    
    /**
     * Updates the issue sorter cell size and the thumbnail cache from the current thumbnail size setting.
     * 
     * @param size the thumbnail size (not used)
     */
    public void setIssueListThumbnailSize(String size)
    {
        // The dimension comes from the current setting, so the passed size has no effect; sorter
        // cells are updated from the stored preferences and the thumbnail cache is filled at that
        // dimension.
        Dimension dimension = getIssueThumbnailSizeDimension();

        IssueSorterViewPanel viewPanel = (IssueSorterViewPanel) getIssueSorterView().getViewPanel();
        viewPanel.updateCellSizeFromPreferences();

        getPanel().warmUpPresentationSnapshotThumbnailCache(dimension);
    }
    
    /**
     * Replaces any accessor already registered; there is only one slot.
     */
    public void addBCFAccessor(BCFAccessor accessor)
    {
        this.bcfAccessor = accessor;
    }
    
    /**
     * Clears the slot whichever accessor is passed, the same as the no-argument overload.
     */
    public void removeBCFAccessor(BCFAccessor accessor)
    {
        this.bcfAccessor = null;
    }
    
    public void removeBCFAccessor()
    {
        this.bcfAccessor = null;
    }
    
    public BCFAccessor getBCFAccessor()
    {
        return this.bcfAccessor;
    }
    
    /**
     * Fills the collection with topic types: from the BCF accessor when one is registered, the
     * slide belongs to a project and the server list is not empty, and otherwise from the topic
     * types of the presentation currently shown in the panel. The collection is cleared first, and
     * false is returned in both cases.
     */
    public boolean getStatuses(ProblemStateInterface psi, Collection<Object> statuses)
    {
        statuses.clear();
        
        PresentationPlugin instance = PresentationPlugin.getInstance();
        BCFAccessor accessor = instance.getBCFAccessor();
        
        if (accessor != null)
        {
            String projectId = getProjectId(psi);
            
            if(projectId != null && !projectId.isEmpty())
            {
                // A null or empty list from the server counts as having no data and leads to the
                // local fallback.
                List<?> status = accessor.getTopicTypes(projectId);
                
                if(status != null && !status.isEmpty())
                {
                    statuses.addAll(status);
                    return false;
                }
            }
        }
    
        statuses.addAll(Arrays.asList(Presentation.getAllTopicTypes(instance.getPanel().getCurrentPresentation())));
        return false;
    }
    
    /**
     * Fills the collection with resolutions: the server's topic statuses when an accessor, a
     * project id and a non-empty list are all present, and otherwise the local resolutions.
     * Returns false for server data and true for the local list.
     */
    public boolean getResolutions(ProblemStateInterface psi, Collection<Object> resolutions)
    {
        resolutions.clear();
        
        BCFAccessor accessor = PresentationPlugin.getInstance().getBCFAccessor();
    
        if (accessor != null)
        {
            String projectId = getProjectId(psi);
        
            if(projectId != null && !projectId.isEmpty())
            {
                List<?> status = accessor.getTopicStatuses(projectId);
            
                if(status != null && !status.isEmpty())
                {
                    resolutions.addAll(status);
                    return false;
                }
            }
        }
    
        resolutions.addAll(Arrays.asList(PresentationUtils.getAllResolutions()));
        return true;
    }
    
    /**
     * Works like getResolutions but for stages, falling back to the custom stages. An Error thrown
     * by the accessor is logged at debug level and leads to the fallback, which returns true.
     */
    public boolean getStages(ProblemStateInterface psi, Collection<Object> stages)
    {
        stages.clear();
        
        BCFAccessor accessor = PresentationPlugin.getInstance().getBCFAccessor();
    
        if (accessor != null)
        {
            String projectId = getProjectId(psi);
    
            if(projectId != null && !projectId.isEmpty())
            {
                try
                {
                    List<?> status = accessor.getStages(projectId);
    
                    if(status != null && !status.isEmpty())
                    {
                        stages.addAll(status);
                        return false;
                    }
                }
                catch (Error e)
                {
                    logger.debug("Getting stages is not supported", e);
                }
            }
        }
    
        stages.addAll(Arrays.asList(PresentationUtils.getCustomStages()));
        return true;
    }
    
    /**
     * Returns the id of the slide's presentation project, or an empty string when the state is not
     * a Slide or has no project; callers treat the empty string the same as null.
     */
    private String getProjectId(ProblemStateInterface psi)
    {
        String projectId = "";
        if(psi instanceof Slide)
        {
            BCFProject project = getProject((Slide) psi);
        
            if(project != null)
            {
                projectId = project.getId();
            }
            else
            {
                logger.debug("Presentation do not have project associated.");
            }
        }
        return projectId;
    }

    /**
     * Unrelates all ServerInfo entities linked to the presentation through HasInfo and then
     * deletes each of them; nothing happens for null or when there is no such relation.
     */
    private void deleteServerInfo(Presentation pres)
    {
        if(pres != null && pres.hasRelation(HasInfo.class)){
            SortedSet<ServerInfo> infos = pres.getRelated(HasInfo.class, ServerInfo.class);
            if(!infos.isEmpty()){
                pres.unrelate(HasInfo.class, infos);
                
                for(Object o : infos)
                {
                    ((ServerInfo)o).delete();
                }
            }
        }
    }
    
    /**
     * Returns null when the slide or its presentation is missing, so getProjectId logs and keeps
     * the empty id.
     */
    private BCFProject getProject(Slide slide)
    {
        if(slide != null)
        {
            Presentation presentation = slide.getPresentation();
            if(presentation != null)
            {
                return presentation.getProject();
            }
        }
        return null;
    }
    
    /**
     * Creates a default listener on first request unless one was set earlier through
     * setIssueSelectionListener.
     */
    public IssueSelectionListener getIssueSelectionListener()
    {
        if(issueSelectionListener == null)
        {
            issueSelectionListener = new IssueSelectionListener();
        }
        return issueSelectionListener;
    }

    public void setIssueSelectionListener(IssueSelectionListener listener)
    {
        this.issueSelectionListener = listener;
    }
    
    /**
     * Stays null until a caller sets it; the plugin itself never creates one.
     */
    public DefaultListSelectionModel getSlideSelectionModel()
    {
        return slideSelectionModel;
    }

    public void setSlideSelectionModel(DefaultListSelectionModel slideSelectionModel)
    {
        this.slideSelectionModel = slideSelectionModel;
    }

    /**
     * Returns the data source requirement solution map of presentation plugin.
     * 
     * @return the data source requirement solution map
     */
    public DataSourceRequirementSolutionMap getDataSourceRequirementSolutionMap()
    {
        return this.dataSourceRequirementSolutionMap;
    }

    /**
     * Builds a new requirement object on each call from all presentation column references.
     */
    public DataSourceRequirement getDataSourceRequirement()
    {
        return new DataSourceRequirement(
            PresentationDataSourceRequirement.ALL_REQUIREMENTS.getColumnReferences(),
            "PRESENTATION_REQUIREMENT",
            "Presentation");
    }

    /**
     * Shared by the presentation view panel and the 3D view panel so that showing either one
     * updates control visibility.
     */
    private static final class ViewHierarchyListener
        implements HierarchyListener
    {

        @Override
        public void hierarchyChanged(HierarchyEvent e)
        {
            // Only changes to the showing state matter; other hierarchy changes such as parent or
            // displayability changes are ignored.
            if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L)
            {
                PresentationPlugin.updateControlsVisibility();
            }
        }
    }
}
