/*
 * Singleton plugin that supplies the compartmentation view and its toolbar actions, keeps those
 * actions enabled or disabled as model, geometry and CAD import events arrive, and hands the
 * geometric work of building compartments and finding bounding or external walls to a shared
 * CompartmentationUtils. Entry points gather walls, columns or spaces from the product model
 * according to an integer method code, pass them to the helper, then refresh the panel and mark
 * the model as modified. Area-based queries combine LayoutPlugin outlines with
 * ModelSearchTreePlugin box searches. Static helpers read and write the external and
 * compartmentation flags of walls and columns. getView must run before getPanel, because getPanel
 * reads the panel from the view that getView creates.
 */
package com.renlerex.saf.plugins.compartmentationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.actions.AddWallsAction;
import com.renlerex.saf.plugins.compartmentationplugin.actions.CompartmentationWizardAction;
import com.renlerex.saf.plugins.compartmentationplugin.actions.RemoveAction;
import com.renlerex.saf.plugins.compartmentationplugin.actions.RemoveWallsAction;
import com.renlerex.saf.plugins.compartmentationplugin.actions.VisualizeOtherTransparentAction;
import com.renlerex.saf.plugins.compartmentationplugin.ui.CompartmentationPluginPanel;
import com.renlerex.saf.plugins.java3dplugin.Java3dPluginStateChangedEvent;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

@ExtensionInterface
public class CompartmentationPlugin
    extends DefaultPlugIn
{
    /**
     * Method codes chosen by the caller and passed to createExternalWalls and createCompartments;
     * only SELECTED_WALLS, SELECTED_SPACES, ALL_WALLS and ALL_SPACES have their own switch cases,
     * while the other codes gather nothing for external walls and produce a single empty
     * compartment in createCompartments.
     */
    public static final int NONE_METHOD = 0;
    public static final int EMPTY_METHOD = 1;
    public static final int SELECTED_WALLS_METHOD = 2;
    public static final int SELECTED_SPACES_METHOD = 3;
    public static final int ALL_WALLS_METHOD = 4;
    public static final int ALL_SPACES_METHOD = 5;
    public static final int CLASSIFICATION_METHOD = 6;

    private AddWallsAction addWallsAction = null;
    private RemoveWallsAction removeWallsAction = null;
    private RemoveAction removeAction = null;
    private RemoveFromSelectionAction removeFromSelectionAction = null;
    private AddToSelectionAction addToSelectionAction = null;
    private SetToSelectionAction setToSelectionAction = null;
    private CompartmentationWizardAction compartmentationWizardAction = null;
    private VisualizeOtherTransparentAction visualizeOtherTransparentAction = null;
    private DefaultView view = null;
    /**
     * One helper instance does the compartment creation, bounding-element updates and wall
     * collection for every entry point below.
     */
    private CompartmentationUtils updater = new CompartmentationUtils();

    /**
     * Created on the first getInstance call and returned from then on.
     */
    private static CompartmentationPlugin instance = null;
    /**
     * Per-user preference node for this package, returned by getUserPref; LAST_USED_CLASSIFICATION
     * is a key that can be stored in it.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(CompartmentationPlugin.class);
    public static final String LAST_USED_CLASSIFICATION = "last-used-classification";

    public static CompartmentationPlugin getInstance() {
        if (instance == null) {
            instance = new CompartmentationPlugin();
        }

        return instance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private CompartmentationPlugin() {
    }

    @Override
    public ResourceBundle initResources(Locale loc) {
        // Load the resource bundle automatically localised to the required locale.

        ResourceBundle rb;
        // The locale-specific bundle is looked up under the res subpackage with the base name
        // CompartmentationPlugin.
        rb = ResourceBundle.getBundle("com.renlerex.saf.plugins.compartmentationplugin.res." + "CompartmentationPlugin", loc);

        return rb;
    }

    public Preferences getUserPref() {
        return preferences;
    }

    /**
     * Returns every compartment in the current model, or an empty array when no model is loaded.
     * As a side effect it deletes each compartment whose profile is null, so the array returned
     * comes from a query made after those deletions.
     */
    public SCompartment[] getAllCompartments() {
         Model model = ProductModelFactory.getInstance().getModel();
         if (model == null) {
             return (new SCompartment[0]);
         }
         SCompartment compartments[] = model.findAll(SCompartment.class);

         boolean isDeleted = false;
         // Deleting while iterating is acceptable here because the loop walks a fixed array from
         // findAll, not a live collection.
         for (int i=0; i < compartments.length ; ++i) {
             if (compartments[i].profile == null) {
                 compartments[i].delete();
                 isDeleted = true;
             }
         }
         if (isDeleted) {
             compartments = model.findAll(SCompartment.class);
         }
         compartments = model.findAll(SCompartment.class);
         return (compartments);
    }

    @Override
    public void exit() {
        // Nothing
    }

    /**
     * Reacts to three event kinds from other plugins; events of any other kind are ignored.
     */
    @Override
    public void update(PluginStateChangedEvent eve) {
        if (eve instanceof ModelHandlingPluginStateChangedEvent &&
            eve.getPlugin() instanceof ProductModelHandlingPlugin)
        {
            ModelHandlingPluginStateChangedEvent event = (ModelHandlingPluginStateChangedEvent)eve;

            // When the model closes, all eight actions are disabled so nothing can act on objects
            // from the closed model, and the panel is refreshed.
            if ((event.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) &&
                    getPanel() != null)
            {
                // disable actions that may be enabled from previous model
                getAddWallsAction().setEnabled (false);
                getRemoveWallsAction().setEnabled (false);
                getRemoveAction().setEnabled (false);
                getCompartmentationWizardAction().setEnabled(false);
                getVisualizeOtherTransparentAction().setEnabled(false);
                getAddToSelectionAction().setEnabled(false);
                getRemoveFromSelectionAction().setEnabled(false);
                getSetToSelectionAction().setEnabled(false);
                getPanel().update();
            }

        } // If the geometry is created, enable tools.
        else if ((eve instanceof Java3dPluginStateChangedEvent)) {
            // Once 3D geometry is done, only the wizard and the transparency action are enabled;
            // the wall and selection actions keep whatever state they already have.
            if (((Java3dPluginStateChangedEvent)eve).getType() == Java3dPluginStateChangedEvent.Type.GeometryDone &&
                    getPanel() != null) {
                // enable actions
                getCompartmentationWizardAction().setEnabled(true);
                getVisualizeOtherTransparentAction().setEnabled(true);
                getPanel().update();
            }

        } else if (eve instanceof CadPluginStateChangedEvent &&
                ((CadPluginStateChangedEvent) eve).getType() == CadPluginStateEventTypes.IMPORT_ENDED) {
            // After a CAD import ends, the panel is refreshed so it shows the newly imported
            // objects.
            getPanel().update();
        }
    }

    /**
     * Builds the view on first call and returns that same view afterwards. The panel receives both
     * this plugin and the view, and the toolbar groups wizard and transparency, then the wall and
     * remove actions, then the selection actions, with separators between the groups.
     */
    public DefaultView getView() {
        if (view == null) {
            String viewName = getResources().getString("CompartmentationView.NAME");
            view = new DefaultView("COMPARTMENTATION_PLUGIN_VIEW", viewName, 1);

            ImageIcon smallIcon = Icons.getIcon(
                    getResources().getString("CompartmentationView.SMALL_ICON"));
            view.setIcon(smallIcon);

            view.setViewPanel(new CompartmentationPluginPanel (this, view));

            // The same resource string names both the view and its toolbar.
            String pluginName = getResources().getString("CompartmentationView.NAME");
            DefaultViewToolBar classificationToolbar = new DefaultViewToolBar (pluginName);
            classificationToolbar.add(getCompartmentationWizardAction());
            classificationToolbar.add(getVisualizeOtherTransparentAction());
            classificationToolbar.addSeparator();
            classificationToolbar.add(getAddWallsAction());
            classificationToolbar.add(getRemoveWallsAction());
            classificationToolbar.add(getRemoveAction());
            classificationToolbar.addSeparator();
            classificationToolbar.add(getAddToSelectionAction());
            classificationToolbar.add(getRemoveFromSelectionAction());
            classificationToolbar.add(getSetToSelectionAction());

            view.setToolBar(classificationToolbar);
        }
        return view;
    }

    /**
     * Casts the view's panel back to the panel type set in getView; the view field is filled only
     * by getView.
     */
    public CompartmentationPluginPanel getPanel () {
        return (CompartmentationPluginPanel)view.getViewPanel();
    }

    /**
     * This getter and the other action getters below create the action once and then return that
     * instance, so the enabling done in update changes the same objects the toolbar holds.
     */
    public AddWallsAction getAddWallsAction () {
        if (addWallsAction == null) {
            addWallsAction = new AddWallsAction (this);
        }
        return addWallsAction;
    }

    public RemoveWallsAction getRemoveWallsAction () {
        if (removeWallsAction == null) {
            removeWallsAction = new RemoveWallsAction (this);
        }
        return removeWallsAction;
    }

    public RemoveAction getRemoveAction () {
        if (removeAction == null) {
            removeAction = new RemoveAction (this);
        }
        return removeAction;
    }

    public RemoveFromSelectionAction getRemoveFromSelectionAction() {
        if (removeFromSelectionAction == null) {
            // The anonymous subclass supplies the increment from the panel's current tree
            // selection; removal takes any Item, while the add and set variants below take only
            // Entity objects.
            removeFromSelectionAction = new RemoveFromSelectionAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public Collection getIncrement() {
                    return CompartmentationPlugin.this.getPanel().getSelectedUserObjects(Item.class);
                }
            };
            // Selection actions start disabled; in this class they are only disabled again when
            // the model closes.
            removeFromSelectionAction.setEnabled(false);
        }
        return removeFromSelectionAction;
    }

    public AddToSelectionAction getAddToSelectionAction() {
        if (addToSelectionAction == null) {
            addToSelectionAction = new AddToSelectionAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public Collection getIncrement() {
                    return CompartmentationPlugin.this.getPanel().getSelectedUserObjects(Entity.class);
                }
            };
            addToSelectionAction.setEnabled(false);
        }
        return addToSelectionAction;
    }

    public SetToSelectionAction getSetToSelectionAction() {
        if (setToSelectionAction == null) {
            setToSelectionAction = new SetToSelectionAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public Collection getIncrement() {
                    return CompartmentationPlugin.this.getPanel().getSelectedUserObjects(Entity.class);
                }
            };
            setToSelectionAction.setEnabled(false);
        }
        return setToSelectionAction;
    }

    public CompartmentationWizardAction getCompartmentationWizardAction () {
        if (compartmentationWizardAction == null) {
            compartmentationWizardAction = new CompartmentationWizardAction (this);
        }
        return compartmentationWizardAction;
    }

    public VisualizeOtherTransparentAction getVisualizeOtherTransparentAction () {
        if (visualizeOtherTransparentAction == null) {
            visualizeOtherTransparentAction = new VisualizeOtherTransparentAction (this);
        }
        return visualizeOtherTransparentAction;
    }

    /**
     * Adds the given walls to the compartment's bounding elements through the helper while a
     * progress dialog is shown, then refreshes the panel and flags the model as modified. Nothing
     * happens if no model is loaded.
     */
    public void addWallsToCompartment (SCompartment compartment, Collection walls) {
        Model model = ProductModelFactory.getInstance().getModel();
        if (model == null) {
            return;
        }
        String descr = getResources().getString("CompartmentationPlugin.UPDATING_COMPARTMENTS")+"...";
        TaskProgressMonitor monitor = new TaskProgressMonitor(Application.getApplication().getFrame(), descr, 3);

        updater.addBoundingElements(model, compartment, walls, monitor);

        // The monitor is closed before the panel refresh so the dialog is gone while the view
        // redraws.
        monitor.close();

        getPanel().update();

        ProductModelHandlingPlugin.getInstance().setModelModified(true);
    }

    /**
     * The reverse of addWallsToCompartment, with the same model check, progress dialog, refresh
     * and modified flag.
     */
    public void removeWallsFromCompartment (SCompartment compartment, Collection walls) {

        Model model = ProductModelFactory.getInstance().getModel();
        if (model == null) {
            return;
        }
        String descr = getResources().getString("CompartmentationPlugin.UPDATING_COMPARTMENTS")+"...";
        TaskProgressMonitor monitor = new TaskProgressMonitor(Application.getApplication().getFrame(), descr, 3);

        updater.removeBoundingElements(model, compartment, walls, monitor);

        monitor.close();

        getPanel().update();

        ProductModelHandlingPlugin.getInstance().setModelModified(true);
    }

    /**
     * Shorthand that writes the result to the model and collects into a new set that the caller
     * never sees.
     */
    public void createExternalWalls(int method) {
        createExternalWalls(method, true, new HashSet());
    }

    /**
     * Fills the caller's set through the helper's collectSpaceElements, the same collection
     * createCompartments uses for space-based methods.
     */
    public void getSurroundingWalls (Collection spaces, HashSet walls) {
        updater.collectSpaceElements(spaces, walls);
    }

    /**
     * Fills the caller's set through collectWallsForSpaces, the collection createExternalWalls
     * uses when the model has no storeys.
     */
    public void getExternalWalls (Collection<SSpace> spaces, HashSet<SWall> walls) {
        updater.collectWallsForSpaces(spaces, walls);
    }

    /**
     * Gathers candidate external elements into externalWalls by method code and, when isSetToModel
     * is true, sets isExternal on each one in the model. With isSetToModel false, the filled set
     * is the only result and the model is left unchanged. For example, ALL_WALLS_METHOD on a model
     * with 10 walls and 4 columns collects 14 elements and marks all 14 as external.
     */
    public void createExternalWalls(int method, boolean isSetToModel, HashSet externalWalls) {
        Model model = ProductModelFactory.getInstance().getModel();
        if (model == null) {
            return;
        }

        // Holds spaces only as intermediate input for the space-based cases.
        HashSet spaces = new HashSet();

        switch (method) {
            case SELECTED_WALLS_METHOD:
                updater.addSelectedEntities(model, SWall.class, externalWalls);
                updater.addSelectedEntities(model, SColumn.class, externalWalls);
                break;
            case SELECTED_SPACES_METHOD:
                updater.addSelectedEntities(model, SSpace.class, spaces);
                updater.collectSpaceElements(spaces, externalWalls);
                break;
            case ALL_WALLS_METHOD:
                updater.addEntities(model, SWall.class, externalWalls);
                updater.addEntities(model, SColumn.class, externalWalls);
                break;
            case ALL_SPACES_METHOD:
                // When the model has building storeys, external walls are computed per storey;
                // only a model without storeys falls back to collecting walls around all spaces.
                ArrayList stories = new ArrayList();
                updater.addEntities(model, SBuildingStorey.class, stories);
                if (stories.isEmpty()) {
                    updater.addEntities(model, SSpace.class, spaces);
                    updater.collectWallsForSpaces(spaces, externalWalls);
                } else {
                    updater.calculateExternalWalls(model, stories, externalWalls);
                }
                break;
        }

        // Method codes without a case leave the set as the caller passed it, so an empty set skips
        // the write, the refresh and the modified flag.
        if (isSetToModel && !externalWalls.isEmpty()) {
            for (SElement element : (HashSet<SElement>) externalWalls) {
                // Passing true writes the isExternal attribute directly; setExternalElement
                // ignores elements that are neither walls nor columns.
                setExternalElement(element, true, true);
            }
            getPanel().update();
            ProductModelHandlingPlugin.getInstance().setModelModified(true);
        }
    }

    /**
     * Creates compartments of compartmentType from elements chosen by method code and returns
     * them; the array is empty when no model is loaded or the user cancels the model choice. First
     * decides which model the compartments go into, then gathers walls, columns or space elements,
     * then lets the helper build the compartments.
     */
    public SCompartment[] createCompartments(Class compartmentType, int method) {
        Model model = ProductModelFactory.getInstance().getModel();
        if (model == null) {
            return (new SCompartment[0]);
        }
        // If there are multiple architecture domain models, let the user choose which model is used.
        ArrayList models = new ArrayList();
        Enumeration modelsEnum = model.getEntities(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
        while (modelsEnum.hasMoreElements()) {
            models.add(modelsEnum.nextElement());
        }
        // A single SModel is used without asking. With several, only architecture-domain models
        // stay as choices. For example, three models with two in the architecture domain give a
        // two-entry combo box, and picking the second entry selects the second of those two
        // models.
        if (models.size() > 1) {
            // Remove models which are not in the architecture domain.
            Iterator i = models.iterator();
            while (i.hasNext()) {
                if (((SModel)i.next()).getDomain() != BuildingIndustryDomains.ARCHITECTURE) {
                    i.remove();
                }
            }
            // The dialog is shown even when only one architecture model remains; if none remain,
            // the list is empty and the top-level model stays in use.
            if (models.size() > 0) {
                // Show a dialogue for choosing the model.
                String[] modelNames = new String[models.size()];
                int pos = 0;
                for (SModel m : (ArrayList<SModel>) models) {
                    modelNames[pos++] = m.getDisplayName();
                }
                JComboBox box = new JComboBox(modelNames);
                // Any answer other than OK, including closing the dialog, returns without creating
                // anything.
                if (JOptionPane.showConfirmDialog(Application.getApplication().getFrame(), box,
                        res.getString("CompartmentationPlugin.CHOOSE_MODEL"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                        != JOptionPane.OK_OPTION) {
                    return new SCompartment[0];
                }
                SModel selectedModel = (SModel) models.get(box.getSelectedIndex());
                models.clear();
                models.add(selectedModel);
            }
        }
        if (models.size() > 0) {
            // From here on, all entity lookups and creation use the chosen sub-model instead of
            // the top-level model.
            model = (Model) models.get(0);
        }

        HashSet externalWalls = null;
        SCompartment[] compartments;
        String descr = getResources().getString("CompartmentationPlugin.CREATING_COMPARTMENTS")+"...";
        HashSet elements = new HashSet();
        HashSet spaces = new HashSet();

        switch (method) {
            case SELECTED_WALLS_METHOD:
                updater.addSelectedEntities(model, SWall.class, elements);
                updater.addSelectedEntities(model, SColumn.class, elements);
                // The selected-object cases pass true to the helper and the all-object cases pass
                // false; the description string labels the helper's progress.
                compartments = updater.createCompartments(model, elements, compartmentType, true, descr);
                break;
            case SELECTED_SPACES_METHOD:
                updater.addSelectedEntities(model, SSpace.class, spaces);
                updater.collectSpaceElements(spaces, elements);
                compartments = updater.createCompartments(model, elements, compartmentType, true, descr);
                break;
            case ALL_WALLS_METHOD:
                updater.addEntities(model, SWall.class, elements);
                updater.addEntities(model, SColumn.class, elements);
                compartments = updater.createCompartments(model, elements, compartmentType, false, descr);
                break;
            case ALL_SPACES_METHOD:
                updater.addEntities(model, SSpace.class, spaces);
                updater.collectSpaceElements(spaces, elements);
                compartments = updater.createCompartments(model, elements, compartmentType, false, descr);
                break;
            default:
                // Every other method code, NONE_METHOD, EMPTY_METHOD and CLASSIFICATION_METHOD
                // included, creates exactly one compartment of the requested type with no bounding
                // elements.
                SCompartment emptyCompartment = (SCompartment) model.create(compartmentType);
                getPanel().update();
                compartments = new SCompartment[1];
                compartments[0] = emptyCompartment;
                break;
        }

        // The refresh and modified flag happen only when at least one compartment exists, so an
        // empty result from the helper leaves the model flag untouched.
        if (compartments.length > 0) {
            getPanel().update();
            ProductModelHandlingPlugin.getInstance().setModelModified(true);
        }

        return (compartments);
    }

    /**
     * Find the components of the given type intersecting the compartment area
     * within a height range above the bottom elevation of the compartment's building storey.
     */
    public Collection getIntersectionComponents (SCompartment compartment, Class type) {

        // Stays empty when the compartment has no area.
        ArrayList intersectionComponents = new ArrayList();
        Area compartmentArea = LayoutPlugin.getArea(compartment);
        if (!compartmentArea.isEmpty()) {
            // Find out the elevation of the storey to which the compartment belongs
            double storeyTopElevation = 0.0;
            SortedSet relatedStoreys =
                    compartment.getRelated(SContains.class, false, SBuildingStorey.class);

            if (!relatedStoreys.isEmpty()) {
                // When several storeys contain the compartment, the first in the sorted set
                // decides the elevation.
                SBuildingStorey parentStorey = (SBuildingStorey) relatedStoreys.first();
                storeyTopElevation = parentStorey.bottomElevation.getDoubleValue();
            }

            Rectangle2D rect = compartmentArea.getBounds2D();
            // The search box spans the compartment's plan bounds and a fixed band from 200 to 1400
            // above the storey's bottom elevation; a storey at 3000 gives a vertical range of 3200
            // to 4400.
            Point minPoint = new Point (rect.getMinX(), rect.getMinY(), 200.0 + storeyTopElevation);
            Point maxPoint = new Point (rect.getMaxX(), rect.getMaxY(), 1400.0 + storeyTopElevation);

            // The box search returns candidates by bounding region only, so each one is checked
            // below against the exact compartment outline.
            IComponent[] components =
                    ModelSearchTreePlugin.getInstance().search(minPoint, maxPoint, type, 0.0);

            Area elementArea = new Area();
            for (int i = 0; i < components.length; i++) {
                ImmutableArea area = LayoutPlugin.getArea(components[i]);
                // One Area object is reused: it is cleared, set to the component's outline, then
                // cut down to its overlap with the compartment, and the component is kept only
                // when that overlap is non-empty.
                elementArea.reset();
                elementArea.add(area);
                elementArea.intersect(compartmentArea);
                if (!elementArea.isEmpty()) {
                    intersectionComponents.add(components[i]);
                }
            }
        }
        return (intersectionComponents);
    }

    /**
     * Returns the compartments of the given type, found through the storeys that contain the
     * component, whose plan overlap covers at least ratio of the component's own area. Components
     * that are not Items yield an empty list. For example, a component of area 10 that overlaps a
     * compartment by 4 has a share of 0.4, so it is accepted for ratio 0.3 and rejected for ratio
     * 0.5.
     */
    public Collection getIntersectionCompartments (IComponent component, Class type,
                                                   double ratio) {

        ArrayList intersectedCompartments = new ArrayList(1);
        if (!(component instanceof Item)) {
            return (intersectedCompartments);
        }
        Item items = (Item)component;
        Collection storeys = items.getRelated(SContains.class, false, SBuildingStorey.class,
                Integer.MAX_VALUE);

        // The component's outline and area are computed lazily, only when the first candidate
        // compartment appears, and are then reused for every later compartment.
        ImmutableArea elementArea = null;
        double elementAreaValue = 0.0;
        for (Iterator iStoreys = storeys.iterator(); iStoreys.hasNext();) {
            SBuildingStorey nextStorey = (SBuildingStorey) iStoreys.next();
            for (Iterator iComps = nextStorey.getRelated(SContains.class, true,
                    type).iterator(); iComps.hasNext();) {

                // The cast assumes the type argument names a compartment class.
                SCompartment compartment = (SCompartment) iComps.next();
                if (elementArea == null) {
                    elementArea = LayoutPlugin.getArea(component);
                    elementAreaValue = LayoutPlugin.getArea(elementArea);
                    // The return happens before any compartment has been added, so a zero-area
                    // component always yields an empty list instead of dividing by zero.
                    if (elementAreaValue == 0.0) {
                        // If elementArea == 0.0 then ratio also will be 0.0.
                        return (intersectedCompartments);
                    }
                }
                ImmutableArea compartmentArea = LayoutPlugin.getArea(compartment);
                Area intersectArea = new Area(elementArea);
                intersectArea.intersect(compartmentArea);

                // Empty overlaps are skipped, so even a ratio of 0.0 accepts only compartments
                // that actually overlap.
                if (intersectArea.isEmpty()) {
                    continue;
                }

                if (LayoutPlugin.getArea(intersectArea)/elementAreaValue >= ratio) {
                    intersectedCompartments.add(compartment);
                }
            }
        }

        return (intersectedCompartments);
    }

    /**
     * This static method returns the isExternal property value of a SElement.
     * @param element SElement to query.
     * @return isExternal property value of <code>element</code>.
     */
    public static boolean isExternalElement(SElement element) {
        // Only walls and columns carry the isExternal attribute; every other element reports
        // false.
        if (element instanceof SWall) {
            SWall wall = (SWall) element;
            return wall.isExternal.getBooleanValue();
        } else if (element instanceof SColumn) {
            SColumn column = (SColumn) element;
            return column.isExternal.getBooleanValue();
        }
        return false;
    }

    /**
     * This static method sets the isExternal property value of a SElement.
     * @param element SElement to set.
     * @param isExternal new value of the isExternal property.
     * @param isSetToModel Set to model?
     */
    public static void setExternalElement(SElement element, boolean isExternal, boolean isSetToModel) {

        // true writes the model attribute, which only walls and columns have; false instead stores
        // IsExternal in the element's Pset_WallCommon or Pset_ColumnCommon extension property set.
        if (isSetToModel) {
            if (element instanceof SWall) {
                SWall wall = (SWall) element;
                wall.isExternal.setValue(isExternal, true);
            } else if (element instanceof SColumn) {
                SColumn column = (SColumn)element;
                column.isExternal.setValue(isExternal, true);
            }
        } else {
            String pSet = "Pset_WallCommon";
            // Columns use the column set; walls and every other element type use the wall set.
            if (element instanceof SColumn) {
                pSet = "Pset_ColumnCommon";
            }
            IProperty pSetProperty = element.getExtensionProperty(pSet);
            // A missing property set is created and attached first, so the value always has
            // somewhere to go; an existing extension property that is not a PropertySet is left
            // alone and nothing is written.
            if (pSetProperty == null) {
                pSetProperty = new PropertySet(element);
                element.addExtensionProperty(pSet, (PropertySet) pSetProperty);
            }
            if (pSetProperty instanceof PropertySet) {
                PropertySet propertySet = (PropertySet) pSetProperty;
                propertySet.setValue("IsExternal", BooleanProperty.class, isExternal, true);
            }
        }
    }

    /**
     * This static method returns the compartmentation property of an element.
     * @param element Element to query.
     * @return compartmentation property of <code>element</code>.
     */
    public static boolean isFireElement(SElement element) {
        // Reads the Compartmentation flag from the same wall or column property set that
        // setExternalElement uses; a missing set, a missing property or a non-boolean value all
        // give false.
        IProperty pSet;
        if (element instanceof SColumn) {
            pSet = element.getExtensionProperty("Pset_ColumnCommon");
        } else {
            pSet = element.getExtensionProperty("Pset_WallCommon");
        }
        if (pSet instanceof PropertySet) {
            PropertySet propertySet = (PropertySet)pSet;
            Property p = propertySet.getProperty("Compartmentation");
            if (p instanceof BooleanProperty) {
                BooleanProperty isCompartment = (BooleanProperty) p;
                return isCompartment.getBooleanValue();
            }
        }
        return false;
    }

    /**
     * This static method sets the compartmentation property of an element.
     * @param element Element to set.
     * @param isFireResistant compartmentation property of <code>element</code>.
     */
    public static void setFireElement(SElement element, boolean isFireResistant) {
        // Mirrors the property-set branch of setExternalElement, writing Compartmentation instead
        // of IsExternal and creating the set when it is absent.
        String pSet = "Pset_WallCommon";
        if (element instanceof SColumn) {
            pSet = "Pset_ColumnCommon";
        }
        IProperty pSetProperty = element.getExtensionProperty(pSet);
        if (pSetProperty == null) {
            pSetProperty = new PropertySet(element);
            element.addExtensionProperty(pSet, (PropertySet)pSetProperty);
        }
        if (pSetProperty instanceof PropertySet) {
            PropertySet propertySet = (PropertySet) pSetProperty;
            propertySet.setValue("Compartmentation", BooleanProperty.class, isFireResistant, true);
        }
    }

    /**
     * Keeps each classification whose class list includes SWall or the general Entity class, so
     * classifications that apply to all entities are offered alongside wall-specific ones; the
     * order follows ClassificationPlugin's collection.
     */
    public static ArrayList<Classification> getWallClassifications() {
        ArrayList<Classification> results = new ArrayList<Classification>();
        Collection<Classification> classificationCollection = ClassificationPlugin.getInstance().getClassifications();
        for (Iterator iterator = classificationCollection.iterator(); iterator.hasNext(); ) {
            Classification classification = (Classification) iterator.next();
            List elemTypes = Arrays.asList(classification.getClasses());
            if (elemTypes.contains(Entity.class) || elemTypes.contains(SWall.class)) {
                results.add(classification);
            }
        }
        return results;
    }
}
