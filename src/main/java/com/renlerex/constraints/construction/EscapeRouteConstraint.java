/*
 * Checks non-group spaces that match a space-usage row for escape routes and files problems for
 * missing or too few routes, overlong travel distance, low or narrow passages, short total exit
 * door width and doors swinging against travel. preCheck resets caches, builds the fire-zone map
 * and gives stairs and exits to the route plugin before its graph is calculated. check then runs
 * per space, and the first lookup of a space's SpaceInfo computes, trims and caches its routes.
 * Groups recorded during check are judged for width in postCheck. Route arrays persist in id-keyed
 * maps that are pruned on write, and readObject upgrades older settings.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.ArrayUtils;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.routeplugin.graph.weightgetters.RouteGraphEdgeWeightGetter;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginTask;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * Serves both as the checking rule and, through getEntityFilter returning this, as the filter
 * whose accept method decides which entities check receives. check casts each entity to SSpace and
 * relies on accept passing only spaces.
 */
@ExtensionInterface
public final class EscapeRouteConstraint
    extends DefaultRule
    implements EntityFilterInterface
{
    /**
     * Kept fixed so settings saved earlier still deserialize; readObject then fills in the fields
     * those streams lack.
     */
    static final long serialVersionUID = 4155480150174909498L;

    /**
     * Read once when the class loads, and only the exact property text "true" enables it. While it
     * is false, RouteWeightGetter gives infinite weight to any edge with an end point of type 4,
     * so routes never pass through those end points.
     */
    private static final boolean useLifts = "true".equals(System.getProperty("use-lifts"));

    /**
     * The two start-point values held in column 4 of the space-usage table; classifyStartType maps
     * imported text to one of them, and isCornerStart tests for "CORNER".
     */
    static final String[] routeStartTypes = new String[] { "DOOR", "CORNER" };
    /**
     * Choices for cpRouteGenerator. selectRouteGenerator picks the metric generator only for
     * "Metric", and readObject reloads these names into saved enumerations while keeping the
     * selected index.
     */
    private static final String[] routeGeneratorNames = new String[] { "Default", "Metric" };
    /**
     * With "Manhattan" selected, getEdgeLength measures stair edges as a weighted rise plus plan
     * length instead of the sum of the generator's sub-edge lengths.
     */
    private static final String[] stairLengthMethodNames = new String[] { "Linear", "Manhattan" };
    /**
     * Single column header for the stair-name table that isVerticalAccess reads.
     */
    private static final String[] stairNameOptions = new String[] { "Names" };

    /**
     * Single column header for rpFireZones, whose row indexes become fire-zone numbers in
     * buildFireZoneMap.
     */
    private static final String[] fireZoneOptions = new String[] { "Usage" };

    /**
     * Exit types for column 1 of rpExitClassificationNames. getExitComponents collects the first
     * two kinds, isUsableForEscape matches the third by its literal text to block a door, and
     * readObject gives migrated one-column rows the first.
     */
    static final String[] exitTypeNames = new String[]
        { "Exit Door", "Secondary Exit", "Not Used for Escape" };

    /**
     * Panel for showing visualization tools to the user.
     */
    private transient EscapeRouteConstraintToolsPanel toolsPanel = null;

    /**
     * Cache of per-component measurements that holds a SpaceInfo for each SSpace. preCheck drops
     * it, so in the next check each space's SpaceInfo, and with it its routes, is rebuilt on first
     * use.
     */
    private transient HashMap<IComponent, ComponentInfo> componentInfoMap = null;

    /**
     * Component groups keyed by buildGroupKey, filled by recordRouteComponents during check and
     * read by reportNarrowPassages in postCheck; preCheck discards it.
     */
    private transient HashMap<String, ComponentGroup> groupInfoMap = null;

    /**
     * Built lazily by getExitComponents and reset in preCheck, so changes to the exit
     * classification take effect from the next check.
     */
    private transient Set<IComponent> exitComponents = null;

    /**
     * Usable rows of the minimum width table, sorted by ascending occupant threshold; built on the
     * first getOccupancyInfo call and reset in preCheck.
     */
    private transient PassagewayWidth[] occupancyInfos = null;

    /**
     * Routes per space id. The field is not transient, so computed routes are serialized with the
     * rule and SpaceInfo reuses them instead of searching again. preCheck clears it, and
     * writeObject drops entries that hold deleted routes.
     */
    private HashMap<Integer, Route[]> routeMap = null;

    /**
     * Safe routes per space id. Each is the leading part of the route at the same index in
     * routeMap that stays within one fire compartment.
     */
    private HashMap<Integer, Route[]> safeRouteMap = null;

    /**
     * Per space id, one array of shared component edges for each route index, as built by
     * buildSharedEdges.
     */
    private HashMap<Integer, RouteEdge[][]> sharedEdgesMap = null;

    // Constraint parameters

    TableParameter cpSpaceUsageTable = new TableParameter(this, "spaceUsageTable",
        new String[] { "spaceUsage", "travelDistance", "areaPerOccupant", "routeCount",
            "routeStartPoint" });

    /**
     * Width requirements by occupant count. Column 0 is an occupant threshold, followed by total
     * door width, total passageway width, minimum door width and minimum passageway width.
     * getOccupancyInfo picks the first row whose threshold covers a group's occupants.
     */
    public TableParameter cpMinPassagewayWidthTable = new TableParameter(this,
        "minPassagewayWidthTable",
        new String[] { "occupants", "totalWidhtOfDoors", "totalWidhtOfPassageways",
            "minWidhtOfDoors", "minWidhtOfPassageways" });

    /**
     * Required clear height; findLowPassageways flags any route component whose height falls more
     * than 10 below it.
     */
    LengthMeasureParameter cpMinPassagewayHeight = new LengthMeasureParameter(this, "cpMinPassagewayHeight");

    /**
     * Selects the route generator used for edge weights, sub-edge lengths and the ordering of safe
     * routes.
     */
    EnumerationParameter cpRouteGenerator = new EnumerationParameter(this, "cpRouteGenerator",
        routeGeneratorNames);

    // Reporting parameters

    ClassificationParameter rpSpaceClassification = new ClassificationParameter(this,
        "rpSpaceClassification");

    /**
     * Used to find exit candidates. When it is null, preCheck reports a missing classification,
     * getExits adds nothing, and isUsableForEscape treats every door as usable.
     */
    ClassificationParameter rpExitClassification = new ClassificationParameter(this,
        "rpExitClassification");

    /**
     * When set, only elements it classifies with a value that matches a stair-name row count as
     * vertical access; when null, every SStair does.
     */
    ClassificationParameter rpVerticalAccessClassification = new ClassificationParameter(this,
        "rpVerticalAccessClassification");

    /**
     * Patterns matched with Operators.MATCHES against the vertical access classification value. If
     * the classification is set but this table is empty, nothing counts as vertical access.
     */
    TableParameter rpVerticalAccessStairNames = new TableParameter(this,
        "rpVerticalAccessStairNames", stairNameOptions);

    /**
     * Column 0 holds a pattern for exit classification values and column 1 one of exitTypeNames; a
     * single value may match several rows.
     */
    TableParameter rpExitClassificationNames = new TableParameter(this, "rpExitClassificationNames",
        new String[] { "ExitClassificationName", "ExitType" });

    /**
     * Turns on collectDoorDirections in check.
     */
    BooleanParameter rpCheckDoorOpeningDirections = new BooleanParameter(this,
        "rpCheckDoorOpeningDirections");

    EnumerationParameter rpStairLengthMethod = new EnumerationParameter(this, "rpStairLengthMethod",
        stairLengthMethodNames);

    /**
     * Factor applied to the vertical rise of stair edges under the Manhattan method. Its absolute
     * value is used, so -2 and 2 give the same weight.
     */
    RealParameter rpStairVerticalRouteMultiplier = new RealParameter(this,
        "rpStairVerticalRouteMultiplier");

    /**
     * Shared length is counted this many times in travel distance, so only values above 1 add a
     * penalty. Values of 1 or less also skip collecting and drawing shared edges.
     */
    RealParameter rpSharedRouteMultiplier = new RealParameter(this, "rpSharedRouteMultiplier");

    /**
     * Patterns matched against fire compartment use classes. A row's index becomes the zone number
     * of every space inside a matching compartment, and findRoutes only lets routes move to equal
     * or lower zone numbers.
     */
    TableParameter rpFireZones = new TableParameter(this, "rpFireZones", fireZoneOptions);

    /**
     * Created on demand with the generator selected at that moment, and reset in preCheck so a new
     * selection takes effect on the next check.
     */
    private transient RouteWeightGetter routeWeightGetter = null;

    /**
     * Maps each space to a fire-zone row index and is built by buildFireZoneMap; spaces inside no
     * matching compartment have no entry.
     */
    private transient HashMap<SSpace, Integer> fireZoneBySpace = null;

    // Visualization

    private transient HashSet<RouteEdge> visualizedSharedEdges = null;

    /**
     * Route edges, storeys, spaces and doors gathered from the problems being drawn. They are
     * created or cleared in preVisualize, filled in visualize and cleared again at the end of
     * postVisualize.
     */
    private transient HashSet<RouteEdge> visualizedEdges = null;

    private transient HashSet<SBuildingStorey> visualizedStoreys = null;

    private transient HashSet<SSpace> visualizedSpaces = null;

    private transient HashSet<SDoor> visualizedDoors = null;

// #################################################################################################

    public EscapeRouteConstraint()
    {
        // Each table starts with one default row from the settings panel, so a new rule has one
        // usage row, one width row and one exit mapping.
        this.cpSpaceUsageTable.getTableModel().addRow(
            EscapeRouteConstraintSettingsPanel.createSpaceUsageRow());

        this.cpMinPassagewayWidthTable.getTableModel().addRow(
            EscapeRouteConstraintSettingsPanel.createPassagewayWidthRow());

        this.rpExitClassificationNames.getTableModel().addRow(
            EscapeRouteConstraintSettingsPanel.createExitClassificationRow());

        // Declares which external data sets can fill these two tables; convertDataSourceSolution
        // copies such data into them.
        this.cpSpaceUsageTable
            .setDataSourceRequirement(DataSourceRequirements.ESCPAPE_ROUTE_GENERAL_REQUIREMENTS);
        this.cpMinPassagewayWidthTable
            .setDataSourceRequirement(DataSourceRequirements.ESCAPE_ROUTE_MINIMUM_WIDTHS);
    }

// #################################################################################################

    @Override
    public ConstraintParameter[] getControlParameters()
    {
        // Lists all fourteen parameter fields of the rule in a fixed order.
        return new ConstraintParameter[] {
            this.cpRouteGenerator,
            this.cpSpaceUsageTable,
            this.cpMinPassagewayWidthTable,
            this.cpMinPassagewayHeight,
            this.rpSpaceClassification,
            this.rpExitClassification,
            this.rpVerticalAccessClassification,
            this.rpVerticalAccessStairNames,
            this.rpExitClassificationNames,
            this.rpCheckDoorOpeningDirections,
            this.rpStairLengthMethod,
            this.rpStairVerticalRouteMultiplier,
            this.rpSharedRouteMultiplier,
            this.rpFireZones };
    }

    /**
     * Before default serialization, removes every map entry whose array holds at least one deleted
     * route or edge. A space with one deleted route therefore loses all its cached routes, and
     * SpaceInfo searches them again when it is next built.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        if(this.routeMap != null)
        {
            // A raw iterator over the values view is used so that remove() deletes the whole
            // mapping for that space id.
            for(Iterator iterator = this.routeMap.values().iterator(); iterator.hasNext();)
            {
                Route[] routes = (Route[])iterator.next();
                for(Route route : routes)
                {
                    if(route.isDeleted())
                    {
                        iterator.remove();
                        // Leaves the route loop at once, because a second remove() on the same
                        // element would throw IllegalStateException.
                        break;
                    }
                }
            }
        }

        if(this.safeRouteMap != null)
        {
            for(Iterator iterator = this.safeRouteMap.values().iterator(); iterator.hasNext();)
            {
                Route[] routes = (Route[])iterator.next();
                for(Route route : routes)
                {
                    if(route.isDeleted())
                    {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        if(this.sharedEdgesMap != null)
        {
            for(Iterator iterator = this.sharedEdgesMap.values().iterator(); iterator.hasNext();)
            {
                // The flag carries the removal out of both nested loops, so remove() again runs at
                // most once per entry.
                boolean removed = false;
                for(RouteEdge[] edges : (RouteEdge[][])iterator.next())
                {
                    for(RouteEdge edge : edges)
                    {
                        if(edge.isDeleted())
                        {
                            iterator.remove();
                            removed = true;
                            break;
                        }
                    }
                    if(removed)
                    {
                        break;
                    }
                }
            }
        }

        // Only the pruned maps and the parameters are written; transient caches are rebuilt after
        // loading.
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Fields absent from an older stream come back null, so the code below recreates each one
        // with defaults. defaultReadObject has to run first so these checks see the values that
        // were read.
        stream.defaultReadObject();

        if(this.rpSpaceClassification == null)
        {
            this.rpSpaceClassification = new ClassificationParameter(this,
                "rpSpaceClassification");
        }

        if(this.rpExitClassification == null)
        {
            this.rpExitClassification = new ClassificationParameter(this,
                "rpExitClassification");
        }

        // Handle rpExitClassificationNames that had only one column in older settings.
        if(this.rpExitClassificationNames == null)
        {
            // A missing exit mapping gets the two-column layout and one default row.
            this.rpExitClassificationNames = new TableParameter(this,
                "rpExitClassificationNames", new String[] { "ExitClassificationName",
                    "ExitType" });
            this.rpExitClassificationNames.getTableModel().addRow(
                EscapeRouteConstraintSettingsPanel.createExitClassificationRow());
        }
        else if(this.rpExitClassificationNames.getTableModel().getColumnCount() == 1)
        {
            // An older one-column table is rebuilt: each row keeps its classification name and
            // receives "Exit Door" as its exit type. The old parameter is removed before a new one
            // with the same name is created, and the saved rows are then added to the new model.
            ArrayList<Vector> data = new ArrayList<Vector>();

            int rowCount = this.rpExitClassificationNames.getTableModel().getRowCount();
            for(int i = 0; i < rowCount; ++i)
            {
                Vector row = new Vector();
                row.add(0, this.rpExitClassificationNames.getTableModel().getValueAt(i, 0));
                row.add(1, exitTypeNames[0]);
                data.add(row);
            }

            removeControlParameter(this.rpExitClassificationNames);
            this.rpExitClassificationNames = new TableParameter(this,
                "rpExitClassificationNames", new String[] { "ExitClassificationName",
                    "ExitType" });

            DefaultTableParameterModel model = this.rpExitClassificationNames.getTableModel();
            for(Vector row : data)
            {
                model.addRow(row);
            }
        }

        // Initialize parameters missing from older settings
        if(this.cpSpaceUsageTable == null)
        {
            // Recreated with one column; the column count step below widens it to the five columns
            // the check reads.
            this.cpSpaceUsageTable = new TableParameter(this, "spaceUsageTable",
                new String[] { "spaceUsageTableName" });
        }

        if(this.cpMinPassagewayWidthTable == null)
        {
            this.cpMinPassagewayWidthTable = new TableParameter(this,
                "minPassagewayWidthTable",
                new String[] { "occupants", "totalWidhtOfDoors", "totalWidhtOfPassageways",
                    "minWidhtOfDoors", "minWidhtOfPassageways" });
        }

        if(this.cpMinPassagewayHeight == null)
        {
            this.cpMinPassagewayHeight = new LengthMeasureParameter(this,
                "cpMinPassagewayHeight");
        }

        // Expand table columns if neccessary
        if(this.cpSpaceUsageTable.getTableModel().getColumnCount() != 5)
        {
            // setColumnCount pads or cuts both tables to five columns, so reads of columns 1 to 4
            // stay within range.
            this.cpSpaceUsageTable.getTableModel().setColumnCount(5);
        }

        if(this.cpMinPassagewayWidthTable.getTableModel().getColumnCount() != 5)
        {
            this.cpMinPassagewayWidthTable.getTableModel().setColumnCount(5);
        }

        if(this.rpVerticalAccessClassification == null)
        {
            this.rpVerticalAccessClassification = new ClassificationParameter(this,
                "rpVerticalAccessClassification");
        }

        // Initialize parameters missing from older settings
        if(this.rpVerticalAccessStairNames == null)
        {
            this.rpVerticalAccessStairNames = new TableParameter(this,
                "rpVerticalAccessStairNames", stairNameOptions);
        }

        if(this.rpCheckDoorOpeningDirections == null)
        {
            this.rpCheckDoorOpeningDirections = new BooleanParameter(this,
                "rpCheckDoorOpeningDirections");
        }

        if(this.rpStairLengthMethod == null)
        {
            this.rpStairLengthMethod = new EnumerationParameter(this, "rpStairLengthMethod",
                stairLengthMethodNames);
        }

        if(this.rpStairVerticalRouteMultiplier == null)
        {
            this.rpStairVerticalRouteMultiplier = new RealParameter(this,
                "rpStairVerticalRouteMultiplier");
        }

        if(this.rpSharedRouteMultiplier == null)
        {
            this.rpSharedRouteMultiplier = new RealParameter(this, "rpSharedRouteMultiplier");
        }

        if(this.rpFireZones == null)
        {
            this.rpFireZones = new TableParameter(this, "rpFireZones", fireZoneOptions);
        }

        if(this.cpRouteGenerator == null)
        {
            this.cpRouteGenerator = new EnumerationParameter(this, "cpRouteGenerator",
                routeGeneratorNames);
        }
        // Refresh the enumeration values and keep the selection where possible
        else
        {
            // Keeps the user's choice while replacing the stored values with the current names.
            // The selected item's index in the old values is looked up, the values are replaced,
            // and the same index is selected again. An index outside the new range falls back to
            // 0, "Default". For example, old values ["Default","Metric"] with "Metric" selected
            // give index 1, so "Metric" stays selected.
            Vector parameterValue = (Vector)this.cpRouteGenerator.getValue();
            int index = parameterValue.indexOf(this.cpRouteGenerator.getEnumValue()
                .getSelectedItem());
            parameterValue.clear();
            Collections.addAll(parameterValue, routeGeneratorNames);
            if(index < 0 || index >= routeGeneratorNames.length)
            {
                index = 0;
            }
            this.cpRouteGenerator.getEnumValue().setSelectedItem(routeGeneratorNames[index]);
        }

        // Copy properties that may have been updated in code
        this.cpSpaceUsageTable
            .setDataSourceRequirement(DataSourceRequirements.ESCPAPE_ROUTE_GENERAL_REQUIREMENTS);
        // The requirements are reapplied after loading, so saved objects take on the values set in
        // code.
        this.cpMinPassagewayWidthTable
            .setDataSourceRequirement(DataSourceRequirements.ESCAPE_ROUTE_MINIMUM_WIDTHS);

        // Remove the obsolete spaceTable parameter if present
        ConstraintParameter spaceTable = this.getControlParameter("spaceTable");
        // Removes the older "spaceTable" parameter from settings that still carry it.
        if(spaceTable != null)
        {
            this.removeControlParameter(spaceTable);
        }
    }

// #################################################################################################

    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> tasks)
    {
        // Adds space grouping and fire compartment tasks to the inherited ones. preCheck reports a
        // problem when the "spaceGrouping" classification is missing and when the model has no
        // fire compartments.
        super.getDefaultPluginTasks(tasks);

        tasks.add(new SpaceGroupingPluginTask());
        tasks.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.FireCompartment));
    }

// #################################################################################################

    RouteGenerator selectRouteGenerator()
    {
        // Only the exact selection "Metric" picks the metric generator; any other item, null
        // included, falls back to the default generator.
        RouteGenerator generator;
        Object parameterValue = this.cpRouteGenerator.getEnumValue().getSelectedItem();
        if("Metric".equals(parameterValue))
        {
            generator = RoutePlugin.getInstance().getMetricRouteGenerator();
        }
        else
        {
            generator = RoutePlugin.getInstance().getDefaultRouteGenerator();
        }
        return generator;
    }

// #################################################################################################

    RouteWeightGetter getWeightGetter()
    {
        // The getter is built once per check. Because preCheck sets it to null, the generator
        // selected at the start of the next check is used.
        if(this.routeWeightGetter == null)
        {
            RouteGenerator routeGenerator = selectRouteGenerator();
            this.routeWeightGetter = new RouteWeightGetter(routeGenerator);
        }

        return this.routeWeightGetter;
    }

    private void buildFireZoneMap()
    {
        // The map is reused across checks and cleared here; 501 only sets an initial capacity.
        if(this.fireZoneBySpace == null)
        {
            this.fireZoneBySpace = new HashMap<SSpace, Integer>(501);
        }
        else
        {
            this.fireZoneBySpace.clear();
        }

        DefaultTableParameterModel fireZoneTable = this.rpFireZones.getTableModel();
        SModel sModel = (SModel)getTargetModel();
        // With no model or an empty fire-zone table the map stays empty, and findRoutes then does
        // no fire-zone filtering.
        if(sModel != null && fireZoneTable.getRowCount() > 0)
        {
            ArrayList<IComponent> spaces = new ArrayList<IComponent>();
            SFireCompartment[] fireZones = sModel.findAll(SFireCompartment.class);
            // Rows are walked from last to first. When a space lies in compartments matched by
            // several rows, the lowest row index is written last and wins, so a space matched by
            // rows 2 and 0 ends up in zone 0.
            for(int row = fireZoneTable.getRowCount() - 1; row >= 0; row--)
            {
                Object fireZoneString = fireZoneTable.getValueAt(row, 0);
                if(fireZoneString != null)
                {
                    Integer value = new Integer(row);
                    for(SFireCompartment fireZone : fireZones)
                    {
                        if(Operators.MATCHES.accept(fireZone.useClass.getStringValue(),
                            fireZoneString.toString()))
                        {
                            // The list is cleared for each compartment so that only this
                            // compartment's spaces get this row's index; 0.6 is passed unchanged
                            // to getComponentsInside.
                            spaces.clear();
                            fireZone.getComponentsInside(this, spaces, 0.6);
                            for(int i = 0; i < spaces.size(); i++)
                            {
                                this.fireZoneBySpace.put((SSpace)spaces.get(i), value);
                            }
                        }
                    }
                }
            }
        }
    }

    private Integer getFireZoneIndex(RouteGraphEdge edge)
    {
        // Returns the zone of the edge's SSpace component, or null when the edge has no space or
        // the space is in no listed zone. fireZoneBySpace must already exist.
        SSpace space = (SSpace)edge.getComponent(SSpace.class);
        return space != null ? this.fireZoneBySpace.get(space) : null;
    }

    private Collection<IComponent> getVerticalAccessComponents()
    {
        // Builds the list that preCheck hands to the route plugin as stair objects. With a
        // vertical access classification, elements that pass its filter are kept only if
        // isVerticalAccess accepts them; without one, every SStair is taken.
        ArrayList<IComponent> accessComponents = new ArrayList<IComponent>();

        Classification classification = this.rpVerticalAccessClassification.getClassification();
        if(classification != null)
        {
            SElement[] stairCandidates = getTargetModel().findAll(SElement.class,
                classification.getFilter());

            for(SElement stairCandidate : stairCandidates)
            {
                if(isVerticalAccess((IComponent)stairCandidate))
                {
                    accessComponents.add((IComponent)stairCandidate);
                }
            }
        }
        else
        {
            SStair[] stairs = getTargetModel().findAll(SStair.class);
            for(SStair stair : stairs)
            {
                accessComponents.add(stair);
            }
        }

        return accessComponents;
    }

    private boolean isVerticalAccess(IComponent stairCandidate)
    {
        // With a classification set, the result is true only when the candidate's classification
        // value matches a row of the stair-name table, and the first match ends the search. An
        // empty table leaves it false. Without a classification only SStair instances qualify.
        // RouteWeightGetter also uses this to refuse type 2 end points.
        boolean verticalAccess = false;

        Classification classification = this.rpVerticalAccessClassification.getClassification();
        if(classification != null)
        {
            DefaultTableParameterModel verticalAccessNames = this.rpVerticalAccessStairNames
                .getTableModel();
            int rowCount = verticalAccessNames.getRowCount();

            if(rowCount > 0)
            {
                verticalAccess = false;

                String value = classification.getClassification((Entity)stairCandidate);
                for(int row = 0; row < rowCount; ++row)
                {
                    String name = (String)verticalAccessNames.getValueAt(row, 0);
                    if(Operators.MATCHES.accept(value, name))
                    {
                        verticalAccess = true;
                        break;
                    }
                }
            }
        }
        else
        {
            verticalAccess = stairCandidate instanceof SStair;
        }

        return verticalAccess;
    }

// #################################################################################################

    @Override
    public void preCheck()
    {
        // Order matters here. Cached routes, maps and the weight getter are reset first. The
        // fire-zone map is then rebuilt, stair and exit objects are given to the route plugin
        // before the graph is calculated, and only after that is the new weight getter installed.
        // The route maps are cleared rather than set to null, so SpaceInfo finds them empty and
        // searches again.
        if(this.routeMap != null)
        {
            this.routeMap.clear();
        }

        if(this.safeRouteMap != null)
        {
            this.safeRouteMap.clear();
        }

        if(this.sharedEdgesMap != null)
        {
            this.sharedEdgesMap.clear();
        }

        // Setting these to null forces exits, component and group data, width rows and the weight
        // getter to be rebuilt from the current settings.
        this.exitComponents = null;
        this.componentInfoMap = null;
        this.groupInfoMap = null;
        this.occupancyInfos = null;
        this.routeWeightGetter = null;

        if(this.toolsPanel != null)
        {
            // Removes the drawings made for the previous check's routes.
            this.toolsPanel.clearVisualizations();
        }

        buildFireZoneMap();

        RoutePlugin.getInstance().setStairObjects(getVerticalAccessComponents());
        RoutePlugin.getInstance().setDoorObjects(getExitComponents());
        RoutePlugin.getInstance().calculateRouteGraph();
        RouteGraph.setWeightGetter(getWeightGetter());

        Model model = this.getTargetModel();
        if(model != null)
        {
            SBuilding[] buildingArray = model.findAll(SBuilding.class);
            // A null result becomes an empty array, so addProblem always receives an entity array.
            SEntity[] buildings = buildingArray != null ? buildingArray : new SEntity[] {};

            // A model without fire compartments is reported once, as inadequate information,
            // against all buildings. The null fourth entry means addProblem creates no
            // subcategory.
            int fireZoneCount = model.findAll(SFireCompartment.class).length;
            if(fireZoneCount == 0)
            {
                String issueName = this.getString("issNameFireCompartments");
                String issueDescription = this.getString("issDescFireCompartments");
                String typeName = "InadequateInformation";
                String compartmentUsageCategory = null;

                addProblem(new String[] { issueName, issueDescription, typeName,
                    compartmentUsageCategory }, IssueSeverity.NORMAL, null, buildings, null);
            }

            if(this.rpSpaceClassification.getClassification() == null)
            {
                // A space classification is needed unless every usage row matches any value
                boolean requiresSpaceUsageClassification = false;
                DefaultTableParameterModel table = this.cpSpaceUsageTable.getTableModel();
                // A missing space classification only matters when some usage row's column 0 is
                // not a match-any pattern; otherwise every space matches regardless of
                // classification.
                for(int row = 0; row < table.getRowCount(); ++row)
                {
                    String progId = (String)table.getValueAt(row, 0);
                    if(!ConstraintUtils.isMatchAnyString(progId))
                    {
                        requiresSpaceUsageClassification = true;
                        break;
                    }
                }

                if(requiresSpaceUsageClassification)
                {
                    // Report the missing space usage classification
                    ProblemFactory.createMissingClassificationProblem(this,
                        this.rpSpaceClassification);
                }
            }

            // The "spaceGrouping" classification is looked up globally rather than through a
            // parameter of this rule.
            Classification groupClassification = ClassificationPlugin.getInstance()
                .getClassification("spaceGrouping");
            if(groupClassification == null)
            {
                // Space Grouping Classification is missing and must be reported
                ProblemFactory.createMissingClassificationProblem(this, "spaceGrouping");
            }

            // Missing exit classification must be reported
            if(this.rpExitClassification.getClassification() == null)
            {
                ProblemFactory
                    .createMissingClassificationProblem(this, this.rpExitClassification);
            }
            else
            {
                // Only check if exits exist if the Exit Classification has been set up
                Set<IComponent> exits = this.getExitComponents();
                // An exit classification that finds no exits at all is a MAJOR problem, because
                // with no exit points findRoutes returns no routes for any space.
                if(exits.isEmpty())
                {
                    String issueName = this.getString("issNameNoExits");
                    String issueDescription = this.getString("issDescNoExits");
                    String typeName = "InadequateInformation";
                    String category = null;

                    addProblem(new String[] { issueName, issueDescription, typeName, category },
                        IssueSeverity.MAJOR, null, buildings, null);
                }
            }
        }
    }

    public void check(Entity entity)
    {
        // accept passes only spaces, so the cast holds. The first getSpaceInfo call for a space
        // computes its routes.
        SSpace space = (SSpace)entity;
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
        SpaceInfo spaceInfo = getSpaceInfo(space);
        Route[] routes = spaceInfo.routes;
        Route[] safeRoutes = spaceInfo.safeRoutes;
        RouteEdge[][] sharedEdges = spaceInfo.sharedEdges;
        SEntity storey = ConstructionUtils.getStoreyObject(space);
        String name = space.getDisplayName();
        String spaceType = space.getType(true);

        // Missing routes are reported only when exits exist and the usage's route count is unknown
        // or above 0, so a usage row with a route count of 0 suppresses this problem.
        if((routes.length == 0) && !getExitComponents().isEmpty()
            && ((spaceInfo.minRouteCount == null) || (spaceInfo.minRouteCount.intValue() > 0)))
        {
            String issueName = this.getString("issNameNoRoutes", new Object[] { spaceType });
            String issueDescription = this.getString("issDescNoRoutes");
            String category = "catNameNoRoutes";
            // The storey's name becomes a subcategory unless no storey is found or the space is
            // its own storey object.
            String issueCategoryExtra = (storey != null) && (storey != space) ? storey
                .getDisplayName() : null;
            addProblem(new String[] { issueName, issueDescription, category, issueCategoryExtra },
                IssueSeverity.MAJOR, null, new IComponent[] { space }, null);
        }
        // occupancy is the count derived from area per occupant. It is null when no usage matched
        // or the area per occupant was not positive.
        if(spaceInfo.occupancy == null)
        {
            String issueName = this.getString("issNameOccupancyNotSpecied",
                new Object[] { spaceType });
            String issueDescription = this.getString("issDescOccupancyNotSpecied");
            String category = "InadequateInformation";
            String subCategory = this.getString("catOccupancyNotSpecified");
            addProblem(new String[] { issueName, issueDescription, category, subCategory },
                IssueSeverity.NORMAL, null, new IComponent[] { space }, null);
        }
        // travelDistance comes from column 1 of the matching usage row.
        if(spaceInfo.travelDistance == null)
        {
            String issueName = this.getString("issNameTravelDistanceNotSpecied",
                new Object[] { spaceType });
            String issueDescription = this.getString("issDescTravelDistanceNotSpecied");
            String category = "InadequateInformation";
            String subCategory = this.getString("catTravelDistanceNotSpecified");
            addProblem(new String[] { issueName, issueDescription, category, subCategory },
                IssueSeverity.NORMAL, null, new IComponent[] { space }, null);
        }

        if(routes.length > 0)
        {
            // The routes were already cut to minRouteCount, so only a shortfall can remain here.
            // The negated route count is passed as the issue's sorter key.
            if((spaceInfo.minRouteCount != null) && (routes.length < spaceInfo.minRouteCount
                .intValue()))
            {
                Object[] param = new Object[] { name, Integer.toString(routes.length),
                        spaceInfo.minRouteCount.toString() };
                String issueName = this.getString("issNameNotEnoughRoutes", param);
                String issueDescription = this.getString("issDescNotEnoughRoutes", param);
                String category = "catNameNotEnoughRoutes";
                String issueCategoryExtra = (storey != null) && (storey != space) ? storey
                    .getDisplayName() : null;
                addProblem(new String[] { issueName, issueDescription, category,
                    issueCategoryExtra, spaceType }, IssueSeverity.MAJOR,
                    new Integer(-routes.length), new IComponent[] { space }, null);
            }

            // The limit is compared with the shortest safe route after the sharing penalty; the
            // shortest penalised length of the full routes appears only in the text. For example,
            // safe routes of 30 and 45, with 5 shared on the first and a multiplier of 1.5, give
            // 30 + 0.5 * 5 = 32.5, which exceeds a limit of 30.
            if(spaceInfo.travelDistance != null)
            {
                double[] safeRouteTravelDistanceData = getTravelDistancesWithSharing(safeRoutes,
                    sharedEdges);
                if(safeRouteTravelDistanceData[0] > spaceInfo.travelDistance.doubleValue())
                {
                    double[] routeTravelDistanceData = getTravelDistancesWithSharing(routes,
                        sharedEdges);
                    String issueName = this.getString("issNameTravelDistance", new Object[] {
                            space.getDisplayName(), lf.format(safeRouteTravelDistanceData[0]) });
                    String issueDescription = this.getString("issDescTravelDistance", new Object[] {
                        name, lf.format(safeRouteTravelDistanceData[0]),
                        lf.format(spaceInfo.travelDistance.doubleValue()),
                        lf.format(routeTravelDistanceData[0]) });
                    // The shared-length sentence is added only when the chosen route had shared
                    // length, which requires a multiplier above 1.
                    if(safeRouteTravelDistanceData[1] > 0)
                    {
                        issueDescription += " "
                            + this.getString("issDescSharedTravelDistance", new Object[] { lf
                                .format(safeRouteTravelDistanceData[1]) });
                    }
                    String category = "catTravelDistanceIsTooLong";
                    String issueCategoryExtra = (storey != null) && (storey != space) ? storey
                        .getDisplayName() : null;
                    addProblem(new String[] { issueName, issueDescription, category,
                        issueCategoryExtra, spaceType }, IssueSeverity.NORMAL, new Double(
                        safeRouteTravelDistanceData[0]), new IComponent[] { space }, null);
                }
            }

            // Each low component becomes its own problem, with the space attached as information;
            // components whose height is null are skipped.
            IComponent[] lows = findLowPassageways(routes);
            if(lows.length > 0)
            {
                for(int i = 0; i < lows.length; i++)
                {
                    Double height = getComponentInfo(lows[i]).height;
                    if(height != null)
                    {
                        String issueName = this.getString("issNameTooLowPassageway", new Object[] {
                            lows[i].getDisplayName(), lf.format(height) });
                        String issueDescription = this
                            .getString(
                                "issDescTooLowPassageway",
                                new Object[] { lows[i].getDisplayName(), lf.format(height),
                                    lf.format(this.cpMinPassagewayHeight.getDoubleValue()) });
                        // The storey of the low component is used here, and storey keeps this
                        // value for the rest of check.
                        storey = ConstructionUtils.getStoreyObject((SEntity)lows[i]);
                        String category = "catTooLowPassegeway";
                        String issueCategoryExtra = (storey != null) && (storey != lows[i]) ? storey
                            .getDisplayName() : null;
                        addProblem(new String[] { issueName, issueDescription, category,
                            issueCategoryExtra, spaceType }, IssueSeverity.NORMAL, new Double(
                            -height.doubleValue()), new IComponent[] { lows[i] }, new IComponent[] {
                            space });
                    }
                }
            }

            if(this.rpCheckDoorOpeningDirections.getBooleanValue())
            {
                HashSet<SDoor> wrongDoors = new HashSet<SDoor>();
                HashSet<SDoor> undefinedDoors = new HashSet<SDoor>();
                // Sets are used so that a door met on several routes is reported once per space.
                collectDoorDirections(spaceInfo, wrongDoors, undefinedDoors);

                if(!wrongDoors.isEmpty())
                {
                    String category = "catNameDoorOpeningDirections";
                    String issueCategoryExtra = (storey != null) && (storey != space) ? storey
                        .getDisplayName() : null;
                    String[] problemDescription = new String[] { name,
                            this.getString("issDescDoorOpeningDirections", new Object[] { name }),
                            category, issueCategoryExtra, spaceType };

                    // Doors opening the wrong way are added as information entities of a problem
                    // on the space, while undefined doors become a MINOR problem on the doors
                    // themselves.
                    IComponent[] doorArray = wrongDoors.toArray(new IComponent[wrongDoors.size()]);
                    addProblem(problemDescription, IssueSeverity.NORMAL,
                        new Integer(-wrongDoors.size()), new IComponent[] { space }, doorArray);
                }
                if(!undefinedDoors.isEmpty())
                {
                    String category = "catNameDoorOpeningDirectionsUndef";
                    String issueCategoryExtra = (storey != null) && (storey != space) ? storey
                        .getDisplayName() : null;
                    String[] problemDescription = new String[] {
                            this.getString("issNameDoorOpeningDirectionsUndef"),
                            this.getString("issDescDoorOpeningDirectionsUndef"), category,
                            issueCategoryExtra };

                    IComponent[] doorArray = undefinedDoors.toArray(new IComponent[undefinedDoors
                        .size()]);
                    addProblem(problemDescription, IssueSeverity.MINOR, null, doorArray, null);
                }
            }

            // Only spaces with both an occupancy and a fire zone feed the width groups; other
            // spaces never affect reportNarrowPassages.
            if((spaceInfo.occupancy != null) && (spaceInfo.fireZone != null))
            {
                for(Route route : routes)
                {
                    recordRouteComponents(spaceInfo, route);
                }
            }
        }
    }

    @Override
    public void postCheck()
    {
        // Width problems are filed after all spaces were checked, because the groups collect
        // spaces from every checked space's routes.
        reportNarrowPassages();

        if(this.toolsPanel != null)
        {
            // The check runs off the Swing thread, which may be painting the route tree's old model.
            Ui.runInEventQueue(this.toolsPanel::updateView);
        }

        // Empties the fire-zone map; preCheck rebuilds it before the next check.
        this.fireZoneBySpace.clear();
    }

    /**
     * Examines every door met at an edge junction along the space's routes. A swing door whose
     * opening direction has an x or y part above 0.1 is wrong when its dot product with the travel
     * direction is negative; for example, opening (0,1,0) and travel (0,-3,0) give -3. Swing doors
     * with a smaller direction, and doors with a null, user-defined or not-defined operation, go
     * to the undefined set. Other operation types are not checked.
     */
    private void collectDoorDirections(SpaceInfo spaceInfo, HashSet<SDoor> wrongDoors,
        HashSet<SDoor> undefinedDoors)
    {
        Route[] routes = spaceInfo.routes;
        for(Route route : routes)
        {
            RouteEdge[] edges = route.getEdges();
            for(int i = 0; i < edges.length; i++)
            {
                if(edges[i] instanceof RouteGraphEdge)
                {
                    RouteGraphEdge previous = (i > 0) ? (RouteGraphEdge)edges[i - 1] : null;
                    RouteGraphEdge current = (RouteGraphEdge)edges[i];
                    RouteGraphEdge next = (i < (edges.length - 1)) ? (RouteGraphEdge)edges[i + 1]
                        : null;

                    SDoor junctionDoor = getDoorAtJunction(previous, current, next);
                    if(junctionDoor != null)
                    {
                        DoorOperationType type = junctionDoor.operation
                            .getValue();
                        // RULE 1: FIND WRONG OPENING DIRECTIONS
                        if((type == DoorOperationType.SINGLE_SWING_LEFT)
                            || (type == DoorOperationType.SINGLE_SWING_RIGHT)
                            || (type == DoorOperationType.DOUBLE_DOOR_SINGLE_SWING))
                        {
                            Vector3d doorOpenDirection = ConstructionUtils
                                .getDoorGlobalDirection(junctionDoor);
                            if((Math.abs(doorOpenDirection.x) > 0.1)
                                || (Math.abs(doorOpenDirection.y) > 0.1))
                            {
                                Vector3d travelDirection = getTravelDirection(previous, current,
                                    next);
                                if(doorOpenDirection.dot(travelDirection) < 0)
                                {
                                    wrongDoors.add(junctionDoor);
                                }
                            }
                            else
                            {
                                undefinedDoors.add(junctionDoor);
                            }
                        }
                        // RULE 2: FIND DOORS WITH POORLY DETECTABLE OPENING DIRECTIONS
                        else if((type == null) || (type == DoorOperationType.USERDEFINED)
                            || (type == DoorOperationType.NOTDEFINED))
                        {
                            undefinedDoors.add(junctionDoor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the direction of travel at the junction. With a previous edge it is the vector from
     * that edge's far end to the shared point; otherwise it runs from the shared point to the next
     * edge's far end. With no neighbours or no shared point it stays zero, and a zero dot product
     * never counts as wrong.
     */
    private Vector3d getTravelDirection(RouteGraphEdge previous, RouteGraphEdge current,
        RouteGraphEdge next)
    {
        Vector3d travelDirection = new Vector3d();
        if((previous == null) && (next == null))
        {
            return travelDirection;
        }

        if(previous != null)
        {
            RouteEndPoint sharedPoint = RouteGraphEdge.getSharedEndPoint(current, previous);
            if(sharedPoint != null)
            {
                travelDirection.sub(sharedPoint,
                    (Point)previous.oppositeVertex(sharedPoint));
            }
        }
        else if(next != null)
        {
            RouteEndPoint sharedPoint = RouteGraphEdge.getSharedEndPoint(current, next);
            if(sharedPoint != null)
            {
                travelDirection.sub(
                    (Point)next.oppositeVertex(sharedPoint), sharedPoint);
            }
        }
        return travelDirection;
    }

    /**
     * Uses the point shared with the previous edge when there is one, otherwise the point shared
     * with the next edge. Only type 1 end points are considered. An opening is resolved to its
     * filling door, and anything that is not a door gives null.
     */
    private static SDoor getDoorAtJunction(RouteGraphEdge previous, RouteGraphEdge current,
        RouteGraphEdge next)
    {
        RouteEndPoint sharedPoint = null;
        if((previous == null) && (next == null))
        {
            return null;
        }
        else if(previous != null)
        {
            sharedPoint = RouteGraphEdge.getSharedEndPoint(current, previous);
        }
        else if(next != null)
        {
            sharedPoint = RouteGraphEdge.getSharedEndPoint(current, next);
        }

        SDoor junctionDoor = null;
        if((sharedPoint != null) && (sharedPoint.getType() == 1))
        {
            IComponent doorCandidate = sharedPoint.getComponent();
            if(doorCandidate instanceof SOpening)
            {
                doorCandidate = ConstructionUtils.getFillFromOpening((SOpening)doorCandidate,
                    SDoor.class);
            }

            if(doorCandidate instanceof SDoor)
            {
                junctionDoor = (SDoor)doorCandidate;
            }
        }
        return junctionDoor;
    }

    private void reportNarrowPassages()
    {
        // Nothing was recorded, for example when no space had both an occupancy and a fire zone.
        if((this.groupInfoMap == null) || this.groupInfoMap.isEmpty())
        {
            return;
        }
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();

        HashMap<String, ArrayList<ComponentInfo>> doorGroups = new HashMap<String, ArrayList<ComponentInfo>>();
        ArrayList<SpaceGroup> keyList = new ArrayList<SpaceGroup>();

        // Each group is judged by its largest block, the fire zone whose spaces routed through the
        // group carry the most occupants, and that block's occupancy sum selects the width row.
        // Groups with no block, zero occupants or no width row are skipped.
        for(ComponentGroup layoutGroup : this.groupInfoMap.values())
        {
            SpaceGroup largestBlock = layoutGroup.getLargestBlock();
            if((largestBlock == null) || (largestBlock.getOccupancySum() == 0))
            {
                continue;
            }
            PassagewayWidth occupancyInfo = getOccupancyInfo(largestBlock.getOccupancySum());
            if(occupancyInfo == null)
            {
                continue;
            }

            // Door groups are checked against the minimum door width and other groups against the
            // minimum passageway width. Each narrow component becomes its own problem, with the
            // block's spaces listed as information.
            if(layoutGroup instanceof DoorGroup)
            {
                if(occupancyInfo.minDoorWidth != null)
                {
                    Collection<ComponentInfo> narrowDoors = layoutGroup
                        .getNarrowComponents(occupancyInfo.minDoorWidth.doubleValue());
                    if(!narrowDoors.isEmpty())
                    {
                        for(ComponentInfo narrowDoor : narrowDoors)
                        {
                            Object[] param = new Object[] {
                                    narrowDoor.getEntity().getDisplayName(),
                                    lf.format(narrowDoor.width.doubleValue()),
                                    Integer.toString(largestBlock.getOccupancySum()),
                                    lf.format(occupancyInfo.minDoorWidth.doubleValue()) };
                            String issueName = this.getString("issNameTooNarrowDoor", param);
                            String issueDescription = this.getString("issDescTooNarrowDoor", param);

                            SEntity doorEntity = ConstructionUtils.getStoreyObject((SEntity)narrowDoor
                                .getEntity());
                            String category = "catTooNarrowPassegeway";
                            String issueCategoryExtra = (doorEntity != null)
                                && (doorEntity != narrowDoor.getEntity()) ? doorEntity
                                .getDisplayName() : null;
                            addProblem(new String[] { issueName, issueDescription, category,
                                issueCategoryExtra }, IssueSeverity.NORMAL, null,
                                new IComponent[] { narrowDoor.getEntity() }, largestBlock
                                    .getSpaces());
                        }
                    }
                }

                // Doors at junctions between fire zones and at exits are pooled per set of spaces.
                // keyList keeps the first block for each key, and details gathers the components
                // of all such door groups under that key for the total width check.
                if(((DoorGroup)layoutGroup).isDoorGroup)
                {
                    String key = largestBlock.getKey();
                    ArrayList<ComponentInfo> details = doorGroups.get(key);
                    if(details == null)
                    {
                        details = new ArrayList<ComponentInfo>();
                        doorGroups.put(key, details);
                        keyList.add(largestBlock);
                    }
                    Collections.addAll(details, layoutGroup.components);
                }
            }
            else
            {
                if(occupancyInfo.minPassagewayWidth != null)
                {
                    Collection<ComponentInfo> narrowPassageways = layoutGroup
                        .getNarrowComponents(occupancyInfo.minPassagewayWidth.doubleValue());
                    if(!narrowPassageways.isEmpty())
                    {
                        for(ComponentInfo narrowPassageway : narrowPassageways)
                        {
                            Object[] param = new Object[] {
                                    narrowPassageway.getEntity().getDisplayName(),
                                    lf.format(narrowPassageway.width.doubleValue()),
                                    Integer.toString(largestBlock.getOccupancySum()),
                                    lf.format(occupancyInfo.minPassagewayWidth.doubleValue()) };
                            String issueName = this.getString("issNameTooNarrowPassageway", param);
                            String issueDescription = this.getString("issDescTooNarrowPassageway",
                                param);

                            SEntity passagewayEntity = ConstructionUtils
                                .getStoreyObject((SEntity)narrowPassageway.getEntity());
                            String category = "catTooNarrowPassegeway";
                            String issueCategoryExtra = (passagewayEntity != null)
                                && (passagewayEntity != narrowPassageway.getEntity()) ? passagewayEntity
                                .getDisplayName() : null;
                            addProblem(new String[] { issueName, issueDescription, category,
                                issueCategoryExtra }, IssueSeverity.NORMAL, null,
                                new IComponent[] { narrowPassageway.getEntity() }, largestBlock
                                    .getSpaces());
                        }
                    }
                }
            }
        }

        // Sums the widths of the pooled doors and reports when the required total exceeds that sum
        // by more than 10. For example, a required 2400 against doors of 900 and 900 is 600 short
        // and is reported, while 1795 against 1790 is not.
        for(SpaceGroup fireCompartment : keyList)
        {
            ArrayList<ComponentInfo> details = doorGroups.get(fireCompartment.getKey());
            if((details == null) || details.isEmpty())
            {
                continue;
            }
            double totalWidth = 0;
            IComponent[] doors = new IComponent[details.size()];
            int pos = 0;
            for(ComponentInfo info : details)
            {
                totalWidth += info.width.doubleValue();
                doors[pos++] = info.getEntity();
            }

            // Looked up again with the pooled block's occupancy. Every key in keyList comes from a
            // block that returned a width row in the loop above.
            PassagewayWidth occupancyInfo = getOccupancyInfo(fireCompartment.getOccupancySum());

            if((occupancyInfo.totalDoorWidth != null)
                && ((occupancyInfo.totalDoorWidth.doubleValue() - totalWidth) > 10))
            {
                String doors_s = ConstraintUtils.collectionToString(Arrays.asList(doors), false);
                Object[] param = new Object[] { doors_s, lf.format(totalWidth),
                        Integer.toString(fireCompartment.getOccupancySum()),
                        lf.format(occupancyInfo.totalDoorWidth.doubleValue()) };
                String issueName = this.getString("issNameTooNarrowDoors", param);
                String issueDescription = this.getString("issDescTooNarrowDoors", param);
                // The first door's storey names the subcategory.
                SEntity doorEntity = ConstructionUtils.getStoreyObject((SEntity)doors[0]);
                String category = "catTooNarrowPassegeway";
                String issueCategoryExtra = (doorEntity != null) && (doorEntity != doors[0]) ? doorEntity
                    .getDisplayName() : null;
                addProblem(new String[] { issueName, issueDescription, category,
                    issueCategoryExtra }, IssueSeverity.NORMAL, null, doors, fireCompartment
                    .getSpaces());
            }

            if(occupancyInfo.totalPassagewayWidth != null)
            {
                // Total passageway width is not checked
            }
        }
    }

    /**
     * Entry 0 is the issue name, entry 1 its description, entry 2 a category key, and later
     * entries are nested subcategory names, with nulls skipped. Subcategory keys accumulate so the
     * same name under different parents stays separate: ["N","D","catX","Storey 1","Office"] nests
     * catX, catXStorey 1 and catXStorey 1Office, and the issue key is catXStorey 1OfficeN.
     * entities are attached to the issue, and fireCompartmentSpaces are marked with the
     * INFORMATION decision state.
     */
    private void addProblem(String[] problemDescription, IssueSeverity severity,
        Comparable<?> sameClassSorterKey, IComponent[] entities, IComponent[] fireCompartmentSpaces)
    {
        // Box up issue
        String category = problemDescription[2]; // category name
        ProblemCategory cat = this.getCategory(category);
        // The top category is named from the message bundle by its key, while subcategories take
        // the given text as their name.
        cat.setName(this.getString(category));
        StringBuilder catBuff = new StringBuilder(category);
        for(int catIndex = 3; catIndex < problemDescription.length; catIndex++)
        {
            if(problemDescription[catIndex] != null)
            {
                catBuff.append(problemDescription[catIndex]);
                cat = this.getSubCategory(catBuff.toString(), cat);
                cat.setName(problemDescription[catIndex]);
            }
        }
        catBuff.append(problemDescription[0]); // [0] = issue name text.
        Problem issue = createProblem(catBuff.toString(), severity);
        issue.setSorterKey(sameClassSorterKey);
        issue.setName(problemDescription[0]);
        issue.setGeneratedComment(problemDescription[1]);
        // [1] = issue description text.

        if(entities != null)
        {
            for(int i = 0; i < entities.length; i++)
            {
                issue.addEntity((Entity)entities[i]);
            }
        }

        if(fireCompartmentSpaces != null)
        {
            for(int i = 0; i < fireCompartmentSpaces.length; i++)
            {
                issue.assignDecisionState((Entity)fireCompartmentSpaces[i],
                    DecisionState.INFORMATION);
            }
        }
        cat.addIssue(issue);
    }

// #################################################################################################

    protected void initUiComponents()
    {
        // Sets editor types in the column order the check reads: usage pattern, travel distance,
        // area per occupant, route count and start type; then the occupant threshold and four
        // widths; then exit pattern and exit type; the stair pattern; and the fire-zone pattern.
        DefaultTableParameterModel model = this.cpSpaceUsageTable.getTableModel();
        model.setColumnClass(0, Classification.class);
        model.setColumnClass(1, LengthFormat.class);
        model.setColumnClass(2, AreaFormat.class);
        model.setColumnClass(3, Integer.class);
        model.setColumnClass(4, String.class);

        model = this.cpMinPassagewayWidthTable.getTableModel();
        model.setColumnClass(0, Integer.class);
        model.setColumnClass(1, LengthFormat.class);
        model.setColumnClass(2, LengthFormat.class);
        model.setColumnClass(3, LengthFormat.class);
        model.setColumnClass(4, LengthFormat.class);

        model = this.rpExitClassificationNames.getTableModel();
        model.setColumnClass(0, Classification.class);
        model.setColumnClass(1, String.class);

        model = this.rpVerticalAccessStairNames.getTableModel();
        model.setColumnClass(0, Classification.class);

        model = this.rpFireZones.getTableModel();
        model.setColumnClass(0, String.class);
    }

// #################################################################################################

    private String classifyStartType(String startType)
    {
        // Any text that, after trimming, starts with the localised corner name (case ignored)
        // becomes "CORNER"; everything else, null included, becomes "DOOR".
        String type = "DOOR";
        if((startType != null)
            && startType.trim().toLowerCase()
                .startsWith(this.getString("routeStartCornerName").toLowerCase()))
        {
            type = "CORNER";
        }
        return type;
    }

    /**
     * Replaces all rows of the matching table with rows copied from the external data. The casts
     * expect the source columns to hold the same types. A null space usage becomes an empty
     * string, and start type text is normalised by classifyStartType. Any other table is left
     * unchanged.
     */
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter targetTable)
    {
        if(targetTable.equals(this.cpSpaceUsageTable))
        {
            DefaultTableParameterModel source = solution.getTableModel();

            DefaultTableParameterModel target = targetTable.getTableModel();
            // Existing rows are cleared first so the imported rows do not add to the old ones.
            target.setRowCount(0);
            for(int i = 0; i < source.getRowCount(); ++i)
            {
                String spaceUsage = (String)source.getValueAt(i, 0);
                Double travelDistance = (Double)source.getValueAt(i, 1);
                Double areaPerOccupant = (Double)source.getValueAt(i, 2);
                Integer routeCount = (Integer)source.getValueAt(i, 3);
                String startType = (String)source.getValueAt(i, 4); // String-enumeration
                if(spaceUsage == null)
                {
                    spaceUsage = "";
                }
                startType = classifyStartType(startType);

                Vector tableRow = new Vector(5);
                tableRow.add(0, spaceUsage);
                tableRow.add(1, travelDistance);
                tableRow.add(2, areaPerOccupant);
                tableRow.add(3, routeCount);
                tableRow.add(4, startType);

                target.addRow(tableRow);
            }
        }
        else if(targetTable.equals(this.cpMinPassagewayWidthTable))
        {
            DefaultTableParameterModel source = solution.getTableModel();

            DefaultTableParameterModel target = targetTable.getTableModel();
            target.setRowCount(0);
            for(int i = 0; i < source.getRowCount(); ++i)
            {
                Integer occupants = (Integer)source.getValueAt(i, 0);
                Double totalWidhtOfDoors = (Double)source.getValueAt(i, 1);
                Double totalWidhtOfPassageways = (Double)source.getValueAt(i, 2);
                Double minWidhtOfDoors = (Double)source.getValueAt(i, 3);
                Double minWidhtOfPassageways = (Double)source.getValueAt(i, 4);

                Vector tableRow = new Vector(5);
                tableRow.add(0, occupants);
                tableRow.add(1, totalWidhtOfDoors);
                tableRow.add(2, totalWidhtOfPassageways);
                tableRow.add(3, minWidhtOfDoors);
                tableRow.add(4, minWidhtOfPassageways);

                target.addRow(tableRow);
            }
        }
    }

// #################################################################################################

    protected void getExits(Set<? super IComponent> exits, String typeOfExit)
    {
        // Adds each entity whose exit classification value is non-blank and is included in the
        // column 0 pattern of some row whose column 1 equals typeOfExit. The set drops duplicates
        // when several rows match. Without an exit classification nothing is added.
        Model model = getTargetModel();
        Classification classification = this.rpExitClassification.getClassification();
        if(classification != null)
        {
            SEntity[] candidates = model.findAll(SEntity.class,
                classification.getFilter(), true);
            DefaultTableParameterModel identifiers = this.rpExitClassificationNames.getTableModel();

            for(SEntity candidate : candidates)
            {
                String candidateExit = classification.getClassification(candidate);
                if(candidateExit != null && candidateExit.trim().length() > 0)
                {
                    for(int i = 0; i < identifiers.getRowCount(); ++i)
                    {
                        Object type = identifiers.getValueAt(i, 1);
                        if(type != null && type.equals(typeOfExit))
                        {
                            Object value = identifiers.getValueAt(i, 0);
                            if(value != null)
                            {
                                if(ConstraintUtils.isValueIncluded(value.toString(), candidateExit,
                                    false))
                                {
                                    exits.add(candidate);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Set<IComponent> getExitComponents()
    {
        // Built once per check from the "Exit Door" and "Secondary Exit" types. Doors and windows
        // are replaced by the openings related to them through SFills when there are any, openings
        // are kept as they are, and other classified entities are dropped.
        if(exitComponents == null)
        {
            exitComponents = new HashSet<IComponent>(37);
            HashSet<IComponent> exitCandidates = new HashSet<IComponent>(37);
            getExits(exitCandidates, exitTypeNames[0]); // Exit Door
            getExits(exitCandidates, exitTypeNames[1]); // Secondary Exit

            for(IComponent exitCandidate : exitCandidates)
            {
                if(exitCandidate instanceof SDoor || exitCandidate instanceof SWindow)
                {
                    SortedSet<IComponent> fills = ((SEntity)exitCandidate).getRelated(SFills.class,
                        true, SOpening.class);
                    if(fills.isEmpty())
                    {
                        exitComponents.add(exitCandidate);
                    }
                    else
                    {
                        exitComponents.addAll(fills);
                    }
                }
                else if(exitCandidate instanceof SOpening)
                {
                    exitComponents.add(exitCandidate);
                }
            }
        }
        return this.exitComponents;
    }

// #################################################################################################

    private void recordRouteComponents(SpaceInfo spaceInfo, Route route)
    {
        // Registers the space in every group its route passes. That means a space group for each
        // edge's components, a door group for each junction between consecutive edges, one between
        // the space and the first edge unless the route starts at a corner, and a door group of
        // exit end points at the end. A door group is marked as between compartments when its two
        // sides lie in different fire zones; exit groups are always marked.
        RouteEdge[] edges = route.getEdges();
        if(edges.length == 0)
        {
            return;
        }
        TreeSet<IComponent> currentEndPoints = new TreeSet<IComponent>();
        IComponent[] previousGraphNodes = new IComponent[] {};
        for(int i = 0; i < edges.length; i++)
        {
            RouteGraphEdge graphEdge = (RouteGraphEdge)edges[i];
            IComponent[] graphNodes = graphEdge.getComponents();
            if(graphNodes.length == 0)
            {
                continue;
            }

            if((i == 0) && !spaceInfo.isCornerStart())
            {
                getGroupInfo(getSharedEndPointComponents(spaceInfo.component, graphNodes[0]), true,
                    inDifferentCompartments(spaceInfo.component, graphNodes[0])).addSpace(spaceInfo);
            }

            // A sorted set gives the same group key whatever order the edge returns its components
            // in.
            currentEndPoints.clear();
            Collections.addAll(currentEndPoints, graphNodes);
            getGroupInfo(currentEndPoints, false, false).addSpace(spaceInfo);

            if(previousGraphNodes.length > 0)
            {
                getGroupInfo(getSharedEndPointComponents(previousGraphNodes[0], graphNodes[0]), true,
                    inDifferentCompartments(previousGraphNodes[0], graphNodes[0])).addSpace(
                    spaceInfo);
            }

            // Only the first component of each edge is used to find the junction end points with
            // the next edge.
            previousGraphNodes = graphNodes;
        }

        if(previousGraphNodes.length > 0)
        {
            // Exit doors at the end of the route are always counted as compartment doors
            SortedSet<IComponent> exitEndPoints = getExitEndPointComponents(previousGraphNodes[0]);
            if(!exitEndPoints.isEmpty())
            {
                getGroupInfo(exitEndPoints, true, true).addSpace(spaceInfo);
            }
        }
    }

    private boolean inDifferentCompartments(IComponent spaceA, IComponent spaceB)
    {
        // Fire zones are compared by reference, and looking up the other space's SpaceInfo may
        // compute that space's routes first. Non-space components never count as being in
        // different compartments.
        if((spaceA instanceof SSpace) && (spaceB instanceof SSpace))
        {
            return getSpaceInfo((SSpace)spaceA).fireZone != getSpaceInfo((SSpace)spaceB).fireZone;
        }
        return false;
    }

    private SortedSet<IComponent> getSharedEndPointComponents(IComponent first, IComponent second)
    {
        // Collects the components of end points that both arguments have, in a sorted set so that
        // the group key is stable.
        TreeSet<IComponent> endPointComponents = new TreeSet<IComponent>();
        RoutePlugin routePlugin = RoutePlugin.getInstance();
        RouteEndPoint[] firstPoints = routePlugin.getEndPoints(first);
        RouteEndPoint[] secondPoints = routePlugin.getEndPoints(second);
        for(RouteEndPoint firstPoint : firstPoints)
        {
            for(RouteEndPoint secondPoint : secondPoints)
            {
                if(firstPoint == secondPoint) // Identity test is valid here
                {
                    endPointComponents.add(firstPoint.getComponent());
                }
            }
        }
        return endPointComponents;
    }

    private SortedSet<IComponent> getExitEndPointComponents(IComponent component)
    {
        // Keeps only those end points of the component whose own component is an exit.
        TreeSet<IComponent> endPointComponents = new TreeSet<IComponent>();
        RoutePlugin routePlugin = RoutePlugin.getInstance();
        RouteEndPoint[] points = routePlugin.getEndPoints(component);
        Set<IComponent> exitComponentSet = getExitComponents();
        for(RouteEndPoint point : points)
        {
            if(exitComponentSet.contains(point.getComponent()))
            {
                endPointComponents.add(point.getComponent());
            }
        }
        return endPointComponents;
    }

// #################################################################################################

    private IComponent[] findLowPassageways(Route[] routes)
    {
        // For every edge of every route, checks the source end point component, the target end
        // point component and the edge's own components. Any with a height more than 10 below the
        // requirement is collected by entity, so an opening shows as its filling element. With
        // 2100 required, a height of 2000 is low (100 short) and 2095 is not (5 short).
        double prescribedPassagewayHeight = this.cpMinPassagewayHeight.getDoubleValue();

        HashSet<IComponent> lowSet = null;

        for(int i = 0; i < routes.length; i++)
        {
            RouteEdge[] edges = routes[i].getEdges();
            for(int j = 0; j < edges.length; j++)
            {
                // Collect end point and edge components lower than the required height
                RouteGraphEdge graphEdge = (RouteGraphEdge)edges[j];
                IComponent startComponent = ((RouteEndPoint)graphEdge.getSource()).getComponent();
                if(startComponent != null)
                {
                    ComponentInfo info = getComponentInfo(startComponent);
                    Double height = info.height;
                    if((height != null) && ((prescribedPassagewayHeight - height) > 10))
                    {
                        if(lowSet == null)
                        {
                            lowSet = new HashSet<IComponent>();
                        }
                        lowSet.add(info.getEntity());
                    }
                }
                IComponent endComponent = graphEdge.getTargetEndPoint().getComponent();
                if(endComponent != null)
                {
                    ComponentInfo info = getComponentInfo(endComponent);
                    Double height = info.height;
                    if((height != null) && ((prescribedPassagewayHeight - height) > 10))
                    {
                        if(lowSet == null)
                        {
                            lowSet = new HashSet<IComponent>();
                        }
                        lowSet.add(info.getEntity());
                    }
                }

                IComponent[] graphEntries = graphEdge.getComponents();
                for(int k = 0; k < graphEntries.length; k++)
                {
                    ComponentInfo info = getComponentInfo(graphEntries[k]);
                    Double height = info.height;
                    if((height != null) && ((prescribedPassagewayHeight - height) > 10))
                    {
                        if(lowSet == null)
                        {
                            lowSet = new HashSet<IComponent>();
                        }
                        lowSet.add(info.getEntity());
                    }
                }
            }
        }
        // No low component gives an empty array rather than null; components with a null height
        // never count.
        if(lowSet == null)
        {
            return new IComponent[] {};
        }
        return lowSet.toArray(new IComponent[lowSet.size()]);
    }

    /**
     * With the Manhattan method, a stair edge measures the absolute multiplier times the rise plus
     * the plan length of each sub-edge: rise 3, multiplier 2 and plan segments of 4 and 5 give 6 +
     * 4 + 5 = 15. Other edges sum their sub-edge lengths, or use the straight distance between
     * their end points when they have no sub-edges.
     */
    double getEdgeLength(RouteGraphEdge edge)
    {
        double len = 0;
        boolean options = "Manhattan".equals(this.rpStairLengthMethod.getEnumValue()
            .getSelectedItem());
        RouteGenerator weighter = getWeightGetter().getRouteGenerator();
        if(options && (edge.getComponent(SStair.class) != null))
        {
            len += Math.abs(this.rpStairVerticalRouteMultiplier.getDoubleValue())
                * Math.abs(edge.getSourcePoint().z - edge.getTargetPoint().z);

            RouteEdge[] routes = edge.getRouteEdges(weighter);
            for(RouteEdge route : routes)
            {
                len += GeomUtils2D.length(route.getSourcePoint(), route
                    .getTargetPoint());
            }
        }
        else
        {
            RouteEdge[] edges = edge.getRouteEdges(weighter);
            if((edges == null) || (edges.length == 0))
            {
                return edge.getSourceEndPoint().distance(edge.getTargetEndPoint());
            }
            for(int i = 0; i < edges.length; i++)
            {
                len += edges[i].getLength();
            }
        }
        return len;
    }

    /**
     * Graph edges go through getEdgeLength, so the stair handling applies; other edges use their
     * own length.
     */
    double getRouteLength(Route route)
    {
        double len = 0;
        RouteEdge[] edges = route.getEdges();
        for(RouteEdge edge : edges)
        {
            if(edge instanceof RouteGraphEdge)
            {
                len += getEdgeLength((RouteGraphEdge)edge);
            }
            else
            {
                len += edge.getLength();
            }
        }
        return len;
    }

    /**
     * Returns the shortest route length with shared length counted rpSharedRouteMultiplier times,
     * together with that route's shared length. sharedEdges is indexed like routes. With a
     * multiplier of 1 or less the shared length stays 0, and no routes give Double.MAX_VALUE and
     * 0. Example: lengths 40 and 38 with 10 and 0 shared at multiplier 1.5 give 45 and 38, so the
     * result is {38, 0}.
     */
    private double[] getTravelDistancesWithSharing(Route[] routes, RouteEdge[][] sharedEdges)
    {
        double shareMultiplier = this.rpSharedRouteMultiplier.getDoubleValue() - 1;
        double minimum = Double.MAX_VALUE;
        double minimumShared = 0;
        for(int i = 0; i < routes.length; i++)
        {
            double totalLength = getRouteLength(routes[i]);
            double shared = 0;
            if((shareMultiplier > 0) && (sharedEdges != null) && (sharedEdges[i] != null)
                && (sharedEdges[i].length > 0))
            {
                for(int j = 0; j < sharedEdges[i].length; j++)
                {
                    shared += sharedEdges[i][j].getLength();
                }
            }
            totalLength += shareMultiplier * shared;
            if(totalLength < minimum)
            {
                minimum = totalLength;
                minimumShared = shared;
            }
        }
        return new double[] { minimum, minimumShared };
    }

    private Route createSingleEdgeRoute(RouteEndPoint doorPoint)
    {
        // Builds a route made of one zero-length edge from a point to itself, used when a start
        // point is itself an exit point; the edge has no components.
        RouteEdge routeEdge = new RouteEdge(doorPoint, doorPoint, 1);

        RouteEdge[] edgeComponents = { routeEdge };
        RouteGraphEdge edge = new RouteGraphEdge(doorPoint, doorPoint, edgeComponents,
            new IComponent[] {});
        RouteEdge[] edges = { edge };
        return new Route(edges);
    }

    public Number getOccupancy(SSpace space)
    {
        // Asking for a space's occupancy builds its SpaceInfo, and with it its routes, if they are
        // not cached yet.
        SpaceInfo spaceInfo = getSpaceInfo(space);
        return spaceInfo.occupancy;
    }

// #################################################################################################

    protected PassagewayWidth getOccupancyInfo(int occupants)
    {
        // Rows with a null occupant count are skipped, and the rest are sorted ascending once. The
        // first row whose threshold is at least occupants is chosen; above all thresholds the
        // highest row is used, and null is returned only when no row is usable. With thresholds
        // 50, 100 and 300, both 120 and 400 occupants get the 300 row.
        PassagewayWidth width = null;
        if(this.occupancyInfos == null)
        {
            int rowCount = this.cpMinPassagewayWidthTable.getTableModel().getRowCount();
            ArrayList<PassagewayWidth> occupancyArray = new ArrayList<PassagewayWidth>(rowCount);
            for(int row = 0; row < rowCount; row++)
            {
                PassagewayWidth w = new PassagewayWidth(row);
                if(w.occupants != null)
                {
                    occupancyArray.add(w);
                }
            }
            this.occupancyInfos = occupancyArray
                .toArray(new PassagewayWidth[occupancyArray.size()]);
            Arrays.sort(this.occupancyInfos);
        }
        for(int row = 0; row < this.occupancyInfos.length; row++)
        {
            if(occupants <= this.occupancyInfos[row].occupants.intValue())
            {
                width = this.occupancyInfos[row];
                break;
            }
        }
        if((width == null) && (this.occupancyInfos.length > 0))
        {
            width = this.occupancyInfos[this.occupancyInfos.length - 1];
        }
        return width;
    }

// #################################################################################################

    protected ComponentInfo getComponentInfo(IComponent component)
    {
        // Creates the info on first request: a SpaceInfo for spaces, whose constructor runs the
        // route search, and a plain ComponentInfo otherwise.
        ComponentInfo info = null;
        if(this.componentInfoMap == null)
        {
            this.componentInfoMap = new HashMap<IComponent, ComponentInfo>(673);
        }
        else
        {
            info = this.componentInfoMap.get(component);
        }

        if(info == null)
        {
            if(component instanceof SSpace)
            {
                info = new SpaceInfo((SSpace)component);
            }
            else
            {
                info = new ComponentInfo(component);
            }
            this.componentInfoMap.put(component, info);
        }
        return info;
    }

    protected SpaceInfo getSpaceInfo(SSpace space)
    {
        // The cast holds because getComponentInfo creates a SpaceInfo for every SSpace.
        return (SpaceInfo)getComponentInfo(space);
    }

    Route[] getRoutes(SSpace space)
    {
        // This accessor and the next build the SpaceInfo, and therefore the routes, on first use.
        return getSpaceInfo(space).routes;
    }

    Route[] getSafeRoutes(SSpace space)
    {
        return getSpaceInfo(space).safeRoutes;
    }

    void collectSharedEdges(SSpace space, Set<Route> routes, Set<RouteEdge> sharedEdgeSet)
    {
        // Adds the shared edges of the given routes. One index serves routes, safe routes and
        // sharedEdges because buildRoutes keeps those arrays parallel. With a multiplier of 1 or
        // less nothing is added.
        if(this.rpSharedRouteMultiplier.getDoubleValue() > 1)
        {
            SpaceInfo spaceInfo = getSpaceInfo(space);
            for(int route = 0; route < spaceInfo.routes.length; route++)
            {
                if(routes.contains(spaceInfo.routes[route]))
                {
                    Collections.addAll(sharedEdgeSet, spaceInfo.sharedEdges[route]);
                }
            }
            for(int route = 0; route < spaceInfo.safeRoutes.length; route++)
            {
                if(routes.contains(spaceInfo.safeRoutes[route]))
                {
                    Collections.addAll(sharedEdgeSet, spaceInfo.sharedEdges[route]);
                }
            }
        }
    }

    private static String buildGroupKey(SortedSet<IComponent> entityPair, boolean isDoor)
    {
        // The key is "Door" or "Space" followed by each id and a dot, in set order. A door group
        // with ids 12 and 40 gives "Door12.40.", so the same components always produce the same
        // key.
        StringBuilder groupKey = new StringBuilder(isDoor ? "Door" : "Space");
        for(IComponent entity : entityPair)
        {
            groupKey.append(entity.getId()).append('.');
        }
        return groupKey.toString();
    }

    private ComponentGroup getGroupInfo(SortedSet<IComponent> entityPair, boolean isDoor,
        boolean isDoorGroup)
    {
        // The first call for a key fixes the group's kind and its isDoorGroup flag; later calls
        // return that group whatever flags they pass.
        ComponentGroup info = null;
        String groupKey = buildGroupKey(entityPair, isDoor);
        if(this.groupInfoMap == null)
        {
            this.groupInfoMap = new HashMap<String, ComponentGroup>(673);
        }
        else
        {
            info = this.groupInfoMap.get(groupKey);
        }

        if(info == null)
        {
            if(isDoor)
            {
                info = new DoorGroup(entityPair, isDoorGroup);
            }
            else
            {
                info = new ComponentGroup(entityPair);
            }
            this.groupInfoMap.put(groupKey, info);
        }
        return info;
    }

// #################################################################################################

    private static Route[] truncateRoutes(Route[] routes, int maxRouteCount)
    {
        // Keeps the first maxRouteCount routes in the order buildRoutes left them. A count of zero
        // or less, or one not below the array length, returns the array unchanged. Five routes
        // with a limit of 2 keep the first two.
        if((maxRouteCount > 0) && (maxRouteCount < routes.length))
        {
            Route[] trunc = new Route[maxRouteCount];
            System.arraycopy(routes, 0, trunc, 0, maxRouteCount);
            return trunc;
        }
        return routes;
    }

// #################################################################################################

    public boolean hasSettingDialog()
    {
        return true;
    }

    public boolean hasToolsPanel()
    {
        return true;
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new EscapeRouteConstraintSettingsPanel(this);
    }

    public ConstraintToolsPanel getToolsPanel()
    {
        // The panel is created on first request and filled at once only when a check already ran
        // and evaluation is possible; updateUI runs on every call.
        if(this.toolsPanel == null)
        {
            this.toolsPanel = new EscapeRouteConstraintToolsPanel(this);
            if(isChecked() && isEvaluationPossible())
            {
                this.toolsPanel.updateView();
            }
        }
        this.toolsPanel.updateUI();
        return this.toolsPanel;
    }

// #################################################################################################

    public String getIrrelevantComment()
    {
        // Names SSpace as the class this rule applies to, for the shared irrelevance text.
        Class[] classes = new Class[] { SSpace.class };
        return ConstraintUtils.getCommonIrrelevantComment(classes);
    }

    @Override
    public void preVisualize(VisualizerInterface visualizer)
    {
        // Every collection is emptied before super.preVisualize, so visualize only adds entries
        // for the problems drawn now.
        if(this.visualizedSharedEdges == null)
        {
            this.visualizedSharedEdges = new HashSet<RouteEdge>();
        }
        else
        {
            this.visualizedSharedEdges.clear();
        }

        if(this.visualizedEdges == null)
        {
            this.visualizedEdges = new HashSet<RouteEdge>();
        }
        else
        {
            this.visualizedEdges.clear();
        }

        if(this.visualizedStoreys == null)
        {
            this.visualizedStoreys = new HashSet<SBuildingStorey>();
        }
        else
        {
            this.visualizedStoreys.clear();
        }

        if(this.visualizedSpaces == null)
        {
            this.visualizedSpaces = new HashSet<SSpace>();
        }
        else
        {
            this.visualizedSpaces.clear();
        }

        if(this.visualizedDoors == null)
        {
            this.visualizedDoors = new HashSet<SDoor>();
        }
        else
        {
            this.visualizedDoors.clear();
        }

        super.preVisualize(visualizer);
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);

        // Entities are gathered only while the tools panel exists. For each space in the problem,
        // all its route edges, its shared edges when the multiplier is above 1, and its containing
        // storeys are gathered; doors are gathered so they can be drawn in red.
        if(this.toolsPanel != null)
        {
            // The double cast turns the problem's entity collection into a Collection<Entity> for
            // the loop.
            for(Entity entity : (Collection<Entity>)(Collection)problem.getAllInvolvedEntities())
            {
                if(entity instanceof SSpace)
                {
                    this.visualizedSpaces.add((SSpace)entity);

                    SpaceInfo spaceInfo = getSpaceInfo((SSpace)entity);
                    for(int route = 0; route < spaceInfo.routes.length; route++)
                    {
                        Collections.addAll(this.visualizedEdges, spaceInfo.routes[route].getEdges());
                        if(this.rpSharedRouteMultiplier.getDoubleValue() > 1)
                        {
                            Collections.addAll(this.visualizedSharedEdges,
                                spaceInfo.sharedEdges[route]);
                        }
                    }

                    this.visualizedStoreys.addAll(((SSpace)entity).getRelated(
                        SContains.class, false, SBuildingStorey.class));
                }
                else if(entity instanceof SDoor)
                {
                    this.visualizedDoors.add((SDoor)entity);
                }
            }
        }
    }

    @Override
    public void postVisualize(VisualizerInterface visualizer)
    {
        // Visualize the used components and routes with the dedicated visualization routines.
        if(this.toolsPanel != null)
        {
            // The collected edges, spaces and storeys go to the tools panel's own drawing
            // routines. Doors are then drawn in pure red, and every collection is cleared after
            // super.postVisualize.
            this.toolsPanel.visualizeComponents(this.visualizedEdges, this.visualizedSpaces);
            this.toolsPanel.visualizeRoutes(this.visualizedEdges, this.visualizedSharedEdges);
            this.toolsPanel.visualizeFireCompartments(this.visualizedStoreys);
        }

        // Visualize the doors involved in the issues in red
        visualizer.visualize(new ComponentVisualizationTask(this.visualizedDoors, new Color3f(1.0f,
            0.0f, 0.0f)));

        super.postVisualize(visualizer);

        this.visualizedSharedEdges.clear();
        this.visualizedEdges.clear();
        this.visualizedStoreys.clear();
        this.visualizedSpaces.clear();
        this.visualizedDoors.clear();
    }

// #################################################################################################

    protected Class<? extends Entity> getCheckedClass()
    {
        // A broad class is checked here, and accept narrows the entities down to matching spaces.
        return SEntity.class;
    }

    /**
     * Filter method. Classifies matching entity based
     * on whether classification matched.
     */
    @Override
    public boolean accept(Entity entity)
    {
        // Space groups are excluded. The identifier is the space classification value, or null
        // without a classification, and the space is accepted when getMatchingRow finds a usage
        // row for it in column 0.
        if(entity instanceof SSpace)
        {
            SSpace space = (SSpace)entity;
            if(!space.isSpaceGroup())
            {
                Classification spaceClassification = this.rpSpaceClassification
                    .getClassification();
                String identifier = spaceClassification != null ? spaceClassification
                    .getClassification((Entity)space) : null;

                int matchingRow = this.cpSpaceUsageTable.getMatchingRow(identifier, 0);
                if(matchingRow >= 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public com.renlerex.sae.redox.EntityFilterInterface getEntityFilter()
    {
        // The rule acts as its own entity filter.
        return this;
    }

    /**
     * A group of junction or exit end point components. isDoorGroup marks groups between different
     * fire zones or at exits, whose doors also count toward the total door width in
     * reportNarrowPassages.
     */
    private final class DoorGroup
        extends EscapeRouteConstraint.ComponentGroup
    {
        private final boolean isDoorGroup;

        private DoorGroup(Collection<IComponent> group, boolean isDoorGroup)
        {
            super(group);
            this.isDoorGroup = isDoorGroup;
        }
    }

    /**
     * Holds width data for a fixed set of components and sorts the spaces whose routes pass
     * through them into blocks by fire zone.
     */
    private class ComponentGroup
    {
        /**
         * Blocks keyed by the fire zone component of each added space.
         */
        private final HashMap<IComponent, SpaceGroup> blocksByKey = new HashMap<IComponent, SpaceGroup>();

        private final ComponentInfo[] components;
        private SpaceGroup largestBlock = null;

        protected ComponentGroup(Collection<IComponent> group)
        {
            // Info objects come from the shared cache, so a door that belongs to many groups is
            // measured once.
            this.components = new ComponentInfo[group.size()];
            int pos = 0;
            for(IComponent component : group)
            {
                this.components[pos++] = getComponentInfo(component);
            }
        }

        /**
         * A component is narrow when its width is at least 10 below the minimum: with 900
         * required, 890 counts and 895 does not. Components with no width are skipped, and when
         * none is narrow an empty list is returned.
         */
        protected Collection<ComponentInfo> getNarrowComponents(double minimumWidth)
        {
            Collection<ComponentInfo> narrowDoors = null;
            for(ComponentInfo component : this.components)
            {
                if((component.width != null) && ((minimumWidth - component.width) >= 10))
                {
                    if(narrowDoors == null)
                    {
                        narrowDoors = new ArrayList<ComponentInfo>();
                    }
                    narrowDoors.add(component);
                }
            }
            if(narrowDoors == null)
            {
                narrowDoors = Collections.emptyList();
            }
            return narrowDoors;
        }

        protected void addSpace(SpaceInfo spaceInfo)
        {
            SpaceGroup block = this.blocksByKey.get(spaceInfo.fireZone);
            if(block == null)
            {
                block = new SpaceGroup();
                this.blocksByKey.put(spaceInfo.fireZone, block);
            }
            block.addSpace(spaceInfo);
        }

        protected SpaceGroup getLargestBlock()
        {
            // Chosen once and cached; ties keep the block met first, and blocks added after the
            // first call are not considered.
            if(this.largestBlock == null)
            {
                for(SpaceGroup block : this.blocksByKey.values())
                {
                    if((this.largestBlock == null)
                        || (this.largestBlock.getOccupancySum() < block.getOccupancySum()))
                    {
                        this.largestBlock = block;
                    }
                }
            }
            return this.largestBlock;
        }
    }

    private final class SpaceGroup
    {
        /**
         * A sorted set, so getKey and getSpaces give a stable order and a space added twice counts
         * once.
         */
        private final TreeSet<SSpace> spaces = new TreeSet<SSpace>();
        private Integer cachedOccupancy = null;

        private SpaceGroup()
        {
        }

        private void addSpace(SpaceInfo spaceInfo)
        {
            this.spaces.add((SSpace)spaceInfo.component);
        }

        public int getOccupancySum()
        {
            // Sums occupancy over the block's spaces, ignoring spaces without one, and caches the
            // sum on the first call.
            if(this.cachedOccupancy == null)
            {
                int sum = 0;
                for(SSpace space : this.spaces)
                {
                    SpaceInfo spaceInfo = getSpaceInfo(space);
                    Number occupancy = spaceInfo.occupancy;
                    if(occupancy != null)
                    {
                        sum += occupancy.intValue();
                    }
                }
                this.cachedOccupancy = new Integer(sum);
            }
            return this.cachedOccupancy;
        }

        public IComponent[] getSpaces()
        {
            return this.spaces.toArray(new IComponent[this.spaces.size()]);
        }

        private String getKey()
        {
            // Same form as buildGroupKey without a prefix. Blocks with the same spaces share a
            // key, which reportNarrowPassages uses to pool doors.
            StringBuilder builder = new StringBuilder();
            for(SSpace space : this.spaces)
            {
                builder.append(space.getId()).append('.');
            }
            return builder.toString();
        }
    }

    /**
     * Measured height and width of a route component, kept in componentInfoMap; both are null for
     * kinds not handled.
     */
    private class ComponentInfo
    {
        protected final Double height;
        protected final Double width;
        protected final IComponent component;

        protected ComponentInfo(IComponent component)
        {
            this.component = component;

            // Doors and windows use their own sizes. An opening takes the larger of its own size
            // and its filling door's, so an opening of 1000 x 2100 with a door of 900 x 2200 gives
            // width 1000 and height 2200. A space's width is the shorter side of the minimum-area
            // bounding box of its footprint, found with rotating calipers.
            double height = 0, width = 0;
            if(component instanceof SDoor)
            {
                SDoor door = (SDoor)component;
                height = door.height.getDoubleValue();
                width = door.width.getDoubleValue();
            }
            else if(component instanceof SWindow)
            {
                SWindow window = (SWindow)component;
                height = window.height.getDoubleValue();
                width = window.width.getDoubleValue();
            }
            else if(component instanceof SOpening)
            {
                SOpening opening = (SOpening)component;
                height = opening.height.getDoubleValue();
                width = opening.width.getDoubleValue();
                SDoor door = (SDoor)ConstructionUtils.getFillFromOpening(opening, SDoor.class);
                if(door != null)
                {
                    height = Math.max(height, door.height.getDoubleValue());
                    width = Math.max(width, door.width.getDoubleValue());
                }
            }
            else if(component instanceof SSpace)
            {
                SSpace space = (SSpace)component;
                height = space.height.getDoubleValue();
                Point[] widthSegment = RotatingCalipers.getShorterBoundingBoxSegment(RotatingCalipers
                    .minimumAreaBoundingBox2D(LayoutPlugin.getFootprintCopy(component)));
                width = widthSegment[0].distance(widthSegment[1]);
            }
            else
            {
                // Other kinds get a null height and width, so the low and narrow checks skip them.
                this.height = null;
                this.width = null;
                return;
            }
            this.height = new Double(height);
            this.width = new Double(width);
        }

        protected IComponent getEntity()
        {
            // An opening is reported as the first element related to it through SFills, when it
            // has one.
            if(this.component instanceof SOpening)
            {
                SOpening opening = (SOpening)this.component;
                SortedSet<IComponent> set = opening
                    .getRelated(SFills.class, false, SEntity.class);
                if(!set.isEmpty())
                {
                    return set.first();
                }
            }
            return this.component;
        }
    }

    /**
     * Per-space data: the matched usage values, the area, and the routes, safe routes and shared
     * edges that its constructor finds or takes from the id-keyed maps.
     */
    private final class SpaceInfo
        extends EscapeRouteConstraint.ComponentInfo
    {
        private final double area;

        /**
         * occupancy holds the occupant count from area per occupant, travelDistance the distance
         * limit from column 1, and minRouteCount the required route count, which also caps the
         * number of routes kept.
         */
        private Number occupancy;
        private Number travelDistance;
        private Number minRouteCount;
        private String startType;

        private Route[] routes = null;

        private Route[] safeRoutes = null;

        private RouteEdge[][] sharedEdges = null;

        /**
         * Set by assignFireZone to a compartment or, when the storey has no compartments, to the
         * storey itself; it stays null when the space has no storey.
         */
        private IComponent fireZone = null;

        /**
         * Order matters: the usage is applied before buildRoutes because startType decides the
         * start points, and truncation runs before buildSharedEdges so the shared arrays match the
         * route count.
         */
        private SpaceInfo(SSpace space)
        {
            super(space);

            Integer entityId = new Integer(space.getId());
            // Cached arrays for this space id are reused when present. A map that did not exist
            // yet is created here and has nothing to reuse.
            if(EscapeRouteConstraint.this.routeMap == null)
            {
                EscapeRouteConstraint.this.routeMap = new HashMap<Integer, Route[]>(673);
            }
            else
            {
                this.routes = EscapeRouteConstraint.this.routeMap.get(entityId);
            }

            if(EscapeRouteConstraint.this.safeRouteMap == null)
            {
                EscapeRouteConstraint.this.safeRouteMap = new HashMap<Integer, Route[]>(673);
            }
            else
            {
                this.safeRoutes = EscapeRouteConstraint.this.safeRouteMap.get(entityId);
            }

            if(EscapeRouteConstraint.this.sharedEdgesMap == null)
            {
                EscapeRouteConstraint.this.sharedEdgesMap = new HashMap<Integer, RouteEdge[][]>(673);
            }
            else
            {
                this.sharedEdges = EscapeRouteConstraint.this.sharedEdgesMap
                    .get(entityId);
            }

            this.area = space.area.getDoubleValue();

            // Usages are sorted with the highest route count first, and that first one is applied.
            // With no match all usage fields stay null.
            SpaceUsage[] usages = getMatchingUsages(space);
            applyUsage(usages.length > 0 ? usages[0] : null);
            buildRoutes(space);

            // If fewer routes were found than required, apply the secondary usages
            // that require fewer routes than the current one.
            if((usages.length > 1) && (this.minRouteCount != null)
                && (this.minRouteCount.intValue() > this.routes.length))
            {
                // Each secondary usage whose route count is lower than the one currently applied
                // replaces it, so route counts of 3, 2 and 1 lead the loop to apply 2 and then 1.
                // buildRoutes is then called again, but it only searches when its arrays are
                // missing or differ in length.
                boolean apply = false;
                for(int spaceUsage = 1; spaceUsage < usages.length; spaceUsage++)
                {
                    if((usages[spaceUsage].routeCount != null)
                        && (usages[spaceUsage].routeCount.doubleValue() < this.minRouteCount
                            .doubleValue()))
                    {
                        applyUsage(usages[spaceUsage]);
                        apply = true;
                    }
                }

                if(apply)
                {
                    buildRoutes(space);
                }
            }

            // trim to minimum route count (if necessary).
            if(this.minRouteCount != null)
            {
                // Both arrays are cut to the required count and keep their parallel order; a count
                // of 0 keeps all routes.
                this.routes = truncateRoutes(this.routes, this.minRouteCount.intValue());
                this.safeRoutes = truncateRoutes(this.safeRoutes, this.minRouteCount.intValue());
            }

            // Shared edges are rebuilt unless a cached array matches the route count.
            if((this.sharedEdges == null) || (this.sharedEdges.length != this.routes.length))
            {
                this.sharedEdges = buildSharedEdges();
            }

            // Stored under the space id so that a later SpaceInfo for the same space, including
            // one after serialization, reuses them.
            EscapeRouteConstraint.this.routeMap.put(entityId, this.routes);
            EscapeRouteConstraint.this.safeRouteMap.put(entityId, this.safeRoutes);
            EscapeRouteConstraint.this.sharedEdgesMap.put(entityId, this.sharedEdges);

            // Assigned after the routes are built; inDifferentCompartments and the width groups
            // read it.
            assignFireZone(space);
        }

        private SpaceUsage[] getMatchingUsages(SSpace space)
        {
            // Builds one SpaceUsage per usage row that matches the space's classification value,
            // which is null without a classification. Column 1 becomes capacity, column 3
            // routeCount and column 4 startType. The area divided by column 2, rounded up, becomes
            // travelDistanceLimit: an area of 45 with 10 per occupant gives 5. A missing or
            // non-positive column 2 leaves it null.
            Classification spaceClassification = EscapeRouteConstraint.this.rpSpaceClassification
                .getClassification();
            String identifier = spaceClassification != null ? spaceClassification.getClassification((Entity)space) : null;

            int[] matches = EscapeRouteConstraint.this.cpSpaceUsageTable.getMatchingRows(
                identifier, 0);
            SpaceUsage[] usages = new SpaceUsage[matches.length];
            for(int index = 0; index < matches.length; index++)
            {
                int row = matches[index];
                SpaceUsage usage = new SpaceUsage();
                usage.capacity = (Number)EscapeRouteConstraint.this.cpSpaceUsageTable.getValueAt(
                    row, 1);
                usage.routeCount = (Number)EscapeRouteConstraint.this.cpSpaceUsageTable.getValueAt(
                    row, 3);
                usage.startType = (String)EscapeRouteConstraint.this.cpSpaceUsageTable.getValueAt(
                    row, 4);

                Number m2PerOccupaynt = (Number)EscapeRouteConstraint.this.cpSpaceUsageTable
                    .getValueAt(row, 2);
                if((m2PerOccupaynt != null) && (m2PerOccupaynt.doubleValue() > 0))
                {
                    usage.travelDistanceLimit = new Integer((int)Math.ceil(this.area
                        / m2PerOccupaynt.doubleValue()));
                }
                else
                {
                    usage.travelDistanceLimit = null;
                }
                usages[index] = usage;
            }
            // Sorts by route count, then capacity, then travelDistanceLimit, each descending, with
            // null counted as 0.
            Arrays.sort(usages);
            return usages;
        }

        private void applyUsage(SpaceUsage usage)
        {
            // A null usage changes nothing. capacity goes to travelDistance and
            // travelDistanceLimit to occupancy.
            if(usage != null)
            {
                this.travelDistance = usage.capacity;
                this.minRouteCount = usage.routeCount;
                this.startType = usage.startType;
                this.occupancy = usage.travelDistanceLimit;
            }
        }

        private boolean isCornerStart()
        {
            // Any start type other than "CORNER", null included, starts routes at non-corner end
            // points.
            return "CORNER".equals(this.startType);
        }

        private void buildRoutes(SSpace space)
        {
            // Searches only when no usable cached arrays exist. Routes are found and their safe
            // routes cut, then both arrays are sorted together with the route generator, the safe
            // routes deciding the order. Later duplicates of a safe route are removed from both
            // arrays at the same index.
            if((this.routes == null) || (this.safeRoutes == null)
                || (this.routes.length != this.safeRoutes.length))
            {
                // Installs this rule's weight getter before the graph search.
                RouteGraph.setWeightGetter(getWeightGetter());
                ArrayList<Route> routeSet = findRoutes(space);
                ArrayList<Route> safeRouteSet = splitByFireCompartment(routeSet, space);
                this.routes = routeSet.toArray(new Route[routeSet.size()]);
                this.safeRoutes = safeRouteSet.toArray(new Route[safeRouteSet.size()]);

                ArrayUtils.sort(getWeightGetter().getRouteGenerator(), this.safeRoutes,
                    new Object[][] { this.routes });
                // Walks backwards so each later copy is nulled while its first occurrence stays:
                // safe routes [A, B, A] null index 2 and leave [A, B]. Nulling both arrays at the
                // same index keeps them parallel.
                for(int index = this.safeRoutes.length - 1; index >= 1; index--)
                {
                    if(ArrayUtils.indexOf(this.safeRoutes, this.safeRoutes[index]) < index)
                    {
                        this.safeRoutes[index] = null;
                        this.routes[index] = null;
                    }
                }

                this.safeRoutes = ArrayUtils.removeNulls(this.safeRoutes);
                this.routes = ArrayUtils.removeNulls(this.routes);
            }
        }

        private RouteEdge[][] buildSharedEdges()
        {
            // Counts how often each component sub-edge occurs across all safe routes, then lists
            // for each safe route the sub-edges counted more than once. Safe routes R1 with e1 and
            // e2 and R2 with e2 and e3 both get [e2]. A single route gets an empty array, and no
            // routes give an empty outer array.
            RouteEdge[][] sharedEdges = new RouteEdge[this.routes.length][];
            if(this.routes.length == 1)
            {
                sharedEdges[0] = new RouteEdge[] {};
            }
            else if(this.routes.length > 1)
            {
                HashMap<RouteEdge, Integer> edgeUsage = new HashMap<RouteEdge, Integer>(101);
                RouteGenerator weighter = getWeightGetter().getRouteGenerator();
                Integer one = new Integer(1);
                for(Route safeRoute : this.safeRoutes)
                {
                    for(RouteEdge route : safeRoute.getEdges())
                    {
                        if(route instanceof RouteGraphEdge)
                        {
                            RouteEdge[] componentRoutes = ((RouteGraphEdge)route)
                                .getRouteEdges(weighter);
                            if(componentRoutes != null)
                            {
                                for(RouteEdge componentRoute : componentRoutes)
                                {
                                    Integer count = edgeUsage.get(componentRoute);
                                    if(count == null)
                                    {
                                        edgeUsage.put(componentRoute, one);
                                    }
                                    else
                                    {
                                        edgeUsage.put(componentRoute, new Integer(
                                            count.intValue() + 1));
                                    }
                                }
                            }
                        }
                    }
                }

                ArrayList<RouteEdge> sharedList = new ArrayList<RouteEdge>();
                for(int safeRouteIndex = 0; safeRouteIndex < this.safeRoutes.length; safeRouteIndex++)
                {
                    for(RouteEdge route : this.safeRoutes[safeRouteIndex].getEdges())
                    {
                        if(route instanceof RouteGraphEdge)
                        {
                            RouteEdge[] componentRoutes = ((RouteGraphEdge)route)
                                .getRouteEdges(weighter);
                            if(componentRoutes != null)
                            {
                                for(RouteEdge componentRoute : componentRoutes)
                                {
                                    Integer count = edgeUsage.get(componentRoute);
                                    // A count exists for every sub-edge here, because the first
                                    // pass went over the same edges.
                                    if(count.intValue() > 1)
                                    {
                                        sharedList.add(componentRoute);
                                    }
                                }
                            }
                        }
                    }
                    sharedEdges[safeRouteIndex] = sharedList
                        .toArray(new RouteEdge[sharedList.size()]);
                    sharedList.clear();
                }
            }
            return sharedEdges;
        }

        private ArrayList<Route> findRoutes(SSpace space)
        {
            // Start points are the merged space's end points of type 5 for corner starts and of
            // every other type otherwise; exit points are the end points of all exit components.
            boolean cornerStart = isCornerStart();

            RoutePlugin routePlugin = RoutePlugin.getInstance();
            RouteEndPoint[] points = routePlugin.getEndPoints(routePlugin
                .getMergedSpace(space));
            HashSet<RouteEndPoint> startPoints = new HashSet<RouteEndPoint>();
            for(int pointIndex = 0; pointIndex < points.length; pointIndex++)
            {
                if(((cornerStart) && (points[pointIndex].getType() == 5))
                    || (!cornerStart && (points[pointIndex].getType() != 5)))
                {
                    startPoints.add(points[pointIndex]);
                }
            }

            Collection<IComponent> doors = getExitComponents();
            HashSet<RouteEndPoint> exitPoints = new HashSet<RouteEndPoint>();
            for(IComponent door1 : doors)
            {
                Collections.addAll(exitPoints, routePlugin.getEndPoints(door1));
            }

            // Find routes from start component to door
            ArrayList<Route> routeSet = new ArrayList<Route>();
            // With one start point, a single search runs from it to all exit points, or a one-edge
            // route is made when it is itself an exit. With several start points, each exit point
            // gets the shortest route from it to any start point, reversed so it runs from the
            // space to the exit.
            if(startPoints.size() == 1)
            {
                RouteEndPoint startPoint = startPoints.iterator().next();
                if(exitPoints.contains(startPoint))
                {
                    routeSet.add(createSingleEdgeRoute(startPoint));
                }
                else
                {
                    RouteEndPoint[] exitPointArray = exitPoints.toArray(new RouteEndPoint[exitPoints
                        .size()]);
                    Route[] routes = routePlugin.getGraph().getShortestRoutes(startPoint,
                        exitPointArray);
                    if((routes != null) && (routes.length > 0))
                    {
                        routeSet.addAll(Arrays.asList(routes));
                    }
                }
            }
            else
            {
                for(RouteEndPoint exit : exitPoints)
                {
                    Route shortest = null;
                    if(startPoints.contains(exit))
                    {
                        // special case: door is in space
                        shortest = createSingleEdgeRoute(exit);
                    }
                    else
                    {
                        shortest = routePlugin.getShortestRoute(exit, startPoints);
                    }
                    if(shortest != null)
                    {
                        shortest.reverse();
                        routeSet.add(shortest);
                    }
                }
            }

            // Built on demand when routes are searched outside preCheck.
            if(EscapeRouteConstraint.this.fireZoneBySpace == null)
            {
                EscapeRouteConstraint.this.buildFireZoneMap();
            }

            // A route is dropped when it enters a zone with a higher number than the zone it is
            // in. A space in no zone starts at Integer.MAX_VALUE, and edges without a zone leave
            // the current zone unchanged. Starting in zone 1 and passing zones 1, 0 and then 2,
            // the route is dropped at 2.
            if(!EscapeRouteConstraint.this.fireZoneBySpace.isEmpty())
            {
                for(Iterator<Route> iterator = routeSet.iterator(); iterator.hasNext();)
                {
                    Route route = iterator.next();
                    Integer fireZone = EscapeRouteConstraint.this.fireZoneBySpace.get(space);
                    if(fireZone == null)
                    {
                        fireZone = Integer.MAX_VALUE;
                    }

                    for(RouteEdge edge : route.getEdges())
                    {
                        if(edge instanceof RouteGraphEdge)
                        {
                            Integer edgeFireZone = EscapeRouteConstraint.this
                                .getFireZoneIndex((RouteGraphEdge)edge);
                            if(edgeFireZone != null)
                            {
                                if(edgeFireZone.intValue() > fireZone.intValue())
                                {
                                    iterator.remove();
                                    break;
                                }
                                fireZone = edgeFireZone;
                            }
                        }
                    }
                }
            }
            return routeSet;
        }

// #################################################################################################

        private ArrayList<Route> splitByFireCompartment(ArrayList<Route> routeSet, SSpace space)
        {
            // Cuts each route at the first edge whose compartment differs from the first edge's,
            // comparing by reference. An edge's compartment is the first one returned, at 0.8, for
            // the first of its space components that has any; an edge with none has null. Edges in
            // compartments A, A and B keep the first two. Without compartments the routes are used
            // whole.
            ArrayList<Route> safeRoutes = new ArrayList<Route>();
            Model model = EscapeRouteConstraint.this.getTargetModel();
            if((model != null) && (model.getComponentCount(SFireCompartment.class, true) > 0))
            {
                for(Route route : routeSet)
                {
                    RouteEdge[] edges = route.getEdges();
                    ArrayList<RouteEdge> safeEdges = new ArrayList<RouteEdge>(edges.length);

                    CompartmentationPlugin plugin = CompartmentationPlugin.getInstance();
                    Object previousFire = null;
                    for(int i = 0; i < edges.length; i++)
                    {
                        RouteGraphEdge edge = (RouteGraphEdge)edges[i];
                        Object currentFire = null;
                        IComponent[] components = edge.getComponents();
                        for(int j = 0; j < components.length; j++)
                        {
                            if(components[j] instanceof SSpace)
                            {
                                Collection<?> fires = plugin
                                    .getIntersectionCompartments(components[j],
                                        SFireCompartment.class, 0.8);
                                if(!fires.isEmpty())
                                {
                                    currentFire = fires.iterator().next();
                                    break;
                                }
                            }
                        }
                        if(i == 0)
                        {
                            previousFire = currentFire;
                        }
                        if(previousFire != currentFire)
                        {
                            break;
                        }
                        safeEdges.add(edge);
                    }
                    // A new Route is built from the kept edges, so each route yields exactly one
                    // safe route, possibly with fewer edges.
                    route = new Route(safeEdges.toArray(new RouteEdge[safeEdges.size()]));
                    safeRoutes.add(route);
                }
            }
            else
            {
                safeRoutes.addAll(routeSet);
            }

            return safeRoutes;
        }

        private void assignFireZone(SSpace space)
        {
            // Uses the first storey that contains the space. Each compartment of that storey whose
            // area intersects the space is assigned in turn, so the last intersecting one in set
            // order remains; a storey without compartments becomes the fire zone itself.
            SortedSet<IComponent> items = space.getRelated(SContains.class, false,
                SBuildingStorey.class);
            if(!items.isEmpty())
            {
                SBuildingStorey storey = (SBuildingStorey)items.first();
                SortedSet<IComponent> fireZones = storey.getRelated(SContains.class, true,
                    SFireCompartment.class);
                if(fireZones.isEmpty())
                {
                    this.fireZone = storey;
                }
                else
                {
                    ImmutableArea spaceArea = LayoutPlugin.getArea(space);

                    Iterator<IComponent> fireZoneIterator = fireZones.iterator();
                    while(fireZoneIterator.hasNext())
                    {
                        SFireCompartment fireCandidate = (SFireCompartment)fireZoneIterator.next();
                        Area candidatePolygon = LayoutPlugin.getAreaCopy(fireCandidate);
                        candidatePolygon.intersect(spaceArea);
                        if(!candidatePolygon.isEmpty())
                        {
                            this.fireZone = fireCandidate;
                        }
                    }
                }
            }
        }

// #################################################################################################

        private final class SpaceUsage
            implements Comparable
        {
            /**
             * capacity holds the column 1 distance limit, travelDistanceLimit the computed
             * occupant count, routeCount column 3 and startType column 4.
             */
            private Number capacity = null;
            private Number travelDistanceLimit = null;
            private Number routeCount = null;
            private String startType = null;

            public SpaceUsage()
            {
            }

            /**
             * Compares usage profiles to favor higher route counts.
             */
            public int compareUsage(SpaceUsage comparisonSet)
            {
                // Ties on route count are broken by capacity, and then by travelDistanceLimit.
                int value = compareNumbers(this.routeCount, comparisonSet.routeCount);
                if(value == 0)
                {
                    value = compareNumbers(this.capacity, comparisonSet.capacity);
                    if(value == 0)
                    {
                        value = compareNumbers(this.travelDistanceLimit,
                            comparisonSet.travelDistanceLimit);
                    }
                }
                return value;
            }

            private int compareNumbers(Number first, Number second)
            {
                // Nulls count as 0, and the sign is flipped so that larger values sort first: 3
                // routes come before 2.
                double firstValue = (first != null) ? first.doubleValue() : 0;
                double secondValue = (second != null) ? second.doubleValue() : 0;
                return -1 * Double.compare(firstValue, secondValue);
            }

            public int compareTo(Object arg0)
            {
                // Casts without a check; only SpaceUsage objects are sorted together.
                return compareUsage((SpaceUsage)arg0);
            }
        }
    }

    /**
     * One row of the minimum width table; a row outside the table leaves all values null.
     */
    private final class PassagewayWidth
        implements Comparable
    {
        private Number occupants = null;
        private Number totalDoorWidth = null;
        private Number totalPassagewayWidth = null;
        private Number minDoorWidth = null;
        private Number minPassagewayWidth = null;

        private PassagewayWidth(int row)
        {
            DefaultTableParameterModel tableModel = EscapeRouteConstraint.this.cpMinPassagewayWidthTable
                .getTableModel();
            if((row >= 0) && (row < tableModel.getRowCount()))
            {
                this.occupants = (Number)tableModel.getValueAt(row, 0);

                this.totalDoorWidth = (Number)tableModel.getValueAt(row, 1);
                this.totalPassagewayWidth = (Number)tableModel.getValueAt(row, 2);

                this.minDoorWidth = (Number)tableModel.getValueAt(row, 3);
                this.minPassagewayWidth = (Number)tableModel.getValueAt(row, 4);
            }
        }

        public int compareOccupants(PassagewayWidth width)
        {
            // Orders by occupant threshold, ascending. occupants is non-null because
            // getOccupancyInfo keeps only such rows.
            return this.occupants.intValue() - width.occupants.intValue();
        }

        public int compareTo(Object object)
        {
            return compareOccupants((PassagewayWidth)object);
        }
    }

// #################################################################################################

    final class RouteWeightGetter
        extends RouteGraphEdgeWeightGetter
    {
        private RouteWeightGetter(RouteGenerator routeGenerator)
        {
            super(routeGenerator);
        }

        /**
         * Refused graph edges and every non-graph edge get Double.MAX_VALUE; other edges weigh
         * their length under the generator passed at construction.
         */
        public double getWeight(RouteEdge edge)
        {
            if(edge instanceof RouteGraphEdge)
            {
                RouteGraphEdge graphEdge = (RouteGraphEdge)edge;
                boolean removeEdge = !isTraversable(graphEdge);
                if(removeEdge)
                {
                    return Double.MAX_VALUE;
                }
                return graphEdge.getLength(super.getRouteGenerator());
            }
            // Edges that are not graph edges are never traversed
            return Double.MAX_VALUE;
        }

        private boolean isTraversable(RouteGraphEdge edge)
        {
            // An edge is refused when any of its end points fails: type 4 end points while lifts
            // are off, type 2 end points whose component is not vertical access, and type 1 end
            // points whose component is not an accessible door or opening.
            RouteEndPoint source = edge.getSourceEndPoint();
            RouteEndPoint target = edge.getTargetEndPoint();

            if(!EscapeRouteConstraint.useLifts)
            {
                boolean liftEdge = (source.getType() == 4) || (target.getType() == 4);
                if(liftEdge)
                {
                    return false;
                }
            }

            if(source.getType() == 2)
            {
                if(!EscapeRouteConstraint.this.isVerticalAccess(source.getComponent()))
                {
                    return false;
                }
            }
            if(target.getType() == 2)
            {
                if(!EscapeRouteConstraint.this.isVerticalAccess(target.getComponent()))
                {
                    return false;
                }
            }

            if(source.getType() == 1)
            {
                if(!isAccessibleComponent(source.getComponent()))
                {
                    return false;
                }
            }
            if(target.getType() == 1)
            {
                if(!isAccessibleComponent(target.getComponent()))
                {
                    return false;
                }
            }

            return true;
        }

        private boolean isAccessibleComponent(IComponent component)
        {
            // A door is accessible when it is usable for escape. An opening defers to its first
            // filling door or, when it has none, is judged itself. Any other component is not
            // accessible.
            if(component instanceof SDoor)
            {
                return isUsableForEscape((SDoor)component);
            }
            else if(component instanceof SOpening)
            {
                SOpening opening = (SOpening)component;
                SortedSet<IComponent> door = opening.getRelated(SFills.class, false, SDoor.class);
                if(door.isEmpty())
                {
                    return isUsableForEscape(opening);
                }
                else
                {
                    return isAccessibleComponent(door.first());
                }
            }
            return false;
        }

        private boolean isUsableForEscape(SElement element)
        {
            // A door or opening is blocked only when its exit classification value matches a row
            // whose type is "Not Used for Escape", even if another row marks it as an exit. With
            // no classification or no rows, everything is usable.
            Classification exitClassification = EscapeRouteConstraint.this.rpExitClassification
                .getClassification();
            if(exitClassification != null)
            {
                DefaultTableParameterModel mapping = EscapeRouteConstraint.this.rpExitClassificationNames
                    .getTableModel();
                int rowCount = mapping.getRowCount();

                if(rowCount > 0)
                {
                    String value = exitClassification.getClassification(element);
                    for(int row = 0; row < rowCount; ++row)
                    {
                        String name = (String)mapping.getValueAt(row, 0);
                        if(Operators.MATCHES.accept(value, name))
                        {
                            Object exitType = mapping.getValueAt(row, 1);
                            if("Not Used for Escape".equals(exitType))
                            {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }
    }
}
