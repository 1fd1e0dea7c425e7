/*
 * Builds the tabbed detail view that the component viewer shows for one selected model object.
 * createComponentTabs hides the shared panel, lets createTabsFor choose tabs by the object's type,
 * adds the entity-viewer tabs last and shows the panel again even if a builder throws. Table tabs
 * come from a pool of TablePanel instances. A panel is reused once its scroll pane is no longer
 * inside any container. All tables share static renderers and one property editor that computes
 * values in the background, and selecting property rows visualizes them in the 3D scene. getPanel
 * must run before any tab is built, because it creates the panel and relation panel that the
 * builders write into.
 */
package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.lowagie.text.html.HtmlEncoder;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.InvolvesWithState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.Refers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SOccupant;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.UserInput;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCeiling;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SDiscreteAccessory;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SGrid;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSecureCompartment;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.STransportElement;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.renlerex.construction.structure.SAssembly;
import com.renlerex.sae.renlerex.construction.structure.SFastener;
import com.renlerex.sae.renlerex.construction.structure.SFooting;
import com.renlerex.sae.renlerex.construction.structure.SMember;
import com.renlerex.sae.renlerex.construction.structure.SPile;
import com.renlerex.sae.renlerex.construction.structure.SPlate;
import com.renlerex.sae.renlerex.construction.structure.SReinforcingElement;
import com.renlerex.sae.ui.ExcelAdapter;
import com.renlerex.sae.ui.ObjectSelectedEvent;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingPluginUI;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewFactory;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerUtils;
import com.renlerex.saf.plugins.componentviewerplugin.PropertyValueAndInheritance;
import com.renlerex.saf.plugins.componentviewerplugin.PropertyValueAndInheritanceUtils;
import com.renlerex.saf.plugins.componentviewerplugin.actions.MarkAcceptedAction;
import com.renlerex.saf.plugins.componentviewerplugin.actions.MarkRejectedAction;
import com.renlerex.saf.plugins.componentviewerplugin.actions.SelectResultsFromSameRuleAction;
import com.renlerex.saf.plugins.componentviewerplugin.actions.UnmarkAction;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkContainer;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkAsLeafPanel;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkAsRootPanel;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkContainerPanel;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkPanel;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Default implementation of {@link ComponentViewFactory}.
 */
@ExtensionInterface
public class DefaultComponentViewFactory implements ComponentViewFactory
{
    /**
     * Returned for component kinds that have no quantities; a zero-length array holds no elements,
     * so this one instance can serve every such kind.
     */
    private static final Property[] EMPTY_PROPERTIES = new Property[0];

    /**
     * Read once when the class is loaded, so the plugin singleton must already exist at that
     * point; every tab title, property label and message format in this class comes from this
     * bundle.
     */
    private static final ResourceBundle RESOURCES = ComponentViewerPlugin.getInstance().getResources();

    /**
     * Created together with the panel in getPanel and then reused for every relations tab; it
     * stays null until getPanel has run, and createRelationTab calls into it without a check.
     */
    private RelationPanel relationPanel = null;

    /**
     * One description editor shared by all description tabs; createDescriptionTab replaces its
     * text on each call, so it only ever shows the most recent object's description.
     */
    private final HtmlEditorPanel descriptionPanel = new HtmlEditorPanel(false);

    /**
     * Created by the first entity viewer tab and then handed a new entity on each later selection.
     */
    private EntityViewerPanel entityViewerPanel = null;

    /**
     * Created lazily by getPanel; every tab builder adds tabs to it and reads it directly.
     */
    protected DefaultComponentViewerPanel panel;

    /**
     * Pool of table panels; getOrCreateTablePanel hands out one whose scroll pane sits in no
     * container and appends a new one only when all are in use, so the pool grows to the largest
     * number of table tabs ever shown at once.
     */
    private final ArrayList<TablePanel> tablePanels = new ArrayList<TablePanel>();

    /**
     * Suffix for a rule's description when the rule has no help URL, filled by
     * getDescriptionSuffix with author, release date and support tag.
     */
    private static final MessageFormat ruleDescriptionFormat = new MessageFormat(
        RESOURCES.getString("DefaultComponentViewFactory.RULE_DESCRIPTION_FORMAT"));

    /**
     * Variant chosen instead when the rule has a help URL, which is passed as the fourth format
     * argument.
     */
    private static final MessageFormat ruleDescriptionFormatWithHelp = new MessageFormat(
        RESOURCES.getString("DefaultComponentViewFactory.RULE_DESCRIPTION_FORMAT_WITH_HELP"));

    /**
     * Orders the property rows of each property set tab by property name.
     */
    private static final InheritanceComparator inheritanceComparator = new InheritanceComparator();
    /**
     * Suffix for a checked top-level rule set, filled with the check date, the target model
     * version at check time and the target model's current version.
     */
    private final MessageFormat checkedCsetFormat = new MessageFormat(
        RESOURCES.getString("DefaultComponentViewFactory.CHECKED_CSET_FORMAT"));

    /**
     * Shared by every table: it renders the value column of property set tabs and is the default
     * renderer for Property and Object cells of each TablePanel.
     */
    private static final ValueCellRenderer valueCellRenderer = new ValueCellRenderer();
    private static final NameCellRenderer nameCellRenderer = new NameCellRenderer();

    /**
     * A single editor instance serves all tables; it keeps the edited cell's Property in a field
     * for getCellEditorValue.
     */
    private static final PropertyCalculatorEditor propertyCalculatorEditor = new PropertyCalculatorEditor();

    /**
     * Creates the panel on the first call and registers it as listener of its own tool bar, so
     * that selecting an object there rebuilds the tabs; the relation panel is created at the same
     * time. Later calls return the same panel.
     */
    @Override
    public DefaultComponentViewerPanel getPanel()
    {
        if (panel == null)
        {
            panel = new DefaultComponentViewerPanel(this);
            panel.getToolBar().addObjectSelectedListener(panel);
            relationPanel = new RelationPanel();
        }

        return panel;
    }

    /**
     * Returns the quantity properties of a component.
     *
     * @param component Component for which the quantities are show in table.
     * @return Returns specific quantity properties for a component
     */
    @Override
    public Property<?>[] getQuantityProperties(final IComponent component)
    {
        // Branches are tested top to bottom and the first instanceof match wins, so a class that
        // passes several checks gets the list of the earliest one. Every branch assigns a non-null
        // array, which means callers always receive an array, empty for kinds without quantities.
        Property[] ret = null;
        if (component instanceof SBeam)
        {
            SBeam beam = (SBeam)component;
            ret = new Property[] {beam.length, beam.profWidth, beam.profHeight, beam.bottomArea,
                beam.volume};
        }
        else if (component instanceof SBuildingStorey)
        {
            SBuildingStorey storey = (SBuildingStorey)component;
            ret = new Property[] {storey.height};
        }
        else if (component instanceof SColumn)
        {
            SColumn column = (SColumn)component;
            ret = new Property[] {column.length, column.bottomArea, column.diameter,
                column.profHeight, column.profWidth, column.skinArea, column.volume};
        }
        else if (component instanceof SDoor)
        {
            SDoor door = (SDoor)component;
            ret = new Property[] {door.area, door.height, door.width, door.frameLength};
        }
        else if (component instanceof SFurniture)
        {
            SFurniture furniture = (SFurniture)component;
            ret = new Property[] {furniture.bottomArea, furniture.volume};
        }
        else if (component instanceof SLightFixture)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (component instanceof SObject)
        {
            SObject object = (SObject)component;
            ret = new Property[] {object.bottomArea, object.volume};
        }
        else if (component instanceof SOpening)
        {
            SOpening opening = (SOpening)component;
            ret = new Property[] {opening.area, opening.height, opening.width};
        }
        else if (component instanceof SRoof)
        {
            SRoof roof = (SRoof)component;
            ret = new Property[] {roof.area, roof.perimeter, roof.thickness, roof.volume};
        }
        else if (component instanceof SSlab)
        {
            SSlab slab = (SSlab)component;
            ret = new Property[] {slab.area, slab.grossArea, slab.areaOfOpenings, slab.perimeter,
                slab.perimeterOfOpenings, slab.thickness, slab.volume};
        }
        else if (component instanceof SSpace)
        {
            SSpace space = (SSpace)component;
            ret = new Property[] {space.area, space.height, space.perimeter, space.doorArea,
                space.windowArea, space.volume};
        }
        else if (component instanceof SSpaceBoundary)
        {
            SSpaceBoundary spaceBoundary = (SSpaceBoundary)component;
            ret = new Property[] {spaceBoundary.area};
        }
        else if (component instanceof SStair)
        {
            SStair stair = (SStair)component;
            ret = new Property[] {stair.bottomArea, stair.volume};
        }
        else if (component instanceof SRamp)
        {
            SRamp ramp = (SRamp)component;
            ret = new Property[] {ramp.bottomArea, ramp.volume, ramp.height, ramp.angle};
        }
        else if (component instanceof SWall)
        {
            SWall wall = (SWall)component;
            ret = new Property[] {wall.area, wall.minArea, wall.grossArea, wall.minGrossArea,
                wall.areaOfDoors, wall.areaOfWindows, wall.areaOfOpenings, wall.bottomArea,
                wall.height, wall.minHeight, wall.length, wall.minLength, wall.thickness,
                wall.minThickness, wall.volume};
        }
        else if (component instanceof SWindow)
        {
            SWindow window = (SWindow)component;
            ret = new Property[] {window.area, window.height, window.width, window.frameLength};
        }
        else if (component instanceof SBuilding)
        {
            SBuilding building = (SBuilding)component;
            ret = new Property[] {building.grossArea};
        }
        else if (component instanceof SGrossAreaCompartment)
        {
            SGrossAreaCompartment compartment = (SGrossAreaCompartment)component;
            ret = new Property[] {compartment.area, compartment.volume, compartment.height};
        }
        else if (component instanceof SFireCompartment)
        {
            SFireCompartment compartment = (SFireCompartment)component;
            ret = new Property[] {compartment.area, compartment.volume, compartment.height,
                compartment.useClass, compartment.sprinklered};
        }
        else if (component instanceof SSecureCompartment)
        {
            SSecureCompartment compartment = (SSecureCompartment)component;
            ret = new Property[] {compartment.area, compartment.volume, compartment.height,
                compartment.getStringProperty()};
        }
        else if (component instanceof SGrid)
        {
            ret = EMPTY_PROPERTIES;

        }
        else if (component instanceof SRailing)
        {
            SRailing railing = (SRailing)component;
            ret = new Property[] {railing.bottomArea, railing.height};
        }
        else if (component instanceof SReinforcingElement)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (component instanceof SDistributionElement)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (component instanceof SGroup)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (component instanceof SSite)
        {
            ret = EMPTY_PROPERTIES;

        }
        else if (component instanceof SProject)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (component instanceof SPile)
        {
            SPile pile = (SPile)component;
            ret = new Property[] {pile.length, pile.bottomArea, pile.profHeight, pile.profWidth,
                pile.volume};

        }
        else if (component instanceof SPlate)
        {
            SPlate plate = (SPlate)component;
            ret = new Property[] {plate.volume};
        }
        else if (component instanceof SFastener)
        {
            SFastener fastener = (SFastener)component;
            ret = new Property[] {fastener.volume};
        }
        else if (component instanceof SMember)
        {
            SMember member = (SMember)component;
            ret = new Property[] {member.volume};
        }
        else if (component instanceof SFooting)
        {
            SFooting footing = (SFooting)component;
            ret = new Property[] {footing.height, footing.bottomArea, footing.profHeight,
                footing.profWidth, footing.volume};
        }
        else if (component instanceof SBuildingElementPart)
        {
            SBuildingElementPart buildingElementPart = (SBuildingElementPart)component;
            ret = new Property[] {buildingElementPart.volume};
        }
        else if (component instanceof SCeiling)
        {
            SCeiling ceiling = (SCeiling)component;
            ret = new Property[] {ceiling.area, ceiling.thickness, ceiling.volume};
        }
        else if (component instanceof SCovering)
        {
            SCovering covering = (SCovering)component;
            ret = new Property[] {covering.volume};
        }
        else if (component instanceof SDiscreteAccessory)
        {
            SDiscreteAccessory discreteAccessory = (SDiscreteAccessory)component;
            ret = new Property[] {discreteAccessory.volume};
        }
        else if (component instanceof SOccupant)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (component instanceof STransportElement)
        {
            STransportElement transportElement = (STransportElement)component;
            ret = new Property[] {transportElement.height, transportElement.bottomArea};
        }
        else if (component instanceof SAssembly)
        {
            SAssembly assembly = (SAssembly)component;
            ret = new Property[] {assembly.volume};
        }
        else if (component instanceof SModel)
        {
            SModel sModel = (SModel)component;
            // A model lists its volume only in entity viewer mode; in normal mode it has no
            // quantity rows.
            if (ComponentViewerPlugin.getInstance().getIsEntityViewerMode())
            {
                ret = new Property[] {sModel.volume};
            }
            else
            {
                ret = EMPTY_PROPERTIES;
            }
        }
        else if (component instanceof UserInput)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (component instanceof SType)
        {
            ret = EMPTY_PROPERTIES;
        }
        else if (PdfUtils.isPdfEntity(component))
        {
            ret = EMPTY_PROPERTIES;
        }
        else
        {
            // An unknown kind is reported on standard error and gets an empty array;
            // createQuantityTab then shows a tab for it only if it is an SElement or SSpace.
            System.err
                .println("Quantity properties for class " + component.getClass()
                    + " not defined in " + getClass());
            ret = new Property[0];
        }
        return ret;
    }

    /**
     * Creates a location tab for an entity.
     */
    protected void createLocationTab(final SEntity entity)
    {
        // Location rows are built only for entities placed in a coordinate system; without one, or
        // when no location types apply to the entity, no tab is added.
        if (entity.getCoordinateSystem() != null)
        {
            IdentificationType[] types = IdentificationType.getLocationTypes(entity);
            if (types != null && types.length > 0)
            {
                // The model starts with zero rows and each location type contributes one row
                // computed from the entity, so the table lists the types in the order
                // getLocationTypes returns them.
                ComponentViewTableModel model = new ComponentViewTableModel(0);
                for (int i = 0; i < types.length; i++)
                {
                    model.addRow(types[i].getRow(entity));
                }

                panel.addTab(
                    RESOURCES.getString("DefaultComponentViewFactory.LOCATION_TAB"),
                    createTablePanel(model).getScrollPane());
            }
        }
    }

    /**
     * Creates an issues tab for an entity.
     *
     * @param entity The entity
     */
    protected void createIssuesTab(final SEntity entity)
    {
        // The tab is added only when at least one problem is left after filtering, so an entity
        // that is involved in problems only for information gets no issues tab.
        ArrayList<Problem> problems = getRelatedProblems(entity);

        if (!problems.isEmpty())
        {
            ComponentIssuesTable table = new ComponentIssuesTable(problems);
            panel.addTab(RESOURCES.getString("DefaultComponentViewFactory.ISSUES_TAB"),
                Ui.createScrollPane(table, -1, false));
        }
    }

    /**
     * Returns all problems related to the entity, except those in which the entity is only for
     * information.
     * 
     * @param entity the entity
     * @return related problems
     */
    private ArrayList<Problem> getRelatedProblems(SEntity entity)
    {
        ArrayList<Problem> problems = new ArrayList<Problem>();
        // Collects the problems linked to the entity through InvolvesWithState; the loop then
        // drops every problem that lists the entity among its for-information entities, removing
        // through the iterator so the list can shrink while it is walked.
        problems.addAll(entity.getRelated(InvolvesWithState.class, false, Problem.class));
        for (Iterator<Problem> problemIt = problems.iterator(); problemIt.hasNext();)
        {
            Problem problem = problemIt.next();
            if (problem.getForInformationEntities().contains(entity))
            {
                problemIt.remove();
            }
        }
        return problems;
    }

    /**
     * Creates a material tab for a component.
     */
    protected void createMaterialTab(final IComponent component)
    {
        // Only elements and types carry a material property; for any other component this stays
        // null and no material tab is added.
        java.util.List materials = null;
        if (component instanceof SElement)
        {
            materials = ((SElement)component).material.getValue();
        }
        else if (component instanceof SType)
        {
            materials = ((SType)component).material.getValue();
        }

        if (materials != null)
        {
            // Materials of columns and beams are shown read-only; every other element or type gets
            // an editable material table.
            boolean materialsModifiable = true;
            if (component instanceof SColumn || component instanceof SBeam)
            {
                materialsModifiable = false;
            }

            panel.addTab(RESOURCES.getString("DefaultComponentViewFactory.MATERIAL_TAB"),
                createTablePanel(new MaterialTableModel(materials, materialsModifiable))
                    .getScrollPane());
        }
    }

    /**
     * Entry point for rebuilding the tabs of one selected object; type-specific tabs come first,
     * entity-viewer tabs last.
     */
    protected void createComponentTabs(final com.renlerex.sai.pmi.IObject object)
    {
        // A null or deleted object produces no tabs and leaves the panel exactly as it was.
        if (object == null || object.isDeleted())
        {
            return;
        }

        try
        {
            // The panel stays hidden while tabs are added one by one and is shown again in the
            // finally block, so it is never left invisible even when a builder throws.
            panel.setVisible(false);
            createTabsFor(object);
            createViewerTabs(object);
        }
        finally
        {
            panel.setVisible(true);
        }
    }

    private void createViewerTabs(final com.renlerex.sai.pmi.IObject object)
    {
        // Nothing is added outside entity viewer mode. Items that are SEntity already got a
        // relations tab from createTabsFor, so only other items get one here, which keeps a second
        // relations tab away.
        if (ComponentViewerPlugin.getInstance().getIsEntityViewerMode())
        {
            if (object instanceof Entity)
            {
                createEntityViewerTab((Entity)object);
            }
            if (!(object instanceof SEntity) && object instanceof Item)
            {
                createRelationTab(object);
            }
        }
    }

    private void createTabsFor(final com.renlerex.sai.pmi.IObject object)
    {
        // The first matching branch decides which tabs an object gets, and tabs appear in the
        // order of the calls; SEntity is tested first, so SEntity objects never reach the later
        // branches.
        if (object instanceof SEntity)
        {
            createIdentificationTab((Entity)object);
            createLocationTab((SEntity)object);
            createIssuesTab((SEntity)object);
            createQuantityTab((IComponent)object);
            createMaterialTab((IComponent)object);
            createProfileTab((SEntity)object);
            createRelationTab(object);
            createSpaceBoundariesTab(object);
            createSpaceBoundaryAreaTab(object);
            createClassificationTab(object);
            createHyperlinkTab(object);
            createExtensionPropertyTabs((Entity)object);
        }
        else if (object instanceof SModel)
        {
            createIdentificationTab((Entity)object);
            createQuantityTab((IComponent)object);
            createExtensionPropertyTabs((Entity)object);
            createHyperlinkTab(object);
        }
        else if (object instanceof Layer)
        {
            createIdentificationTab((Entity)object);
        }
        else if (object instanceof Classification)
        {
            createClassificationTab(object);
            createHyperlinkTab(object);
        }
        else if (object instanceof Hyperlink)
        {
            createIdentificationTab((Entity)object);
            createRelationTab(object);
            createHyperlinkTab(object);
        }
        else if (object instanceof Issue || object instanceof Category || object instanceof Layer
            || object instanceof Constraint || object instanceof ConstraintModel)
        {
            // createDescriptionTab clears all tabs before adding its own, which is why it is the
            // first call in every branch that uses it; calling it after another builder would
            // remove that builder's tab.
            createDescriptionTab(object);
            createHyperlinkTab(object);
        }
        else if (object instanceof HyperlinkContainer)
        {
            createHyperlinkTab(object);
        }
        else if (object instanceof SType)
        {
            createIdentificationTab((Entity)object);
            createExtensionPropertyTabs((Entity)object);
            createMaterialTab((IComponent)object);
        }
        else
        {
            // Any other object gets a description tab, and entities among them also get their
            // property set tabs.
            createDescriptionTab(object);
            if (object instanceof Entity)
            {
                createExtensionPropertyTabs((Entity)object);
            }
        }
    }

    /**
     * Adds a table of boundary areas split by kind for any SSpace, including subclasses.
     */
    private void createSpaceBoundaryAreaTab(final com.renlerex.sai.pmi.IObject object)
    {
        if (object instanceof SSpace)
        {
            SSpace space = (SSpace)object;

            // Fixed list of area rows; each identification type computes its own row from the
            // space.
            IdentificationType[] types = {IdentificationType.REF_PERIMETER_NET_AREA,
                IdentificationType.WALL_SPACE_BOUNDARY_AREA,
                IdentificationType.WINDOW_SPACE_BOUNDARY_AREA,
                IdentificationType.DOOR_SPACE_BOUNDARY_AREA,
                IdentificationType.COLUMN_SPACE_BOUNDARY_AREA,
                IdentificationType.BEAM_SPACE_BOUNDARY_AREA,
                IdentificationType.FLOOR_SPACE_BOUNDARY_AREA,
                IdentificationType.CEILING_SPACE_BOUNDARY_AREA};

            String spaceBoundaryAreaTabTitle = RESOURCES
                .getString("DefaultComponentViewFactory.SPACE_BOUNDARY_AREAS_TAB");

            ComponentViewTableModel model = new ComponentViewTableModel(space, types);

            panel.addTab(spaceBoundaryAreaTabTitle, createTablePanel(model).getScrollPane());
        }
    }

    private void createSpaceBoundariesTab(final com.renlerex.sai.pmi.IObject object)
    {
        // Exact class comparison: subclasses of SSpace get no boundaries tab, although
        // createSpaceBoundaryAreaTab, which uses instanceof, still gives them the area table.
        if (object.getClass() == SSpace.class)
        {
            String tabTitle = RESOURCES
                .getString("DefaultComponentViewFactory.SPACE_BOUNDARIES_TAB");
            panel.addTab(tabTitle, new SpaceBoundaryPanel((SSpace)object));
        }
    }

    private void createClassificationTab(final com.renlerex.sai.pmi.IObject object)
    {

        // This local variable shadows the panel field, which is why the tab is added through
        // this.panel; the tab takes the classification panel's own name as title.
        ClassificationPanel panel = null;
        if (object instanceof SProduct || object instanceof SGroup)
        {
            panel = new ClassificationPanel((SEntity)object);
        }
        else if (object instanceof Classification)
        {
            panel = new ClassificationPanel((Classification)object);
        }
        else if (object instanceof ClassificationReference)
        {
            panel = new ClassificationPanel((ClassificationReference)object);
        }

        if (panel != null)
        {
            this.panel.addTab(panel.getName(), panel);
        }
    }

    private void createHyperlinkTab(final com.renlerex.sai.pmi.IObject object)
    {
        // Hyperlink containers, hyperlinks and other items each get a different panel kind; the
        // container test comes first, so an object that is both a container and an item is shown
        // as a container.
        if (object instanceof Item || object instanceof HyperlinkContainer)
        {
            String hyperlinksTabTitle = RESOURCES
                .getString("DefaultComponentViewFactory.HYPERLINKS_TAB");

            HyperlinkPanel panel;
            if (object instanceof HyperlinkContainer)
            {
                panel = new HyperlinkContainerPanel((HyperlinkContainer)object);
            }
            else if (object instanceof Hyperlink)
            {
                Hyperlink hyperlinkRoot = (Hyperlink)object;
                panel = new HyperlinkAsRootPanel(hyperlinkRoot);
            }
            else
            {
                panel = new HyperlinkAsLeafPanel((Item)object);
            }

            // The tree is expanded before the root's child count is checked; that count decides
            // whether the tab title is grayed.
            panel.expandAll();

            // Empty hyperlink tabs are grayed out, except on Mac
            if (!(Utils.isMac) && panel.getRoot().getChildCount() <= 0)
            {
                this.panel.addTab(hyperlinksTabTitle, panel, Color.gray);
            }
            else
            {
                this.panel.addTab(hyperlinksTabTitle, panel);
            }
        }
    }

    /**
     * Returns the localized name of a property, or its raw name when the bundle has no entry.
     */
    private String getPropertyDisplayName(Property<?> property)
    {
        // The property name itself serves as resource key; ResourceBundle.getString throws when
        // the key is missing, and the empty catch then keeps the raw name, so a set named Fire
        // with no bundle entry is titled Fire.
        String name = property.getName();
        try
        {
            String localizedName = RESOURCES.getString(name);
            if (localizedName != null)
            {
                name = localizedName;
            }
        }
        catch (Exception e)
        {
        }

        return name;
    }

    /**
     * Adds one tab per property set extension of the item, styled by the set's source and by
     * whether any value comes from the type.
     */
    private void createExtensionPropertyTabs(final Entity item)
    {
        //Pick and sort property set extensions.
        Iterator extensionProperties = item.getExtensionProperties();
        // Only PropertySet extensions are shown and a set named exactly Additional Data is left
        // out; the rest are sorted by display name so the tabs come in a stable order.
        ArrayList<PropertySet> propertySets = new ArrayList<PropertySet>();
        while (extensionProperties.hasNext())
        {
            Object next = extensionProperties.next();
            if (next instanceof PropertySet)
            {
                PropertySet ps = (PropertySet)next;
                if (!"Additional Data".equals(ps.getName()))
                {
                    propertySets.add(ps);
                }
            }
        }

        Collections.sort(propertySets, Item.DISPLAY_NAME_COMPARATOR);

        //Create tab for every property set
        for (PropertySet set : propertySets)
        {
            // Pairs each property of the set with its inheritance state for this item, one of
            // Instance, Overridden or Type as the renderers below distinguish them.
            List propertiesAndInheritances = new PropertyValueAndInheritanceUtils(item, set)
                .getPropertiesAndInheritances();
            InfoViewTableModel model = new InfoViewTableModel(propertiesAndInheritances);

            TablePanel tablePanel = createTablePanel(model);

            // Column 0 holds names and column 1 values; installing the column renderers here lets
            // their PropertyValueAndInheritance branch take over from the table's defaults.
            TableColumn nameColumn = tablePanel.getTable().getColumn(0);
            TableColumn valueColumn = tablePanel.getTable().getColumn(1);

            //Setup renderers
            nameColumn.setCellRenderer(nameCellRenderer);
            valueColumn.setCellRenderer(valueCellRenderer);

            // Sorts the same list instance the model was built from, by property name.
            Collections.sort(propertiesAndInheritances, inheritanceComparator);

            //Create tab and style label to look nice
            JLabel template = new JLabel();
            String tabName = getPropertyDisplayName(set);
            Font f = template.getFont().deriveFont(Font.ITALIC);
            JTabbedPane compViewerTabs = panel.getTabbedPane();
            JLabel lbl = new JLabel(tabName);
            lbl.setFont(f);
            // The tab text color follows the property set's source; on Mac the tab is added
            // without a color.
            Color sourceColor =
                ComponentViewerPlugin.getInstance().getPropertySetSourceColor(set.getSource());
            lbl.setForeground(sourceColor);
            if (Utils.isMac)
                panel.addTab(lbl.getText(), tablePanel.getScrollPane());
            else
                panel.addTab(lbl.getText(), tablePanel.getScrollPane(), sourceColor);

            //If there are property values that have the type as their source,
            //the tab gets the italic, colored label
            int tabIndex = compViewerTabs.indexOfTab(tabName);
            // indexOfTab returns -1 when no tab has this title, in which case no label is
            // installed; the label is set once for every Type entry found, and one such entry is
            // enough to style the tab.
            if (tabIndex >= 0)
            {
                for (PropertyValueAndInheritance pvai : (List<PropertyValueAndInheritance>)propertiesAndInheritances)
                {
                    if (pvai.getState() == PropertyValueAndInheritance.InheritanceState.Type)
                    {
                        compViewerTabs.setTabComponentAt(tabIndex, lbl);
                    }
                }
            }
        }
    }

    /**
     * Creates a profile tab for an entity.
     *
     * @param entity the entity or SSpaceBoundary for which the profile properties are shown in a
     *            table
     */
    private void createProfileTab(final SEntity entity)
    {
        // Finds the profile to show, builds rows for its type, name and parameters, and adds a
        // profile tab only for a named or parametric profile.
        Profile profile = null;
        // A space boundary keeps its profile in its own profile property; other entities take it
        // from their extrusion geometry, if they have one, and without a profile no tab is added.
        if (entity instanceof SSpaceBoundary)
        {
            SSpaceBoundary sb = (SSpaceBoundary)entity;
            profile = (Profile)sb.profile.getValue();
        }
        else
        {
            Extrusion extrusion = (Extrusion)GeomUtils.getGeometry(entity, Extrusion.class);
            if (extrusion != null)
            {
                profile = extrusion.profile.getProfile();
            }
        }

        // The tab appears for a profile with a non-empty name, and for any parametric profile even
        // without one; an unnamed parametric profile still gets a name row with an empty value.
        if ((profile != null && profile.getName() != null && profile.getName().length() > 0)
            || profile instanceof ParametricProfile)
        {
            ComponentViewTableModel model = new ComponentViewTableModel(0);

            // Profile type
            String propertyName = RESOURCES.getString("IdentificationType.TYPE");
            String propertyValue = null;
            // Parametric profiles show their localized type name, all other profiles the string
            // form of their profile type.
            if (profile instanceof ParametricProfile)
            {
                ParametricProfile parametricProfile = (ParametricProfile)profile;
                propertyValue =
                    parametricProfile.getParametricProfileType().getLocalizedType();
            }
            else
            {
                propertyValue = profile.getProfileType().toString();
            }
            Vector<Object> r = new Vector<Object>(2);
            r.add(propertyName);
            r.add(propertyValue);
            model.addRow(r);

            // Profile name
            propertyName = RESOURCES.getString("IdentificationType.NAME");
            propertyValue = profile.getName();
            r = new Vector<Object>(2);
            r.add(propertyName);
            r.add(propertyValue);
            model.addRow(r);

            if (profile instanceof ParametricProfile)
            {
                ParametricProfile parametricProfile = (ParametricProfile)profile;

                // Parameter names and formatted values are read at the same index, so the values
                // array must hold at least as many entries as the names array; each pair becomes a
                // row after the type and name rows, so a profile with two parameters yields four
                // rows.
                String[] names =
                    parametricProfile.getParametricProfileType().getLocalizedParameterNames();
                String[] values = parametricProfile.getFormattedParameterValues();
                for (int i = 0; i < names.length; i++)
                {
                    r = new Vector<Object>(2);
                    r.add(names[i]);
                    r.add(values[i]);
                    model.addRow(r);
                }
            }

            final String profileTabTitle =
                RESOURCES.getString("DefaultComponentViewFactory.PROFILE_TAB");
            panel.addTab(profileTabTitle, createTablePanel(model).getScrollPane());
        }
    }

    /**
     * Creates a quantity table for a component.
     *
     * @param component Component for which the quantities are show in table.
     */
    @SuppressWarnings("unchecked")
    protected void createQuantityTab(final IComponent component)
    {
        // getQuantityProperties always returns an array; the tab is shown when it has entries, and
        // for any SElement or SSpace even without any, since those receive the three bounding box
        // rows.
        final Property[] quantities = getQuantityProperties(component);

        if (quantities != null)
        {
            if (quantities.length > 0 || component instanceof SElement
                || component instanceof SSpace)
            {
                final String quantitiesTabTitle =
                    RESOURCES.getString("DefaultComponentViewFactory.QUANTITIES_TAB");

                final ComponentViewTableModel model = new ComponentViewTableModel(quantities);

                // bounding box info
                if (component instanceof SElement || component instanceof SSpace)
                {
                    model.addRow(IdentificationType.BOUNDING_BOX_HEIGHT.getRow((Entity)component));
                    model.addRow(IdentificationType.BOUNDING_BOX_LENGTH.getRow((Entity)component));
                    model.addRow(IdentificationType.BOUNDING_BOX_WIDTH.getRow((Entity)component));
                }

                panel.addTab(quantitiesTabTitle, createTablePanel(model).getScrollPane());
            }
        }
    }

    /**
     * Creates a relation tab for an entity.
     *
     * @param component Component for which the relations are shown in a table.
     */
    protected void createRelationTab(final com.renlerex.sai.pmi.IObject component)
    {
        // Only items have relations; the shared relation panel is pointed at the new item and
        // added again, so it shows the latest item and relies on getPanel having created it.
        if (component instanceof Item)
        {
            relationPanel.setComponent((Item)component);

            final String relationsTabTitle =
                RESOURCES.getString("DefaultComponentViewFactory.RELATIONS_TAB");

            panel.addTab(relationsTabTitle, relationPanel);
        }
    }

    /**
     * Adds an entity viewer tab for an entity when the entity viewer mode is on.
     *
     * @param entity Entity shown in the entity viewer.
     */
    protected void createEntityViewerTab(final Entity entity)
    {
        // Adds nothing outside entity viewer mode, even when called directly.
        if (ComponentViewerPlugin.getInstance().getIsEntityViewerMode())
        {
            if (entityViewerPanel == null)
            {
                entityViewerPanel = new EntityViewerPanel();
            }

            // The one viewer panel is reused, so the tab always shows the most recently selected
            // entity.
            entityViewerPanel.setComponent(entity);

            panel.addTab(
                ComponentViewerPlugin.getInstance().getResources()
                    .getString("EntityViewer.NAME"), entityViewerPanel);
        }
    }

    /**
     * Creates description tab for a component.
     * 
     * @param component the component
     */
    protected void createDescriptionTab(final com.renlerex.sai.pmi.IObject component)
    {
        // Removes every tab added so far, so this must come before the other builders for the same
        // object.
        panel.clearTabs();
        final String descriptionTabTitle =
            RESOURCES.getString("DefaultComponentViewFactory.DESCRIPTION_TAB");

        panel.addTab(descriptionTabTitle, descriptionPanel);

        // change the text
        descriptionPanel.setText(getDescription(component));
        // The suffix goes after the main text; it is null for anything other than a Constraint or
        // a checked top-level ConstraintModel.
        descriptionPanel.addHtmlToEnd(getDescriptionSuffix(component));
    }

    /** @return the raw description */
    protected String getDescription(final com.renlerex.sai.pmi.IObject component)
    {
        // Returns null for objects that are neither rules, rule sets nor problem states, and for
        // problem states without a comment.
        String description = null;
        if (component instanceof Constraint)
        {
            final Constraint rule = (Constraint)component;
            // The explanation is trimmed of surrounding whitespace directly, so getExplanation
            // must not return null here.
            description = rule.getExplanation().trim();
        }
        else if (component instanceof ConstraintModel)
        {
            final ConstraintModel constraintModel = (ConstraintModel)component;
            if (constraintModel.isChecked()
                && !(constraintModel.getModel() instanceof ConstraintModel))
            {
                description = constraintModel.getDescription();
            }
            else
            {
                description = constraintModel.getDescription();
            }
        }
        else if (component instanceof ProblemStateInterface)
        {
            final ProblemStateInterface issue = (ProblemStateInterface)component;

            String comment = null;

            // Exact class comparison: only plain Problem instances use the generated comment;
            // subclasses and other ProblemStateInterface objects take the comments of their issue
            // viewpoint, or none when they have no viewpoint.
            if (Problem.class.equals(issue.getClass()))
            {
                comment = ((Problem)component).getGeneratedComment();
            }
            else
            {
                IssueViewpoint viewpoint = ((ProblemStateInterface)component).getIssueViewpoint();
                comment = (viewpoint == null ? null : viewpoint.getComments().toString());
            }

            // An empty or missing comment leaves the description null. With a location, the
            // location is HTML-encoded before going into the format, so characters such as a
            // less-than sign show as text in the HTML description.
            if (comment != null && comment.length() > 0)
            {

                final String location = issue.getLocation();
                if (location != null && location.length() > 0)
                {

                    final String format =
                        RESOURCES.getString("DefaultComponentViewFactory.PROBLEM_DESCRIPTION_FORMAT");
                    String encodedLocation = HtmlEncoder.encode(location);
                    description =
                        MessageFormat.format(format, new Object[] {comment, encodedLocation});
                }
                else
                {
                    description = comment;
                }
            }
        }

        return description;
    }

    /**
     * Builds the metadata text appended below a rule's or checked rule set's description; other
     * objects get null.
     */
    private String getDescriptionSuffix(final com.renlerex.sai.pmi.IObject component)
    {
        String descriptionAddition = null;

        if (component instanceof Constraint)
        {
            final Constraint rule = (Constraint)component;

            final URL helpUrl = rule.getHelpUrl();
            // Help URL in external form, or null; that null also chooses the format without help.
            final String helpUrlString = (helpUrl != null ? helpUrl.toExternalForm() : null);

            final Object[] passMe =
                {rule.getAuthor(), rule.getReleaseDate(), rule.getSupportTag(), helpUrlString};

            final MessageFormat mf =
                (helpUrlString != null ? ruleDescriptionFormatWithHelp : ruleDescriptionFormat);

            descriptionAddition = mf.format(passMe);
        }
        else if (component instanceof ConstraintModel)
        {
            ConstraintModel constraintModel = (ConstraintModel)component;
            // Only checked rule sets whose own model is not another ConstraintModel get the
            // checked suffix; nested and unchecked sets get none.
            if (constraintModel.isChecked()
                && !(constraintModel.getModel() instanceof ConstraintModel))
            {
                Object[] passMe =
                    {constraintModel.getCheckedDate(), constraintModel.getVersionOfTargetModel(),
                        constraintModel.getTargetModel().getVersion()};
                descriptionAddition = checkedCsetFormat.format(passMe);
            }
        }
        return descriptionAddition;
    }

    /**
     * Creates an identification tab for a component.
     *
     * @param component Component for which the information is shown in table.
     */
    protected void createIdentificationTab(final Entity component)
    {
        // The identification types depend on the entity's kind, and the model builds one row per
        // type from the component.
        final IdentificationType[] types = IdentificationType.getTypes(component);

        final ComponentViewTableModel model = new ComponentViewTableModel(component, types);

        panel.addTab(RESOURCES.getString("DefaultComponentViewFactory.IDENTIFICATION_TAB"),
            createTablePanel(model).getScrollPane());
    }

    /**
     * Creates a tab listing the item fields of a component and their values.
     *
     * @param component Component whose item fields are shown in table.
     */
    protected void createDefaultTabs(final IComponent component)
    {
        // Lists every item field found by reflection as a name and value pair, in a tab titled
        // props.
        ComponentViewTableModel model = new ComponentViewTableModel(0);

        final Field[] fields = ((Entity)component).getItemFields(true);
        // The row count is set first so that setValueAt can fill row r directly. Each field is
        // expected to hold a Property; a null field gives an empty value cell, and a field whose
        // read fails keeps both cells empty after its stack trace is printed.
        model.setRowCount(fields.length);
        for (int r = 0; r < fields.length; r++)
        {
            try
            {
                final Property property = (Property)fields[r].get(component);
                Object propertyValue = (property != null ? property.getValue() : null);

                model.setValueAt(fields[r].getName(), r, 0);
                model.setValueAt(propertyValue, r, 1);
            }
            catch (final IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (final IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        final TablePanel tablePanel = getOrCreateTablePanel(model);
        panel.addTab("props", tablePanel.getScrollPane());
    }

    /**
     * Hands the object and the tree expansion flag to the viewer's tool bar; no tab is built here
     * directly.
     */
    @Override
    public void createView(final com.renlerex.sai.pmi.IObject object, boolean expandInTree)
    {
        ((ObjectBrowserToolBar)ComponentViewerPlugin.getInstance().getView()
            .getToolBar()).addObject(object, expandInTree);
    }

    @Override
    public void createView(final com.renlerex.sai.pmi.IObject object, boolean expandInTree,
        String tabName)
    {
        createView(object, expandInTree);

        // tabName is a resource key, translated before the tab is selected; null or empty keeps
        // the current tab. The panel must exist by then.
        if (tabName != null && !tabName.isEmpty())
        {
            panel.selectTab(RESOURCES.getString(tabName));
        }
    }

    @Override
    public void createView(com.renlerex.sai.pmi.IObject object)
    {

        ObjectBrowserToolBar toolBar =
            (ObjectBrowserToolBar)ComponentViewerPlugin.getInstance().getView()
                .getToolBar();
        // Identity check: when the object is already the tool bar's current one, a selection event
        // is sent straight to the panel so its tabs are rebuilt, instead of adding the object to
        // the tool bar again.
        if (toolBar.getObject() == object)
        {
            panel.objectSelected(new ObjectSelectedEvent(this, object));
        }
        else
        {
            toolBar.addObject(object);
        }
    }

    @Override
    public void clearView()
    {
        // Selecting null first empties the panel, then the tool bar's object list is cleared.
        panel.objectSelected(new ObjectSelectedEvent(this, null));
        ((ObjectBrowserToolBar)ComponentViewerPlugin.getInstance().getView()
            .getToolBar()).clearAll();
    }

    private TablePanel createTablePanel(TableModel model)
    {
        // A reused panel still holds the model of its previous use, so the new model is set here;
        // a newly created panel already has it.
        TablePanel tablePanel = getOrCreateTablePanel(model);

        SafTable table = tablePanel.getTable();
        table.setModel(model);
        return tablePanel;
    }

    /** Reuses a table panel that is not currently shown, or creates a new one. */
    private TablePanel getOrCreateTablePanel(TableModel model)
    {
        // Returns the first pooled panel that is not shown anywhere, or creates and pools a new
        // one.
        TablePanel tablePanel = null;

        for (TablePanel panel : tablePanels)
        {
            // A scroll pane has no parent while it is in no tab. Each builder adds the scroll pane
            // to the panel right after getting it, so the next call in the same rebuild finds that
            // one taken and picks or creates another.
            if (panel.getScrollPane().getParent() == null)
            {
                tablePanel = panel;
                break;
            }
        }

        if (tablePanel == null)
        {
            tablePanel = new TablePanel(model);
            tablePanels.add(tablePanel);
        }
        return tablePanel;
    }

    /**
     * Wraps one table and its scroll pane and visualizes the properties selected in the table.
     */
    private final static class TablePanel implements ListSelectionListener
    {
        private final SafTable table;
        private final JScrollPane scrollPane;
        /**
         * Last handled selection and the class of its properties' parent, compared on the next
         * selection to decide whether the previous temporary visualization is removed.
         */
        private int[] lastSelectedRows = new int[0];
        private Class<?> lastParentClass = null;

        private TablePanel(TableModel model)
        {
            table = new SafTable(model, 1);
            scrollPane = Ui.createScrollPane(table, -1, false);

            // Property cells are edited with the shared calculator editor and, like all other
            // cells, drawn by the shared value renderer.
            table.setDefaultEditor(Property.class, propertyCalculatorEditor);
            table.setDefaultRenderer(Property.class, valueCellRenderer);
            table.setDefaultRenderer(Object.class, valueCellRenderer);
            // The panel listens to its own table's selection to drive the property visualization.
            table.getSelectionModel().addListSelectionListener(this);

            new ExcelAdapter(table, true, false);
        }

        public JScrollPane getScrollPane()
        {
            return scrollPane;
        }

        public SafTable getTable()
        {
            return table;
        }

        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // Intermediate events while the selection is still being dragged are skipped; only the
            // final selection is handled.
            if (e.getValueIsAdjusting())
            {
                return;
            }

            int[] selectedRows = table.getSelectedRows();

            if (selectedRows.length > 0)
            {
                // Only values in column 1 that are Property objects count, and the set drops
                // duplicates; if no selected row holds a Property, nothing changes and the
                // previous selection stays remembered.
                HashSet<Property<?>> properties = new HashSet<Property<?>>();
                for (int row : selectedRows)
                {
                    Object value = table.getValueAt(row, 1);
                    if (value instanceof Property)
                    {
                        properties.add((Property<?>)value);
                    }
                }

                if (properties.isEmpty())
                {
                    return;
                }

                // The parent comes from whichever property the set yields first; all collected
                // properties are then checked against that parent's isVisualizableProperty, so the
                // rows are treated as belonging to one entity.
                Item parent = properties.iterator().next().getParent();
                if (parent instanceof Entity)
                {
                    Entity parentEntity = (Entity)parent;
                    for (Iterator<Property<?>> iter = properties.iterator(); iter.hasNext();)
                    {
                        if (!parentEntity.isVisualizableProperty(iter.next()))
                        {
                            iter.remove();
                        }
                    }
                    if (!properties.isEmpty())
                    {
                        String visuName = "VisualizeProperties";
                        // The earlier temporary visualization with this name is removed only when
                        // the selected rows or the parent's class differ from last time; selecting
                        // rows 2 and 3, then rows 2 and 3 again on the same kind of entity keeps
                        // it, while narrowing to row 2 removes it first.
                        if (!Arrays.equals(selectedRows, lastSelectedRows)
                            || lastParentClass != parent.getClass())
                        {
                            Java3dPlugin.getInstance().getSceneModel()
                                .removeTemporaryVisualization(visuName);
                        }
                        // The whole entity is drawn transparently, then the selected properties
                        // are visualized under the same name that the removal above uses.
                        VisualizationPlugin.getInstance()
                            .visualize(new TransparentVisualizationTask(parentEntity));
                        parentEntity.visualizeProperties(properties, visuName);
                    }
                }
                // Remembered whenever a Property was found, also when none was visualizable or the
                // parent is not an Entity.
                lastParentClass = parent.getClass();
                lastSelectedRows = selectedRows;
            }
        }
    }

    /**
     * Cell editor that shows a running progress bar while a Property's value is computed on a
     * worker thread, then ends the edit and repaints the row.
     */
    private static class PropertyCalculatorEditor extends AbstractCellEditor implements
        TableCellEditor
    {
        private static final long serialVersionUID = 1L;

        /**
         * Indeterminate progress bar put into the cell for the duration of the calculation; one
         * bar serves all edits.
         */
        final JProgressBar component;
        Object calculatedValue = null;

        public PropertyCalculatorEditor()
        {
            component = new JProgressBar();
            component.setIndeterminate(true);
        }

        @Override
        public Component getTableCellEditorComponent(final JTable table, Object value,
            boolean isSelected, final int row, final int column)
        {
            // The cell must hold a Property; the passed value argument is not used, the table is
            // read again instead.
            final Property property = (Property)table.getValueAt(row, column);
            // Set per edit, because the one instance serves all tables; the previous edit's
            // result must not leak into this one. The editor value handed back is the Property,
            // not the computed value, also when the edit is stopped before the value is computed.
            calculatedValue = property;
            new SwingWorker("Property Calculator") {
                @Override
                public Object construct()
                {
                    //Lower the priority of the calculation thread
                    Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 1);
                    // The value is read only to compute it on the worker thread; the result is
                    // discarded and the row repaint below reads it again.
                    property.getValue();
                    return null;
                }

                @Override
                public void finished()
                {
                    // The edit ends on the event thread, where the table and its model live.
                    Container parent = component.getParent();
                    if (parent != null)
                    {
                        parent.remove(component);
                    }
                    // Stopping the edit lets the table take the progress bar down; the row is then
                    // repainted through the model, which must be a ComponentViewTableModel for
                    // this cast.
                    fireEditingStopped();
                    ((ComponentViewTableModel)table.getModel()).fireTableRowsUpdated(row, row);
                }
            }.start();
            // The progress bar is returned at once, before the calculation finishes, so the table
            // keeps responding.
            return component;
        }

        @Override
        public Object getCellEditorValue()
        {
            // Returns the Property stored when the edit started, never a computed value.
            return calculatedValue;
        }
    };

    /**
     * Renders the name column of property set tabs, italic for values taken from or overriding the
     * type.
     */
    private static final class NameCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private JLabel label;

        private Font defaultFont = null;
        private Font italic = null;

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column)
        {
            // The label is kept in a field because getFontForState reads its font when it caches
            // the fonts.
            this.label =
                (JLabel)super
                    .getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Only property set tables holding PropertyValueAndInheritance cells get name and font
            // treatment; every other cell is rendered by the superclass, whose call is repeated
            // for it.
            if (table.getModel() instanceof InfoViewTableModel
                && value instanceof PropertyValueAndInheritance)
            {
                PropertyValueAndInheritance pvaiObj = (PropertyValueAndInheritance)value;
                final String propertyName = pvaiObj.getProperty().getName();
                PropertyValueAndInheritance.InheritanceState pvState = pvaiObj.getState();
                label.setFont(getFontForState(pvState));
                label.setText(propertyName != null ? propertyName.toString() : null);

                return label;
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                column);

        }

        /**
         * The fonts are derived once from the first label seen and cached, so all later cells use
         * that base font; Instance gets the plain font, Overridden and Type get italics.
         */
        private Font getFontForState(PropertyValueAndInheritance.InheritanceState state)
        {
            if (defaultFont == null)
            {
                defaultFont = label.getFont();
                italic = defaultFont.deriveFont(Font.ITALIC);
            }
            switch (state)
            {
                case Instance:
                    return defaultFont;
                case Overridden:
                case Type:
                    return italic;
                default:
                    //Should not go here
                    return defaultFont;
            }
        }
    };

    /**
     * Renders values: in property set tabs it styles them by inheritance state, elsewhere it
     * formats Property values or shows a prompt to calculate them.
     */
    private static final class ValueCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private JLabel label;

        private Font defaultFont = null;
        private Font italic = null;

        @Override
        public Component getTableCellRendererComponent(final JTable table, Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column)
        {
            this.label =
                (JLabel)super
                    .getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (table.getModel() instanceof InfoViewTableModel
                && value instanceof PropertyValueAndInheritance)
            {
                PropertyValueAndInheritance pvaiObj = (PropertyValueAndInheritance)value;
                Object realValue = getFormattedValue(pvaiObj.getProperty());
                PropertyValueAndInheritance.InheritanceState pvState = pvaiObj.getState();
                label.setFont(getFontForState(pvState));
                // For an overridden value the cell shows the instance value in normal style
                // followed, in parentheses and struck through, by the type's value; an instance
                // value 3.0 overriding a type value 2.5 reads 3.0 with a struck 2.5 after it.
                if (pvState == PropertyValueAndInheritance.InheritanceState.Overridden)
                {
                    Object realValueType =
                        getFormattedValue(pvaiObj.getTypeProperty());

                    StringBuilder style = new StringBuilder();
                    // Span style copies the label's font family and size and forces normal style,
                    // so the instance value is not drawn in the italic font set just above.
                    style.append("<span style=\"font-family:").append(label.getFont().getFamily())
                        .append(";").append("font-size:").append(label.getFont().getSize())
                        .append(";").append("font-style:").append("normal").append("\">");

                    realValue =
                        new StringBuilder().append("<html>").append(style).append(realValue)
                            .append("</span>").append(" (<span ")
                            .append("style=\"text-decoration: line-through;\">")
                            .append(realValueType).append("</span>)</html>").toString();
                }

                // The tooltip repeats the full text, so long or overridden values stay readable
                // when the column is narrow.
                final String propertyValue = realValue != null ? realValue.toString() : null;
                label.setToolTipText(propertyValue);
                label.setText(propertyValue);
                return label;
            }
            else
            {
                // Outside property set tables a Property cell is formatted through the table's
                // ComponentViewTableModel; this cast assumes that model type.
                if (value instanceof Property)
                {
                    Property property = (Property)value;
                    Object actualValue =
                        ((ComponentViewTableModel)table.getModel()).getDisplayValue(property);
                    // When getDisplayValue hands back a Property instead of a value, the cell
                    // shows the click-to-calculate text, inviting the edit that
                    // PropertyCalculatorEditor performs; otherwise the value is formatted for its
                    // property.
                    if (actualValue instanceof Property)
                    {
                        value =
                            ComponentViewerPlugin
                                .getInstance()
                                .getResources()
                                .getString(
                                    "DefaultComponentViewFactory.CLICK_TO_CALCULATE");
                    }
                    else
                    {
                        value = ComponentViewerUtils.formatPropertyValue(property, actualValue);
                    }
                }

                // The tooltip is set before the superclass call, which then renders the replaced
                // value on this same renderer.
                final String propertyValue = value != null ? value.toString() : null;
                label.setToolTipText(propertyValue);
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            }
        }

        /**
         * Reads the property's value on the calling thread and formats it for display.
         */
        private Object getFormattedValue(Property<?> property)
        {
            Object value = property.getValue();
            return ComponentViewerUtils.formatPropertyValue(property, value);
        }

        /**
         * Same caching and state mapping as the name renderer: plain font for Instance, italics
         * for Overridden and Type.
         */
        private Font getFontForState(PropertyValueAndInheritance.InheritanceState state)
        {
            if (defaultFont == null)
            {
                defaultFont = label.getFont();
                italic = defaultFont.deriveFont(Font.ITALIC);
            }
            switch (state)
            {
                case Instance:
                    return defaultFont;
                case Overridden:
                case Type:
                    return italic;
                default:
                    //Should not go here
                    return defaultFont;
            }
        }
    };

    /**
     * Orders PropertyValueAndInheritance entries alphabetically by property name.
     */
    private static class InheritanceComparator implements Comparator
    {
        public int compareByName(PropertyValueAndInheritance pvai1,
            PropertyValueAndInheritance pvai2)
        {
            String name1 = pvai1.getProperty().getName();
            String name2 = pvai2.getProperty().getName();
            // If either name is null the pair counts as equal; Collections.sort is stable, so such
            // rows keep their relative order.
            if (name1 != null && name2 != null)
            {
                return name1.compareTo(name2);
            }
            else
            {
                return 0;
            }
        }

        @Override
        public int compare(final Object arg0, final Object arg1)
        {
            return compareByName((PropertyValueAndInheritance)arg0,
                (PropertyValueAndInheritance)arg1);
        }
    }

    /**
     * A {@link SafTable} showing Problems and supporting related UI and operations, such as mark
     * accepted or rejected.
     */
    public static final class ComponentIssuesTable extends SafTable
    {
        private static final long serialVersionUID = 1L;

        /**
         * One popup per table, built once with the decision actions and reused for each right
         * click.
         */
        private final IssuePopup issuesPopup = new IssuePopup();

        public ComponentIssuesTable(ArrayList<Problem> problems)
        {
            setModel(new ComponentIssuesTableModel(problems));

            // Cells are rendered by the issue renderer because the model reports Problem as its
            // column class.
            setDefaultRenderer(Problem.class, new ComponentIssuesTableCellRenderer());
            addMouseListener(new IssueTableMouseListener());
        }

        private final class IssueTableMouseListener extends PopupMenuListener
        {
            @Override
            public void showPopup(MouseEvent e)
            {
                // Some actions may be disabled depending on the selection.
                SelectResultsFromSameRuleAction selectSameAction =
                    issuesPopup.getSelectResultsAction();

                // The select-same-rule action is enabled only when the current selection holds
                // results of one rule, checked again each time the popup opens.
                selectSameAction.setEnabled(selectSameAction.isOneRuleInSelection());

                issuesPopup.show(e.getComponent(), e.getX(), e.getY());
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // With one row selected, a single click selects the problem in the checking view
                // and a double click moves the camera to its involved entities; a double click
                // first delivers a click with count 1, so it selects and then looks. With several
                // rows, all their involved entities are visualized.
                int selectedRowCount = getSelectedRows().length;

                if (selectedRowCount == 1)
                {
                    Problem i = (Problem)ComponentIssuesTable.this
                        .getValueAt(ComponentIssuesTable.this.getSelectedRow(), 0);

                    if (e.getClickCount() == 1)
                    {
                        CheckingPluginUI.select(i);
                    }
                    else if (e.getClickCount() == 2)
                    {
                        Java3dPlugin.getInstance().getCamera()
                            .lookAtComponents(i.getInvolvedEntities(), true);
                    }
                }
                else if (selectedRowCount > 1)
                {
                    VisualizationPlugin.getInstance().visualize(new ProblemVisualization());
                }
            }

            /**
             * Visualization task that shows only the entities involved in the selected problems.
             */
            private final class ProblemVisualization extends VisualizationTask
            {
                /**
                 * The field initializer runs when the task is created in mouseClicked, so the
                 * entities reflect the selection at click time even if visualize runs later.
                 */
                private final Collection<Entity> entities = collectInvolvedEntities();

                private HashSet<Entity> collectInvolvedEntities()
                {
                    int[] rows = ComponentIssuesTable.this.getSelectedRows();

                    HashSet<Entity> col = new HashSet<Entity>();
                    for (int row : rows)
                    {
                        col.addAll(((Problem)ComponentIssuesTable.this.getValueAt(row, 0))
                            .getAllInvolvedEntities());
                    }

                    return col;
                }

                @Override
                public void visualize(VisualizationInterface api)
                {
                    // With no involved entities the scene is left unchanged.
                    if (entities.isEmpty())
                    {
                        return;
                    }

                    // Hides everything and clears previous visualizations, shows only the involved
                    // entities, then highlights the tool bar's current object in the selection
                    // color.
                    api.setVisible(false);
                    api.clearVisualizations();
                    api.setVisible(entities, true);

                    ObjectBrowserToolBar toolBar =
                        (ObjectBrowserToolBar)ComponentViewerPlugin.getInstance()
                            .getView().getToolBar();
                    Vector<IObject> active = new Vector<IObject>(1);
                    active.add(toolBar.getObject());
                    api.setHighlighted(active, ObjectBrowserToolBar.SELECTION_COLOR);
                }
            }
        }

        private final class IssuePopup extends SafPopupMenu
        {
            private static final long serialVersionUID = 1L;

            private SelectResultsFromSameRuleAction selectResultsAction;

            private IssuePopup()
            {
                // The action is kept in a field so that showPopup can update its enabled state
                // before each display.
                selectResultsAction = new SelectResultsFromSameRuleAction(ComponentIssuesTable.this);

                add(new MarkAcceptedAction(ComponentIssuesTable.this));
                add(new MarkRejectedAction(ComponentIssuesTable.this));
                add(new UnmarkAction(ComponentIssuesTable.this));

                addSeparator();

                add(selectResultsAction);
            }

            private SelectResultsFromSameRuleAction getSelectResultsAction()
            {
                return selectResultsAction;
            }
        }

        public static final class ComponentIssuesTableCellRenderer extends DefaultTableCellRenderer
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
            {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if (value instanceof Problem)
                {
                    Problem problem = (Problem)value;
                    setText(problem.getName());
                    DecisionState decisionState = problem.getDecisionState();
                    // Accepted and rejected problems show their decision icon; all others show
                    // their severity icon.
                    if (decisionState == DecisionState.ACCEPTED
                        || decisionState == DecisionState.REJECTED)
                    {
                        setIcon(decisionState.getIcon());
                    }
                    else
                    {
                        setIcon(problem.getSeverity().getIcon());
                    }

                    // Add tooltip for the issue.
                    StringBuilder sb = new StringBuilder(formatLine(problem.getDisplayName()));

                    // The tooltip is built by prepending lines, so the outermost context ends on
                    // top. For a problem P referring to R1, which refers to R2, under constraint C
                    // in rule set M1 inside M2, the lines read M2, M1, C, R2, R1, P. Each step
                    // follows only the first related item.
                    SortedSet refers = problem.getRelated(Refers.class, false);
                    while (!refers.isEmpty())
                    {
                        sb.insert(0, formatLine(((Item)refers.first()).getDisplayName()));
                        refers = ((Item)refers.first()).getRelated(Refers.class, false);
                    }

                    Constraint constraint = CheckingPluginUI.getConstraint(problem);
                    if (constraint != null)
                    {
                        Model parent = constraint.getModel();
                        sb.insert(0, formatLine(constraint.getDisplayName()));

                        while (parent != null && parent instanceof ConstraintModel)
                        {
                            sb.insert(0, formatLine(parent.getDisplayName()));
                            parent = parent.getModel();
                        }
                    }
                    setToolTipText("<html><body>" + sb.toString() + "</body></html>");
                }
                else
                {
                    // The renderer instance is reused for all cells, so non-problem cells get
                    // icon, text and tooltip cleared.
                    setIcon(null);
                    setText("");
                    setToolTipText(null);
                }

                return this;
            }

            /**
             * Prefixes a dash and appends an HTML line break, so each entry stands on its own line
             * in the tooltip.
             */
            private static String formatLine(String line)
            {
                return "- " + line + "<br/>";
            }
        }
    }

    /**
     * Single-column table model holding one Problem per row.
     */
    private static final class ComponentIssuesTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        private final ArrayList<Problem> issues;

        public ComponentIssuesTableModel(ArrayList<Problem> problems)
        {
            // The model reads the caller's list directly, row i being element i.
            this.issues = problems;
        }

        @Override
        public int getRowCount()
        {
            return issues.size();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Rows outside the list give null, which the renderer shows as an empty cell.
            if (rowIndex < 0 || rowIndex >= issues.size())
            {
                return null;
            }

            return issues.get(rowIndex);
        }

        @Override
        public String getColumnName(int column)
        {
            // The one column is titled like the issues tab.
            return RESOURCES.getString("DefaultComponentViewFactory.ISSUES_TAB");
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Reporting Problem makes the table use the renderer registered for Problem in
            // ComponentIssuesTable for every cell.
            return Problem.class;
        }
    }

}
