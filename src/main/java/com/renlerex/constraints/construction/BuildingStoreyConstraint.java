/*
 * Checks the building storeys of an architecture model. It tests storey heights against minimum
 * and maximum limits and against each other, and net and empty area ratios computed from space and
 * compartment geometry. It also tests external wall area against gross area, and window area
 * against external wall area, both per storey and for the whole building. preCheck resets the
 * per-run state and detects whether gross area space groups or gross area compartments exist; each
 * check call handles one storey, raises problems and appends one row to reportData. postCheck runs
 * the height check, sorts the rows by storey number, appends a total row and tests the
 * building-wide window ratio, reading the transient maps that check filled, so preCheck, the check
 * calls and postCheck must run in that order.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginTask;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The rule is its own entity filter, because getEntityFilter returns this, so accept decides which
 * entities reach check.
 */
@ExtensionInterface
public class BuildingStoreyConstraint
    extends DefaultRule
    implements EntityFilterInterface
    {
    static final long serialVersionUID = 1716963494219270392L;

    /**
     * Columns of the report table: a constant's ordinal is its slot in every report row,
     * resourceName is the key used for the column header in getReportParameters, and columnClass
     * selects which cell renderer formats the column. During a run each row has one extra hidden
     * slot after these 14 columns, at index 14, holding the storey number.
     */
    private enum REPORT_COLUMNS
        {
        STOREY("BuildingStorey", String.class),
        HEIGHT("Height", LengthFormat.class),
        GROSS_AREA("GrossArea", AreaFormat.class),
        NET_AREA("NetArea", AreaFormat.class),
        NET_AREA_RATIO("NetAreaRatio", PercentFormat.class),
        COMPONENT_AREA("WallArea", AreaFormat.class),
        EMPTY_AREA_RATIO("EmptyAreaRatio", PercentFormat.class),
        VOLUME("Volume", VolumeFormat.class),
        EXT_WALL_AREA("ExtWallArea", AreaFormat.class),
        EXT_WALL_BOTTOM_AREA("ExtWallBottomArea", AreaFormat.class),
        EXT_WALL_GROSS_AREA("ExtWallGrossAreaRatio", PercentFormat.class),
        GROSS_AREA_MINUS_EXT_WALL_AREA("GrossAreaMinusExtWallArea", AreaFormat.class),
        WINDOW_AREA("WindowArea", AreaFormat.class),
        WINDOW_AREA_RATIO("WindowAreaRatio", PercentFormat.class);

        private final String resourceName;
        private final Class<?> columnClass;

        private REPORT_COLUMNS(String resourceName, Class<?> columnClass)
            {
            this.resourceName = resourceName;
            this.columnClass = columnClass;
            }
        }

    /**
     * Each control parameter is registered with this rule under the given name; readObject
     * recreates under the same name any parameter that a stream does not hold.
     */
    BooleanParameter cpCheckStoreyHeights = new BooleanParameter(this, "cpCheckStoreyHeights");
    /**
     * When set together with cpCheckStoreyHeights, this flag makes checkStoreyHeights group
     * storeys by formatted height, and makes fillReportRow compare each gross area space height
     * with its storey height.
     */
    BooleanParameter cpStoreyHeightMustBeConsistent =
        new BooleanParameter(this, "cpStoreyHeightMustBeConsistent");
    /**
     * The minimum and maximum floor heights are converted with the length unit type of the user's
     * length format before checkStoreyHeights compares them with storey heights.
     */
    LengthMeasureParameter cpMinimumFloorHeight =
        new LengthMeasureParameter(this, "cpMinimumFloorHeight");
    LengthMeasureParameter cpMaximumFloorHeight =
        new LengthMeasureParameter(this, "cpMaximumFloorHeight");
    /**
     * These two flags remove the first and last storey of the list after checkStoreyHeights sorts
     * it with STOREY_COMPARATOR, before any height test.
     */
    BooleanParameter cpIgnoreLowestStorey = new BooleanParameter(this, "cpIgnoreLowestStorey");
    BooleanParameter cpIgnoreHighestStorey = new BooleanParameter(this, "cpIgnoreHighestStorey");
    /**
     * Enables the net area and empty area analysis in check and the net, wall, ratio and volume
     * cells of the total row.
     */
    BooleanParameter cpCheckStoreyCrossArea = new BooleanParameter(this, "cpCheckStoreyCrossArea");
    /**
     * The lower limit for netArea / grossArea and the upper limit for the empty ratio, both
     * compared as fractions rounded to two decimals, for example 0.75 rather than 75.
     */
    RealParameter cpNetAreaRatio = new RealParameter(this, "cpNetAreaRatio");
    RealParameter cpEmptyAreaRatio = new RealParameter(this, "cpEmptyAreaRatio");
    /**
     * When set, getStoreySpaces also takes in non-group spaces from the whole model whose
     * elevations reach into the storey, not only the spaces the storey contains.
     */
    BooleanParameter cpIncludeHighSpaces = new BooleanParameter(this, "cpIncludeHighSpaces");

    BooleanParameter cpCheckExternalWallArea =
        new BooleanParameter(this, "cpCheckExternalWallArea");
    /**
     * The upper limit for external wall area divided by storey gross area, compared with a
     * two-decimal ratio.
     */
    RealParameter cpExternalWallGrossAreaRatio =
        new RealParameter(this, "cpExternalWallGrossAreaRatio");

    BooleanParameter cpCheckWindowArea = new BooleanParameter(this, "cpCheckWindowArea");
    /**
     * cpWindowAreaRatioStorey limits each storey's window to external wall ratio in check;
     * cpWindowAreaRatio limits the building-wide ratio summed in postCheck.
     */
    RealParameter cpWindowAreaRatioStorey = new RealParameter(this, "cpWindowArearatioStorey");
    RealParameter cpWindowAreaRatio = new RealParameter(this, "cpWindowAreaRatio");

    /**
     * These two flags choose both the plugin task requested in getDefaultPluginTasks and, in
     * getStoreyArea, whether compartments are used for the gross area; the group flag wins when
     * both are set.
     */
    BooleanParameter cpUseGrossAreaCompartment =
        new BooleanParameter(this, "cpUseGrossAreaCompartment");
    BooleanParameter cpUseGrossAreaGroup =
        new BooleanParameter(this, "cpUseGrossAreaGroup");

    /**
     * Set only by createSettingsPanel; cancelCheck relies on that call having happened first.
     */
    private transient CancelParametersSupport cancelSupport = null;
    /**
     * One Vector per checked storey, rebuilt on every run; it is serialized with the rule, unlike
     * the transient maps below.
     */
    private Vector reportData = new Vector();

    /**
     * storeySpaces caches the space set per storey for one run; externalWallAreas and windowAreas
     * map each storey to a Double area so that postCheck can sum them. All three are transient, so
     * preCheck creates them when deserialization left them null.
     */
    transient Hashtable storeySpaces;
    transient Hashtable externalWallAreas;
    transient Hashtable windowAreas;

    private transient boolean hasGrossAreaSpaces = false; // true if a gross area space group
                                                          // is found
    private transient boolean hasGrossAreaCompartments = false; // true if an
                                                                // SGrossAreaCompartment is found

    public BuildingStoreyConstraint()
        {
        // Declares SBuildingStorey as the entity type this rule checks, matching getCheckedClass.
        setEntityClass(SBuildingStorey.class);
        }

    protected Class<? extends Entity> getCheckedClass()
        {
        return SBuildingStorey.class;
        }

    @Override
    public boolean accept(Entity componentToFilter)
        {
        // Only entities whose model belongs to the architecture domain pass the filter; the cast
        // assumes every model handed in is an SModel.
        return ((SModel)componentToFilter.getModel()).getDomain() == BuildingIndustryDomains.ARCHITECTURE;
        }

    @Override
    public EntityFilterInterface getEntityFilter()
        {
        return this;
        }

    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> pluginTasks)
        {
        // Gross area space grouping takes precedence: the compartmentation task is added only when
        // grouping is off and the compartment flag is on, and at most one of the two is added.
        if (cpUseGrossAreaGroup.getBooleanValue())
            pluginTasks.add(new SpaceGroupingPluginTask());
        else if (cpUseGrossAreaCompartment.getBooleanValue())
            pluginTasks.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.GrossAreaCompartment));

        // The tasks of the base rule are still added after the rule's own task.
        super.getDefaultPluginTasks(pluginTasks);
        }

    @Override
    public Collection<Entity> getComponentsWithProblems(DecisionState decisionState,
            IssueSeverity issSevFilter)
        {
        // Starts from the base result in a HashSet, so storeys added below that are already
        // present are not duplicated.
        Collection<Entity> results =
            new HashSet<Entity>(super.getComponentsWithProblems(decisionState, issSevFilter));
        Collection<Problem> issues = getProblems();
        for (Problem issue : issues)
            {
            // A null severity filter lets every problem through; otherwise only problems of
            // exactly that severity are examined.
            if (issSevFilter != null && issSevFilter != issue.getSeverity())
                continue;

            // Matches the three keys built by reportInadequateInfo:
            // NO_GROSS_AREAS_NOR_COMPARTMENTS, NO_GROSS_AREAS and NO_GROSS_AREA_COMPARTMENT, each
            // followed by _AT_ALL or a storey string.
            if (issue.getKey().toString().startsWith("NO_GROSS_AREA"))
                {
                Collection<Entity> entities = null;
                // With no decision state, every entity not marked INFORMATION counts; otherwise
                // only entities carrying the requested state.
                if (decisionState != null)
                    entities = issue.getEntitiesWithState(decisionState);
                else
                    entities = issue.getEntitiesWithoutState(DecisionState.INFORMATION);
                for (Object object : entities)
                    {
                    // Building-level issues from preCheck are attached to the building, so the
                    // storeys the building contains are reported as having problems too.
                    // Storey-level issues of this kind hold storeys, which the instanceof test
                    // skips.
                    if (object instanceof SBuilding)
                        {
                        Collection<SBuildingStorey> tmpResult =
                            ((SBuilding)object).getRelated(SContains.class, SBuildingStorey.class);
                        results.addAll(tmpResult);
                        }
                    }
                }

            }
        return results;
        }

    /**
     * Custom deserialization: every field is read by name with a null default, so a stream lacking
     * a field still yields a usable rule with a freshly created parameter in its place.
     */
    private void readObject(java.io.ObjectInputStream in)
        {
        try
            {
            // readFields must run before any field is fetched; the fields are then read by name in
            // any order.
            java.io.ObjectInputStream.GetField fields = in.readFields();

            // Each parameter follows the same pattern: take the stored value, and when the stream
            // holds none, build a new default parameter with the same name bound to this rule.
            cpStoreyHeightMustBeConsistent =
                (BooleanParameter)fields.get("cpStoreyHeightMustBeConsistent", null);
            if (cpStoreyHeightMustBeConsistent == null)
                {
                cpStoreyHeightMustBeConsistent = new BooleanParameter(this,
                    "cpStoreyHeightMustBeConsistent");
                }

            cpIgnoreLowestStorey = (BooleanParameter)fields.get("cpIgnoreLowestStorey", null);
            if (cpIgnoreLowestStorey == null)
                cpIgnoreLowestStorey = new BooleanParameter(this, "cpIgnoreLowestStorey");

            cpIgnoreHighestStorey = (BooleanParameter)fields.get("cpIgnoreHighestStorey", null);
            if (cpIgnoreHighestStorey == null)
                cpIgnoreHighestStorey = new BooleanParameter(this, "cpIgnoreHighestStorey");

            cpCheckStoreyCrossArea = (BooleanParameter)fields.get("cpCheckStoreyCrossArea", null);
            if (cpCheckStoreyCrossArea == null)
                cpCheckStoreyCrossArea = new BooleanParameter(this, "cpCheckStoreyCrossArea");

            cpNetAreaRatio = (RealParameter)fields.get("cpNetAreaRatio", null);
            if (cpNetAreaRatio == null)
                cpNetAreaRatio = new RealParameter(this, "cpNetAreaRatio");

            cpEmptyAreaRatio = (RealParameter)fields.get("cpEmptyAreaRatio", null);
            if (cpEmptyAreaRatio == null)
                cpEmptyAreaRatio = new RealParameter(this, "cpEmptyAreaRatio");

            cpCheckExternalWallArea =
                (BooleanParameter)fields.get("cpCheckExternalWallArea", null);
            if (cpCheckExternalWallArea == null)
                cpCheckExternalWallArea = new BooleanParameter(this, "cpCheckExternalWallArea");

            cpExternalWallGrossAreaRatio =
                (RealParameter)fields.get("cpExternalWallGrossAreaRatio", null);
            if (cpExternalWallGrossAreaRatio == null)
                {
                cpExternalWallGrossAreaRatio =
                    new RealParameter(this, "cpExternalWallGrossAreaRatio");
                }

            cpIncludeHighSpaces = (BooleanParameter)fields.get("cpIncludeHighSpaces", null);
            if (cpIncludeHighSpaces == null)
                cpIncludeHighSpaces = new BooleanParameter(this, "cpIncludeHighSpaces");

            cpCheckWindowArea = (BooleanParameter)fields.get("cpCheckWindowArea", null);
            if (cpCheckWindowArea == null)
                cpCheckWindowArea = new BooleanParameter(this, "cpCheckWindowArea");

            cpWindowAreaRatioStorey = (RealParameter)fields.get("cpWindowAreaRatioStorey", null);
            if (cpWindowAreaRatioStorey == null)
                cpWindowAreaRatioStorey = new RealParameter(this, "cpWindowArearatioStorey");

            cpWindowAreaRatio = (RealParameter)fields.get("cpWindowAreaRatio", null);
            if (cpWindowAreaRatio == null)
                cpWindowAreaRatio = new RealParameter(this, "cpWindowAreaRatio");

            cpUseGrossAreaCompartment =
                (BooleanParameter)fields.get("cpUseGrossAreaCompartment", null);
            if (cpUseGrossAreaCompartment == null)
                cpUseGrossAreaCompartment = new BooleanParameter(this, "cpUseGrossAreaCompartment");

            cpUseGrossAreaGroup = (BooleanParameter)fields.get("cpUseGrossAreaGroup", null);
            if (cpUseGrossAreaGroup == null)
                cpUseGrossAreaGroup = new BooleanParameter(this, "cpUseGrossAreaGroup");

            // cpCheckStoreyHeights is read after cpStoreyHeightMustBeConsistent on purpose: when
            // the stream lacks it, it copies that flag's value, which must already be restored at
            // this point.
            cpCheckStoreyHeights = (BooleanParameter)fields.get("cpCheckStoreyHeights", null);
            if (cpCheckStoreyHeights == null)
                {
                cpCheckStoreyHeights = new BooleanParameter(this, "cpCheckStoreyHeights");
                cpCheckStoreyHeights.setValue(cpStoreyHeightMustBeConsistent.getValue());
                }

            cpMinimumFloorHeight = (LengthMeasureParameter)fields.get("cpMinimumFloorHeight", null);
            if (cpMinimumFloorHeight == null)
                cpMinimumFloorHeight = new LengthMeasureParameter(this, "cpMinimumFloorHeight");

            cpMaximumFloorHeight = (LengthMeasureParameter)fields.get("cpMaximumFloorHeight", null);
            if (cpMaximumFloorHeight == null)
                cpMaximumFloorHeight = new LengthMeasureParameter(this, "cpMaximumFloorHeight");

            // reportData is restored too, so a freshly loaded rule can still show the last report
            // table.
            reportData = (Vector)fields.get("reportData", null);
            if (reportData == null)
                reportData = new Vector();

            // When the stream's class description declares these fields, the stored parameter
            // objects are read and removed from the rule's control parameters, so they do not
            // remain attached to the rule.
            if (fields.getObjectStreamClass().getField("cpLightOpeningAreaTable") != null)
                {
                TableParameter lightOpeningAreaTable =
                    (TableParameter)fields.get("cpLightOpeningAreaTable", null);
                if (lightOpeningAreaTable != null)
                    removeControlParameter(lightOpeningAreaTable);
                }

            if (fields.getObjectStreamClass().getField("cpDefaultFrameWidth") != null)
                {
                LengthMeasureParameter cpDefaultFrameWidth =
                    (LengthMeasureParameter)fields.get("cpDefaultFrameWidth", null);
                if (cpDefaultFrameWidth != null)
                    removeControlParameter(cpDefaultFrameWidth);
                }
            }
        catch (Throwable e)
            {
            // readObject declares no checked exceptions, so any failure, including IOException or
            // ClassNotFoundException, is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(e);
            }
        }

    @Override
    public void preCheck()
        {
        // Clears the rows of the previous run before new storey rows are added.
        reportData.clear();
        // The flags found here steer getStoreyArea, check and the messages below for the whole
        // run; the gross area space search stops at the first space group whose type equals
        // GROSS_AREA.
        hasGrossAreaCompartments = getTargetModel().getComponentCount(SGrossAreaCompartment.class, true) > 0;
        hasGrossAreaSpaces = false;
        Enumeration<SSpace> cspaces = getTargetModel().getEntities(SSpace.class);
        while (cspaces.hasMoreElements())
            {
            SSpace sp = cspaces.nextElement();
            if (sp.isSpaceGroup())
                {
                if (SpaceGroupTypes.GROSS_AREA.equals(sp.spaceGroupType.getValue()))
                    {
                    hasGrossAreaSpaces = true;
                    break;
                    }
                }
            }

        // Only one building-level issue is raised, with the first matching case winning. Example:
        // the model has compartments but no gross area groups and cpUseGrossAreaGroup is on, so
        // NO_GROSS_AREAS is reported and the compartment case is not tested.
        if (!hasGrossAreaCompartments && !hasGrossAreaSpaces)
            {
            reportInadequateInfo(null, "NO_GROSS_AREAS_NOR_COMPARTMENTS",
                "NoGrossAreasNorCompartments");
            }
        else if (!hasGrossAreaSpaces && cpUseGrossAreaGroup.getBooleanValue())
            {
            reportInadequateInfo(null, "NO_GROSS_AREAS", "NoGrossAreas");
            }
        else if (!hasGrossAreaCompartments && cpUseGrossAreaCompartment.getBooleanValue())
            {
            reportInadequateInfo(null, "NO_GROSS_AREA_COMPARTMENT", "NoCompartments");
            }
        // The transient maps are null after deserialization, so they are created on demand and
        // then emptied, so no areas or spaces carry over from an earlier run.
        if (externalWallAreas == null)
            externalWallAreas = new Hashtable();
        if (windowAreas == null)
            windowAreas = new Hashtable();
        windowAreas.clear();
        externalWallAreas.clear();
        if (storeySpaces == null)
            storeySpaces = new Hashtable();
        else
            storeySpaces.clear();
        }

    @Override
    public void postCheck()
        {
        // The height check runs here rather than per storey, because it compares all storeys with
        // each other.
        if (cpCheckStoreyHeights.getBooleanValue())
            checkStoreyHeights();

        // Sorting must happen before appendTotalRow, since the comparator reads the hidden
        // storey-number slot that appendTotalRow removes from every row; the total row itself is
        // added last, after sorting.
        if (reportData.size() > 0)
            {
            Collections.sort(reportData, new StoreyNumberComparator());
            appendTotalRow();
            }

        // The building-wide window ratio is the ratio of summed areas, not the average of storey
        // ratios. Example: storeys with wall and window areas of 100/20 and 300/30 give 50 / 400 =
        // 0.125, rounded to 0.13.
        if (cpCheckWindowArea.getBooleanValue())
            {
            double externalWallAreaSum = 0;
            double windowAreaSum = 0;
            double windowAreaBuildingRatio;

            Enumeration<SBuildingStorey> storeys = getTargetModel().getEntities(SBuildingStorey.class);
            while (storeys.hasMoreElements())
                {
                SBuildingStorey storey = storeys.nextElement();

                // Storeys absent from the maps are those for which check skipped the window
                // calculation; they add nothing to either sum.
                if (externalWallAreas.containsKey(storey))
                    {
                    Double wallArea = (Double)externalWallAreas.get(storey);
                    if (wallArea != null)
                        externalWallAreaSum += wallArea.doubleValue();
                    }

                if (windowAreas.containsKey(storey))
                    {
                    Double windowArea = (Double)windowAreas.get(storey);
                    if (windowArea != null)
                        windowAreaSum += windowArea.doubleValue();
                    }
                }
            // With no external wall area at all the building ratio is not computed and no issue is
            // raised.
            if (externalWallAreaSum > 0.0)
                {
                // A null storey makes reportTooLargeWindowArea attach the issue to the building,
                // or to the model when no building exists.
                windowAreaBuildingRatio = roundToTwoDecimals(windowAreaSum / externalWallAreaSum);
                if (windowAreaBuildingRatio > cpWindowAreaRatio.getDoubleValue())
                    {
                    reportTooLargeWindowArea(null, windowAreaBuildingRatio,
                        cpWindowAreaRatio.getDoubleValue());
                    }
                }
            }
        }

    /**
     * Builds one report row for the storey and runs the enabled checks in turn: missing components
     * and external walls, external wall to gross area ratio, window ratio, then the cross area
     * analysis, which may return early.
     */
    public void check(Entity component)
        {
        SBuildingStorey storey = (SBuildingStorey)component;
        double wallArea = 0.0;
        double groupArea;
        double grossArea;
        double netArea;
        double netMinusWallsArea;
        double grossMinusNetArea;
        double netAreaRatio;
        double emptyAreaRatio;
        double volume; // in cubic meters
        double windowArea;
        double windowAreaRatio;
        double externalWallArea;

        // The row gets one slot more than there are columns; the last slot holds the storey number
        // that StoreyNumberComparator sorts by. The row is added to reportData at once, so it
        // appears in the report even when the method returns early.
        int rowSize = REPORT_COLUMNS.values().length;
        Vector reportRow = new Vector(rowSize + 1);
        reportRow.setSize(rowSize + 1);
        reportData.add(reportRow);
        reportRow.set(rowSize, new Integer(storey.number.getIntValue()));

        // A storey that contains nothing at all is reported but still analysed further.
        if (storey.getRelated(SContains.class, true).size() == 0)
            reportStoreyWithoutComponents(storey);

        Set allSpaces = getStoreySpaces(storey);
        HashSet grossAreaSpaces = new HashSet(); // gross area spaces
        HashSet groupedSpaces = new HashSet(); // net area spaces
        // classifySpaces fills the three sets from the storey's spaces; an empty storey skips
        // classification and leaves them empty.
        HashSet ungroupedSpaces = new HashSet(); // intended to the storey, but not contents of any
                                                 // group

        if (allSpaces.isEmpty() == false)
            classifySpaces(allSpaces, grossAreaSpaces, groupedSpaces, ungroupedSpaces);

        // When an area check is on and the storey holds no gross area compartment,
        // compartmentationEnabled becomes false; calculationEnabled is then true only if gross
        // area spaces were found. Example: no compartments and no gross area spaces means neither
        // area check runs for this storey.
        boolean compartmentationEnabled = true; // if compartmentation is needed, try to do it
        boolean calculationEnabled;

        boolean compartmentSpacesFound = !grossAreaSpaces.isEmpty();

        if ((cpCheckExternalWallArea.getBooleanValue() || cpCheckWindowArea.getBooleanValue())
                && storey.getRelated(SContains.class, true, SGrossAreaCompartment.class).size() == 0)
            {
            if (hasGrossAreaCompartments && cpUseGrossAreaCompartment.getBooleanValue())
                {
                reportInadequateInfo(storey, "NO_GROSS_AREA_COMPARTMENT", "NoCompartments");
                }
            // without compartments the area checks rely on gross area spaces only
            compartmentationEnabled = false;
            }
        // calculationEnabled is true when compartments are usable or gross area spaces exist; the
        // wall and window blocks below need it.
        calculationEnabled = compartmentationEnabled || compartmentSpacesFound;

        // Only external walls are returned; the same set is later subtracted from the gross area
        // for the GROSS_AREA_MINUS_EXT_WALL_AREA column.
        Collection walls = getExternalWalls(storey);

        if (walls.isEmpty() &&
            (cpCheckExternalWallArea.getBooleanValue() || cpCheckWindowArea.getBooleanValue()))
            {
            reportMissingExternalWalls(storey);
            }

        // areas[0] is the summed gross area of the external walls and areas[1] their summed bottom
        // area, both taken from the wall attributes rather than from geometry.
        double[] areas = getExternalWallAreas(storey);
        if (cpCheckExternalWallArea.getBooleanValue() && calculationEnabled)
            {
            // check the wall areas
            externalWallArea = areas[0];

            HashSet availableSpaces = grossAreaSpaces;

            // getStoreyArea takes the union of compartments or of gross area spaces, and the area
            // is rounded in square metres before the ratio is formed. Example: 120 of external
            // wall over a gross area of 400 gives 0.30, which exceeds a limit of 0.25.
            Area compDrawingArea = getStoreyArea(availableSpaces, storey);
            double compGrossArea =
                AreaUnitType.SQUARE_METER.getRoundedInternalValue(LayoutPlugin.getArea(compDrawingArea));

            // A zero gross area gives an infinite or NaN quotient, which roundToTwoDecimals turns
            // into 0, so no issue is raised.
            double extWallGrossAreaRatio = roundToTwoDecimals(externalWallArea / compGrossArea);

            if (extWallGrossAreaRatio > cpExternalWallGrossAreaRatio.getDoubleValue())
                {
                reportTooLargeExternalWallArea(storey, extWallGrossAreaRatio,
                    cpExternalWallGrossAreaRatio.getDoubleValue());
                }

            // The GROSS_AREA cell set here may be replaced later by the cross area analysis, which
            // writes its own gross area.
            reportRow.set(REPORT_COLUMNS.EXT_WALL_AREA.ordinal(), new Double(externalWallArea));
            reportRow.set(REPORT_COLUMNS.EXT_WALL_BOTTOM_AREA.ordinal(), new Double(areas[1]));

            reportRow.set(REPORT_COLUMNS.GROSS_AREA.ordinal(), new Double(compGrossArea));
            reportRow.set(REPORT_COLUMNS.EXT_WALL_GROSS_AREA.ordinal(),
                new Double(extWallGrossAreaRatio));
            }

        // Example: 30 of window area on 120 of external wall gives 0.25. With no external wall
        // area the ratio is forced to 0, which never exceeds a non-negative limit.
        if (cpCheckWindowArea.getBooleanValue() && calculationEnabled)
            {
            externalWallArea = areas[0];
            windowArea = getWindowArea(storey);

            if (externalWallArea > 0.0)
                windowAreaRatio = roundToTwoDecimals(windowArea / externalWallArea);
            else
                windowAreaRatio = 0.0;

            if (windowAreaRatio > cpWindowAreaRatioStorey.getDoubleValue())
                {
                reportTooLargeWindowArea(storey, windowAreaRatio,
                    cpWindowAreaRatioStorey.getDoubleValue());
                }

            // Both areas are stored for postCheck even when this storey raised no issue, so the
            // building total covers every storey that reached this block.
            externalWallAreas.put(storey, new Double(externalWallArea));
            windowAreas.put(storey, new Double(windowArea));

            reportRow.set(REPORT_COLUMNS.EXT_WALL_AREA.ordinal(), new Double(externalWallArea));
            reportRow.set(REPORT_COLUMNS.EXT_WALL_BOTTOM_AREA.ordinal(), new Double(areas[1]));
            reportRow.set(REPORT_COLUMNS.WINDOW_AREA.ordinal(), new Double(windowArea));
            reportRow.set(REPORT_COLUMNS.WINDOW_AREA_RATIO.ordinal(), new Double(windowAreaRatio));
            }
        // Storey name and height are filled for every storey, whichever checks are enabled.
        fillReportRow(storey, grossAreaSpaces, reportRow);

        // The cross area analysis needs at least one space on the storey; without spaces the area
        // cells stay empty.
        if (cpCheckStoreyCrossArea.getBooleanValue() && allSpaces.size() > 0)
            {

            boolean compartmentsExist =
                storey.getRelated(SContains.class, true, SGrossAreaCompartment.class).size() > 0;

            // With neither gross area spaces nor compartments there is no boundary to measure
            // against, so the analysis stops here. The grouping issue is raised only when the
            // model has gross area groups elsewhere, since otherwise preCheck has already reported
            // their absence.
            if (grossAreaSpaces.size() == 0 && !compartmentsExist)
                {
                // No spaces or compartments present; check continued when spaces have been added,
                // or when they have been grouped in groups of the appropriate type.
                if (hasGrossAreaSpaces)
                    {
                    reportStoreyWithoutGroupingSpaces(storey);
                    }
                return;
                }
            else if (grossAreaSpaces.size() > 0 && ungroupedSpaces.size() > 0)
                {
                // Gross area spaces exist but some spaces belong to no group, so they cannot count
                // as net area; they are listed in one issue.
                reportNotGroupedSpaces(storey, ungroupedSpaces);
                }

            // Walls and columns together form the component area that is subtracted from the net
            // area.
            HashSet wallsAndColumns = getWallsAndColumns(storey);
            HashSet compartmentAreaSpaces = new HashSet();
            // The gross boundary comes from the storey's compartments when it has any, and
            // otherwise from its gross area spaces.
            if (compartmentsExist)
                {
                Iterator cpts =
                    storey.getRelated(SContains.class, true, SGrossAreaCompartment.class).iterator();
                while (cpts.hasNext())
                    {
                    compartmentAreaSpaces.add(cpts.next());
                    classifyCompartmentSpaces(storey, allSpaces, groupedSpaces, ungroupedSpaces);
                    }
                }
            else
                {
                compartmentAreaSpaces.addAll(grossAreaSpaces);
                }

            // When both sources exist, their areas are compared. Example: compartments of 100 and
            // gross spaces of 97 give 3 / 100 = 0.03, above 0.02, so an issue is raised. Two zero
            // areas give 0 / 0 = NaN, which fails the comparison, so nothing is raised.
            if (grossAreaSpaces.size() > 0 && compartmentsExist)
                {
                Area compArea =
                    LayoutPlugin.areaUnion(
                        storey.getRelated(SContains.class, true, SGrossAreaCompartment.class), 0);
                Area grossSpaceArea = LayoutPlugin.areaUnion(grossAreaSpaces, 0);

                double compAreaValue =
                    AreaUnitType.SQUARE_METER.getRoundedInternalValue(LayoutPlugin.getArea(compArea));
                double grossSpaceValue =
                    AreaUnitType.SQUARE_METER.getRoundedInternalValue(LayoutPlugin.getArea(grossSpaceArea));

                double diff =
                    Math.abs(compAreaValue - grossSpaceValue) / Math.max(compAreaValue, grossSpaceValue);

                if (diff > 0.02) // 2%
                    {
                    reportAreaDiffers(storey, compAreaValue, grossSpaceValue, diff, grossAreaSpaces,
                        storey.getRelated(SContains.class, true, SGrossAreaCompartment.class));
                    }
                }

            // The gross area is the union of the boundary entities. The component area is the
            // union of walls and columns clipped to that gross area.
            Area grossArea2 = LayoutPlugin.areaUnion(compartmentAreaSpaces, 0);
            Area compArea2 = getUnionWithin(grossArea2, wallsAndColumns);
            // The net area is the union of the grouped spaces, minus the wall and column area,
            // clipped to the gross boundary, so parts of spaces outside the boundary or under
            // walls are not counted.
            Area netArea2 = getUnionExcluding(grossArea2, compArea2, groupedSpaces); // Create union
                                                                                     // of
                                                                                     // grouped
            Area netMinusWalls2 = new Area(grossArea2);
            // Subtracts every external wall's footprint from the gross boundary; the result fills
            // the GROSS_AREA_MINUS_EXT_WALL_AREA column.
            for (Iterator wallItr = walls.iterator(); wallItr.hasNext();)
                netMinusWalls2.subtract(LayoutPlugin.getArea((SWall)wallItr.next()));

            // Falls back to the ungrouped spaces, so a storey whose spaces are not divided into
            // groups still gets a net area.
            if (groupedSpaces.size() == 0) // If a storey has no grouped net areas, use ungrouped net
                                           // areas.
                netArea2 = getUnionExcluding(grossArea2, compArea2, ungroupedSpaces);

            // All areas are rounded in square metres before the ratios are formed. Example: gross
            // 200, walls and columns 20, net 150 gives empty area 30, net ratio 0.75 and empty
            // ratio 0.15.
            grossArea =
                AreaUnitType.SQUARE_METER.getRoundedInternalValue(LayoutPlugin.getArea(grossArea2));
            wallArea =
                AreaUnitType.SQUARE_METER.getRoundedInternalValue(LayoutPlugin.getArea(compArea2));
            netArea =
                AreaUnitType.SQUARE_METER.getRoundedInternalValue(LayoutPlugin.getArea(netArea2));
            grossMinusNetArea = AreaUnitType.SQUARE_METER.getRoundedInternalValue(
                    grossArea - netArea - wallArea);
            groupArea =
                AreaUnitType.SQUARE_METER.getRoundedInternalValue(getTotalSpaceArea(groupedSpaces));
            netAreaRatio = roundToTwoDecimals(netArea / grossArea);
            emptyAreaRatio = roundToTwoDecimals(grossMinusNetArea / grossArea);
            // The volume multiplies the gross area by the storey height converted to metres, so it
            // is in cubic metres whatever the internal length unit is.
            volume = VolumeUnitType.CUBIC_METER.getRoundedInternalValue(
                    grossArea * LengthUnitType.METER.getExternalValue(storey.height.getDoubleValue()));
            netMinusWallsArea =
                AreaUnitType.SQUARE_METER.getRoundedInternalValue(LayoutPlugin.getArea(netMinusWalls2));

            // The net ratio is tested against a minimum and the empty ratio against a maximum. A
            // zero gross area makes both ratios 0 through roundToTwoDecimals, so only a positive
            // minimum net ratio can then report.
            if (netAreaRatio < cpNetAreaRatio.getDoubleValue())
                reportTooLowNetAreaRatio(storey, compartmentAreaSpaces, netAreaRatio, groupedSpaces);
            if (emptyAreaRatio > cpEmptyAreaRatio.getDoubleValue())
                {
                reportTooHighEmptyAreaRatio(storey, compartmentAreaSpaces, emptyAreaRatio,
                    groupedSpaces, wallsAndColumns);
                }

            // groupArea sums the spaces' stored area attributes while netArea is the geometric
            // union, so a surplus above 0.5 suggests overlaps; only then is the costlier pairwise
            // search run.
            if (((groupArea - netArea) > 0.5))
                {
                TreeSet intr = findOverlappingEntities(groupedSpaces, wallsAndColumns);
                if (intr.size() > 0)
                    {
                    reportSpaceIntersections(storey, intr);
                    }
                }

            // These cells overwrite the GROSS_AREA value written by the external wall block, so
            // the report shows the cross area result when both ran.
            reportRow.set(REPORT_COLUMNS.GROSS_AREA.ordinal(), new Double(grossArea));
            reportRow.set(REPORT_COLUMNS.NET_AREA.ordinal(), new Double(netArea));
            reportRow.set(REPORT_COLUMNS.NET_AREA_RATIO.ordinal(), new Double(netAreaRatio));
            reportRow.set(REPORT_COLUMNS.COMPONENT_AREA.ordinal(), new Double(wallArea));
            reportRow.set(REPORT_COLUMNS.EMPTY_AREA_RATIO.ordinal(), new Double(emptyAreaRatio));
            reportRow.set(REPORT_COLUMNS.VOLUME.ordinal(), new Double(volume));
            reportRow.set(REPORT_COLUMNS.GROSS_AREA_MINUS_EXT_WALL_AREA.ordinal(),
                new Double(netMinusWallsArea));
            }
        }

    /**
     * Raises one NORMAL issue per storey without external walls, keyed by the storey's string
     * form, in a shared category.
     */
    private void reportMissingExternalWalls(SBuildingStorey storey)
        {
        Object[] params = new Object[] { storey.getDisplayName() };

        Problem issue =
            createProblem(storey.toString() + "StoreyWithoutExternalWalls", IssueSeverity.NORMAL);
        issue.setName(getString("issNameStorey", params));
        issue.addEntity(storey);
        issue.setGeneratedComment(getString("issCommentDoesntHaveExternalWalls", params));
        ProblemCategory cat = getCategory("BuildingStoriesWithoutExternalWalls");
        cat.addIssue(issue);
        cat.setName(getString("catNameStoriesWithoutExternalWalls"));
        }

    /**
     * Writes the storey name and height cells and, when the consistency check is on, compares each
     * gross area space height with the storey height.
     */
    private void fillReportRow(SBuildingStorey storey, HashSet storeyGASpaces, Vector reportRow)
        {
        // Both heights are rounded through METER_OR_MILLIMETER before the exact != comparison
        // below, so differences lost in rounding do not raise an issue.
        double height =
            LengthUnitType.METER_OR_MILLIMETER.getRoundedInternalValue(storey.height.getDoubleValue());

        reportRow.set(REPORT_COLUMNS.STOREY.ordinal(), storey.getDisplayName());
        reportRow.set(REPORT_COLUMNS.HEIGHT.ordinal(), new Double(height));
        // gather info
        if (cpCheckStoreyHeights.getBooleanValue() &&
            cpStoreyHeightMustBeConsistent.getBooleanValue())
            {
            if (storeyGASpaces.size() > 0)
                {
                Iterator spaces = storeyGASpaces.iterator();

                while (spaces.hasNext())
                    {
                    SSpace space = (SSpace)spaces.next();
                    double sheight =
                        LengthUnitType.METER_OR_MILLIMETER.getRoundedInternalValue(space.height.getDoubleValue());
                    // Each differing space is reported separately, but all of them share the key
                    // built from the storey, so they map to one problem key per storey.
                    if (sheight != height)
                        reportStoreyHeightDiffers(storey, space);
                    }
                }
            }
        }

    /**
     * Returns the union of the storey's gross area compartments, or of the given gross area spaces
     * when compartments are not used or their union is empty.
     */
    private Area getStoreyArea(HashSet grossAreaSpaces, SBuildingStorey storey)
        {
        Area area = new Area();

        // Compartments are used when the compartment flag is on, or when the model has no gross
        // area spaces at all to fall back on.
        if (cpUseGrossAreaCompartment.getBooleanValue() || hasGrossAreaSpaces == false)
            {
            Iterator comp =
                storey.getRelated(SContains.class, true, SGrossAreaCompartment.class).iterator();

            while (comp.hasNext())
                area.add(LayoutPlugin.getArea((SGrossAreaCompartment)comp.next()));
            }

        // An empty union, whether from no compartments or from the branch being skipped, falls
        // back to the gross area spaces; with none of those either, an empty Area is returned.
        if (area.isEmpty())
            {
            for (Iterator<SSpace> it = grossAreaSpaces.iterator(); it.hasNext();)
                area.add(LayoutPlugin.getArea(it.next()));
            }

        return area;
        }

    /**
     * Sums the stored gross and bottom area attributes of the storey's external walls; with no
     * external walls both totals are 0.
     */
    private double[] getExternalWallAreas(SBuildingStorey storey)
        {

        double gross = 0.0;
        double wbottom = 0.0;

        Collection sortedSet = getExternalWalls(storey);

        Iterator<SWall> it = sortedSet.iterator();
        while (it.hasNext())
            {
            SWall wall = it.next();
            gross += wall.grossArea.getDoubleValue();
            wbottom += wall.bottomArea.getDoubleValue();
            }

        double[] ret = new double[2];
        ret[0] = gross;
        ret[1] = wbottom;
        return ret;
        }

    // Returns the spaces related to the storey.
    private Set getStoreySpaces(SBuildingStorey storey)
        {
        // FLOOR_TOLERANCE is compared directly with elevation differences. Results are cached in
        // storeySpaces for the run, so the elevation scan happens once per storey even when
        // several methods ask.
        final double FLOOR_TOLERANCE = 1000;
        Set spaces;

        if (storeySpaces.get(storey) != null)
            {
            spaces = (Set)(storeySpaces.get(storey));
            }
        else
            {
            // get the bottom and top elevation of the storey
            double bottomElevation = storey.bottomElevation.getDoubleValue();
            // Example: a storey with bottom 0 and height 3000 has top 3000. A space from -500 to
            // 1200 is added by the first test (bottom at most 0 and top at least 1000); one from
            // 1500 to 3200 by the second (bottom at most 2000 and top at least 3000); one from 200
            // to 2800 by neither.
            double topElevation = bottomElevation + storey.height.getDoubleValue();

            // get all related spaces
            spaces = storey.getRelated(SContains.class, true, SSpace.class);

            // also include other spaces reaching into this storey if cpIncludeHighSpaces is set
            if (cpIncludeHighSpaces.getBooleanValue())
                {
                Enumeration unRelatedSpaces =
                    getTargetModel().getEntities(SSpace.class, BuildingIndustryDomains.ARCHITECTURE);
                while (unRelatedSpaces.hasMoreElements())
                    {
                    SSpace space = (SSpace)(unRelatedSpaces.nextElement());
                    // Space groups are skipped, and spaces already in the set are not added twice.
                    if (!space.isSpaceGroup() && !spaces.contains(space))
                        {
                        /*
                         * Only non-group spaces are considered.
                         *
                         * case1: the space starts at or below the storey bottom and reaches at
                         * least the tolerance above it. case2: the space starts at least the
                         * tolerance below the storey top and reaches the top.
                         */
                        double spaceBottomElevation =
                            ConstraintUtils.getComponentGlobalElevation(space, true);
                        double spaceTopElevation =
                            ConstraintUtils.getComponentGlobalElevation(space, false);

                        if ((spaceBottomElevation <= bottomElevation) &&
                            (spaceTopElevation >= bottomElevation + FLOOR_TOLERANCE))
                            spaces.add(space);
                        // case1
                        else if ((spaceBottomElevation <= topElevation - FLOOR_TOLERANCE) &&
                                (spaceTopElevation >= topElevation))
                            spaces.add(space); // case2
                        }
                    }
                }
            // The set, with any added spaces, is stored for later calls in the same run; preCheck
            // clears the cache.
            storeySpaces.put(storey, spaces);
            }
        return spaces;
        }

    /**
     * Filters the storey's walls, dropping every wall whose isExternal flag is false through the
     * iterator, and returns the remaining set.
     */
    private Collection<SWall> getExternalWalls(SBuildingStorey storey)
        {
        SortedSet items = storey.getRelated(SContains.class, true, SWall.class);
        Iterator<SWall> it = items.iterator();
        while (it.hasNext())
            {
            SWall wall = it.next();
            if (!wall.isExternal.getBooleanValue())
                {
                it.remove();
                }
            }
        return items;
        }

    /**
     * Window area counts the windows filling openings in external walls. A curtain wall without
     * openings contributes its own area instead, while a curtain wall with openings contributes
     * only its windows.
     */
    private double getWindowArea(SBuildingStorey storey)
        {
        double ret = 0.0;
        Collection walls = getExternalWalls(storey);
        for (Iterator<SWall> iter = walls.iterator(); iter.hasNext();)
            {
            SWall curWall = iter.next();
            // Openings reach the wall through SVoids and windows reach the openings through
            // SFills, so a window is counted only when it sits in an opening of an external wall
            // of this storey.
            SortedSet connectedOpenings = curWall.getRelated(SVoids.class, false, SOpening.class);
            if (connectedOpenings.isEmpty() == false)
                {
                for (Iterator<SOpening> iter2 = connectedOpenings.iterator(); iter2.hasNext();)
                    {
                    SOpening opening = iter2.next();
                    SortedSet connectedWindows =
                        opening.getRelated(SFills.class, false, SWindow.class);
                    for (Iterator<SWindow> iter3 = connectedWindows.iterator(); iter3.hasNext();)
                        {
                        SWindow window = iter3.next();
                        ret += window.area.getDoubleValue();
                        }
                    }
                }
            else if (curWall instanceof SCurtainWall)
                {
                ret += ((SCurtainWall)curWall).area.getDoubleValue();
                }
            }

        return ret;
        }

    /**
     * Raises one NORMAL issue per storey that contains no components, in a shared category.
     */
    private void reportStoreyWithoutComponents(SBuildingStorey storey)
        {
        Object[] params = new Object[] { storey.getDisplayName() };

        Problem issue =
            createProblem(storey.toString() + "BuildingStoriesWithoutComponents",
                IssueSeverity.NORMAL);
        issue.setName(getString("issNameStorey", params));
        issue.addEntity(storey);
        issue.setGeneratedComment(getString("issCommentDoesntHaveComponents", params));
        ProblemCategory cat = getCategory("BuildingStoriesWithoutComponents");
        cat.addIssue(issue);
        cat.setName(getString("catNameStoriesWithoutComponents"));
        }

    /**
     * Raises a MAJOR inadequate-info issue under the INADEQUATE_INFO main category. The display
     * name and the attached entity fall back from the storey to the building, then to the
     * architecture model, then to the target model itself.
     */
    private void reportStoreyWithoutGroupingSpaces(SBuildingStorey storey)
        {
        Entity entity = getTargetModel().find(SBuilding.class);
        Object[] params = new Object[] { getTargetModel().getDisplayName() };

        if (storey != null)
            params[0] = storey.getDisplayName();
        else if (entity != null)
            params[0] = entity.getDisplayName();

        // The key is built from the display name chosen above, so two storeys sharing a display
        // name share one problem key.
        Problem issue =
            createProblem(params[0] + "BuildingStoriesWithoutGroupingSpaces",
                IssueSeverity.MAJOR);

        if (storey != null)
            {
            issue.addEntity(storey);
            issue.setName(getString("issNameStorey", params));
            }
        else if (entity != null)
            {
            issue.addEntity(entity);
            issue.setName(entity.getDisplayName());
            }
        else
            {
            Entity modelEntity =
                getTargetModel().find(SModel.class, BuildingIndustryDomains.ARCHITECTURE);
            if (modelEntity == null)
                modelEntity = getTargetModel();

            issue.addEntity(modelEntity);
            issue.setName(modelEntity.getDisplayName());
            }

        issue.setGeneratedComment(getString("issCommentDoesntHaveGroupingSpaces", params));

        String catName = "INADEQUATE_INFO";
        String subCatName = "BuildingStoriesWithoutGroupingSpaces";

        ProblemCategory mainCategory = getCategory(catName);
        ProblemCategory problemCat = getSubCategory(subCatName, mainCategory);
        problemCat.addIssue(issue);
        problemCat.setName(getString("catNameNoGroupingSpaces", params));

        mainCategory.setName(getString("catInadequateInfo"));
        }

    /**
     * Lists the storey and every ungrouped space in one issue; the spaces are marked INFORMATION.
     */
    private void reportNotGroupedSpaces(SBuildingStorey storey, Set ungroupedSpaces)
        {
        Object[] params = new Object[] { storey.getDisplayName() };
        Problem issue =
            createProblem(storey.toString() + "BuildingStoriesWithNotGroupedSpaces",
                IssueSeverity.NORMAL);

        issue.setName(getString("issNameStorey", params));
        issue.addEntity(storey);

        for (Iterator spaceIter = ungroupedSpaces.iterator(); spaceIter.hasNext();)
            {
            SSpace space = (SSpace)spaceIter.next();
            issue.addEntity(space);
            // INFORMATION marks a space as context for the issue; getComponentsWithProblems leaves
            // entities with that state out when no decision state is requested.
            issue.assignDecisionState(space, DecisionState.INFORMATION);
            }

        issue.setGeneratedComment(getString("issCommentUngroupedSpaces", params));

        ProblemCategory cat = getCategory("BuildingStoriesWithNotGroupedSpaces");
        cat.addIssue(issue);
        cat.setName(getString("catNameUngroupedSpaces"));
        }

    /**
     * Reports a net area ratio below the minimum, attaching the gross boundary entities and the
     * grouped non-group spaces.
     */
    private void reportTooLowNetAreaRatio(SBuildingStorey storey, Set compSpaces, double netRatio,
            Set grouppedNetAreaSpaces)
        {
        PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
        String actualStr = pf.format(netRatio);
        String requiredStr = pf.format(cpNetAreaRatio.getDoubleValue());
        String[] params = { storey.getDisplayName(), actualStr, requiredStr };

        Problem issue =
            createProblem(storey.toString() + "TooLowSpaceAreaRatio", IssueSeverity.NORMAL);

        // The severity follows the shortfall below the required ratio: under 0.02 it is MINOR,
        // over 0.1 it is MAJOR, otherwise NORMAL. Example: required 0.80 and actual 0.79 gives
        // 0.01, MINOR; actual 0.65 gives 0.15, MAJOR.
        double ratioMtx = cpNetAreaRatio.getDoubleValue() - netRatio;
        if (ratioMtx < 0.02)
            {
            // the ratio is less than 2 percentage points below the required minimum
            issue.setSeverity(IssueSeverity.MINOR);
            }
        if (ratioMtx > 0.1)
            {
            // the ratio is more than 10 percentage points below the required minimum
            issue.setSeverity(IssueSeverity.MAJOR);
            }

        issue.setName(getString("issNameNetAreaRatio", params));

        for (Iterator<SEntity> compIter = compSpaces.iterator(); compIter.hasNext();)
            issue.addEntity(compIter.next());

        // The key is negated so that a lower net ratio gives a larger sorter key.
        issue.setSorterKey(new Double(-netRatio));

        for (Iterator spaceIter = grouppedNetAreaSpaces.iterator(); spaceIter.hasNext();)
            {
            SSpace space = (SSpace)spaceIter.next();
            // Only non-group spaces are attached, so group spaces never appear in the issue.
            if (!space.isSpaceGroup())
                {
                // the net area space may contain recursion of group, group cannot be modelfiltered.
                issue.addEntity(space);
                issue.assignDecisionState(space, DecisionState.INFORMATION);
                }

            }

        issue.setGeneratedComment(getString("issCommentTooLowSpaceAreaRatio", params));
        ProblemCategory cat = getCategory("TooLowSpaceAreaRatio");
        cat.addIssue(issue);
        cat.setName(getString("catNameTooLowSpaceAreaRatio"));
        }

    /**
     * Reports an empty area ratio above the maximum, with the same severity bands as the net ratio
     * but measured as the excess over the limit. Example: limit 0.10 and actual 0.25 gives 0.15,
     * MAJOR.
     */
    private void reportTooHighEmptyAreaRatio(SBuildingStorey storey, Set compSpaces,
            double emptyRatio, Set grouppedNetAreaSpaces, Set wallsAndColumns)
        {
        PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
        String actualStr = pf.format(emptyRatio);
        String requiredStr = pf.format(cpEmptyAreaRatio.getDoubleValue());
        String[] params = { storey.getDisplayName(), actualStr, requiredStr };

        Problem issue =
            createProblem(storey.toString() + "TooHighEmptyAreaRatio", IssueSeverity.NORMAL);

        double ratioMtx = emptyRatio - cpEmptyAreaRatio.getDoubleValue();

        if (ratioMtx < 0.02)
            issue.setSeverity(IssueSeverity.MINOR);
        if (ratioMtx > 0.1)
            issue.setSeverity(IssueSeverity.MAJOR);

        issue.setName(getString("issNameEmptyAreaRatio", params));
        issue.setSorterKey(new Double(emptyRatio));

        for (Iterator<SEntity> compIter = compSpaces.iterator(); compIter.hasNext();)
            issue.addEntity(compIter.next());

        for (Iterator spaceIter = grouppedNetAreaSpaces.iterator(); spaceIter.hasNext();)
            {
            SSpace space = (SSpace)spaceIter.next();
            if (!space.isSpaceGroup())
                {
                // the net area space may contain recursion of group, group cannot be modelfiltered.
                issue.addEntity(space);
                issue.assignDecisionState(space, DecisionState.INFORMATION);
                }
            }

        // Walls and columns get an INFORMATION decision state but are not added to the issue with
        // addEntity here.
        for (Iterator iter = wallsAndColumns.iterator(); iter.hasNext();)
            {
            SEntity curEntity = (SEntity)iter.next();
            issue.assignDecisionState(curEntity, DecisionState.INFORMATION);
            }

        issue.setGeneratedComment(getString("issCommentTooHighEmptyAreaRatio", params));
        ProblemCategory cat = getCategory("TooHighEmptyAreaRatio");
        cat.addIssue(issue);
        cat.setName(getString("catNameTooHighEmptyAreaRatio"));
        }

    /**
     * Walks the overlapping entities in the TreeSet's order. Each space is compared only with
     * entities not yet visited as spaces, so a space pair is measured once, from its earlier
     * member. Non-space entities never start a comparison but can be partners.
     */
    private void reportSpaceIntersections(SBuildingStorey storey, TreeSet intr)
        {
        Iterator mainItr = intr.iterator();
        TreeSet invAreas = new TreeSet();

        while (mainItr.hasNext())
            {
            SEntity entity = (SEntity)mainItr.next();
            if (!(entity instanceof SSpace))
                continue;

            // The space is marked as handled before the inner loop, which also keeps it from being
            // compared with itself.
            invAreas.add(entity);

            // check the overlap of the space with the entities not handled yet
            Iterator itr2 = intr.iterator();
            double invAreaSum = 0;
            HashSet actualIntr = new HashSet();

            while (itr2.hasNext())
                {
                SEntity entity2 = (SEntity)itr2.next();
                // invAreaSum adds every overlap, even small ones, while only partners overlapping
                // by more than 0.05 are listed; a space with no such partner raises no issue.
                if (invAreas.contains(entity2))
                    continue;

                double intersection = getOverlapArea(entity, entity2);
                invAreaSum += intersection;

                if (intersection > 0.05) // min. item to act
                    actualIntr.add(entity2);
                }

            if (actualIntr.size() > 0)
                reportSpaceIntersection(storey, (SSpace)entity, actualIntr, invAreaSum);
            }
        }

    /**
     * Returns the area of the intersection of the two entities' footprints; it is 0 when they do
     * not overlap.
     */
    private double getOverlapArea(SEntity entity, SEntity entity2)
        {
        Area areaA = LayoutPlugin.getAreaCopy(entity);
        areaA.intersect(LayoutPlugin.getArea(entity2));
        return LayoutPlugin.getArea(areaA);
        }

    /**
     * Raises one issue per space on a storey, holding the space and all entities it overlaps, with
     * the total overlap as sorter key.
     */
    private void reportSpaceIntersection(SBuildingStorey storey, SSpace space, Set intersections,
            double overlapArea)
        {
        String actualStr = UnitSettingPlugin.getInstance().getAreaFormat().format(overlapArea);
        Object[] params = { space.getDisplayName(), storey.getDisplayName(), actualStr };

        Problem issue;
        issue =
            createProblem(storey.toString() + "IntersectingSpaces" + space.toString(),
                IssueSeverity.MINOR);

        // The severity grows with the overlap: MINOR up to 1.0, NORMAL above 1.0 and MAJOR above
        // 10.0. Example: an overlap of 4.2 gives NORMAL.
        if (overlapArea > 1.0)
            {
            issue.setSeverity(IssueSeverity.NORMAL);
            }
        if (overlapArea > 10.0)
            {
            issue.setSeverity(IssueSeverity.MAJOR);
            }

        issue.setName(getString("issNameIntersects", params));
        issue.addEntity(space);

        for (Iterator<SEntity> inIter = intersections.iterator(); inIter.hasNext();)
            issue.addEntity(inIter.next());

        issue.setSorterKey(new Double(overlapArea));
        issue.setGeneratedComment(getString("issSpaceIntersects", params));

        String catName = "INTERSECTIONS"; // NOTE: Cannot be InadequateInfo
        String subCatName = "INTERSECTIONS_" + storey.toString();

        ProblemCategory mainCategory = getCategory(catName);
        // Each storey gets its own subcategory keyed by its string form, attached under the
        // INTERSECTIONS main category.
        ProblemCategory problemCat = getCategory(subCatName);
        problemCat.addIssue(issue);
        mainCategory.addSubCategory(problemCat);
        problemCat.setName(getString("spaceIntersectssbCatName", params));
        mainCategory.setName(getString("spaceIntersectsMainCatName"));
        }

    /**
     * Raises a MINOR issue for a gross area space whose height differs from its storey's height;
     * the space is marked INFORMATION.
     */
    private void reportStoreyHeightDiffers(SBuildingStorey storey, SEntity space)
        {
        String[] params = { storey.getDisplayName() };

        Problem issue =
            createProblem(storey.toString() + "StoreyHeightDiffers", IssueSeverity.MINOR);
        issue.setName(getString("issNameStorey", params));
        issue.addEntity(storey);
        issue.addEntity(space);
        issue.assignDecisionState(space, DecisionState.INFORMATION);

        issue.setGeneratedComment(getString("issCommentHeightDiffers", params));
        ProblemCategory cat = getCategory("StoreyHeightDiffers");
        cat.addIssue(issue);
        cat.setName(getString("catNameGrossAreaHeightDiffers"));
        }

    /**
     * Reports a storey whose compartment area differs from the area of its gross area spaces.
     */
    private void reportAreaDiffers(SBuildingStorey storey, double compArea, double gaSpArea,
            double diff, Set gaSpaces, Set areaCompartments)
        {

        // The message parameters are, in order, the storey name, the gross area space area, the
        // compartment area and the relative difference as a percentage.
        AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
        PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
        String[] params = { storey.getDisplayName(), af.format(gaSpArea), af.format(compArea),
                pf.format(diff) };

        Problem issue;

        issue = createProblem(storey.toString() + "AreaDiffers", IssueSeverity.MAJOR);
        issue.setName(getString("issNameStorey", params));
        issue.addEntity(storey);

        Iterator gaItr = gaSpaces.iterator();
        while (gaItr.hasNext())
            {
            SEntity entity = (SEntity)gaItr.next();
            issue.addEntity(entity);
            issue.assignDecisionState(entity, DecisionState.INFORMATION);
            }

        gaItr = areaCompartments.iterator();
        while (gaItr.hasNext())
            {
            SEntity entity = (SEntity)gaItr.next();
            issue.addEntity(entity);
            issue.assignDecisionState(entity, DecisionState.INFORMATION);
            }

        issue.setGeneratedComment(getString("issAreasDifferDesc", params));

        ProblemCategory cat = getCategory("AreaDiffers");
        cat.addIssue(issue);
        cat.setName(getString("catNameAreasDiffer"));
        }

    /**
     * Raises a MAJOR issue under INADEQUATE_INFO. With a null storey the issue is building-wide,
     * keyed with _AT_ALL and attached to the building or, without a building, to the model;
     * otherwise it is keyed and attached per storey.
     */
    private void reportInadequateInfo(SBuildingStorey storey, String aCategoryName,
            String aShortDescription)
        {
        // Example: NO_GROSS_AREAS with a null storey gives the key NO_GROSS_AREAS_AT_ALL, which
        // getComponentsWithProblems matches by its NO_GROSS_AREA prefix.
        String key = aCategoryName + "_AT_ALL";
        if (storey != null)
            key = aCategoryName + storey.toString();

        Problem issue;
        issue = createProblem(key, IssueSeverity.MAJOR);

        if (storey == null)
            {
            SBuilding b = getTargetModel().find(SBuilding.class);
            Object[] params = new Object[] { getTargetModel().getDisplayName() };
            if (b != null)
                {
                params[0] = b.getDisplayName();
                }
            issue.setName(getString("issBuildingName", params));

            if (b != null)
                {
                issue.addEntity(b);
                }
            else
                {
                issue.addEntity(getTargetModel());
                }

            // The resource key is assembled from aShortDescription, for example iss + NoGrossAreas
            // + Desc; the category name uses cat plus the same text.
            issue.setGeneratedComment(getString("iss" + aShortDescription + "Desc", params));
            }
        else
            {
            Object[] params = new Object[] { storey.getDisplayName() };
            issue.setName(getString("issNameStorey", params));
            issue.addEntity(storey);

            issue.setGeneratedComment(getString("iss" + aShortDescription + "Desc", params));
            }
        String catName = "INADEQUATE_INFO";
        String subCatName = aCategoryName;

        ProblemCategory mainCategory = getCategory(catName);
        ProblemCategory problemCat = getSubCategory(subCatName, mainCategory);
        problemCat.addIssue(issue);
        problemCat.setName(getString("cat" + aShortDescription));

        mainCategory.setName(getString("catInadequateInfo"));
        }


    /**
     * Reports a window ratio above its limit, building-wide when storey is null (from postCheck)
     * and per storey otherwise (from check). All such issues share the WINDOW_AREA category.
     */
    private void reportTooLargeWindowArea(SBuildingStorey storey, double windowAreaRatio,
            double cpValue)
        {
        PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
        String key = "TOO_BIG_WINDOW_AREA";
        if (storey != null)
            key = "TOO_BIG_WINDOW_AREAT" + storey.toString();

        Problem issue;
        issue = createProblem(key, IssueSeverity.NORMAL);

        if (storey == null)
            {
            SBuilding b = getTargetModel().find(SBuilding.class);
            Object[] params =
                new Object[] { getTargetModel().getDisplayName(), pf.format(windowAreaRatio),
                        pf.format(cpValue) };
            if (b != null)
                {
                params[0] = b.getDisplayName();
                }
            issue.setName(getString("issTooHeightWindowAreaRationName", params));
            if (b != null)
                issue.addEntity(b);
            else
                issue.addEntity(getTargetModel());

            issue.setGeneratedComment(getString("issTooHeightWindowAreaRationInBuildingDesc", params));
            }
        else
            {
            Object[] params =
                new Object[] { storey.getDisplayName(), pf.format(windowAreaRatio),
                        pf.format(cpValue) };
            issue.setName(getString("issTooHeightWindowAreaRationName", params));
            issue.addEntity(storey);
            // Only storey issues get a sorter key, namely the ratio itself.
            issue.setSorterKey(new Double(windowAreaRatio));
            issue.setGeneratedComment(getString("issTooHeightWindowAreaRationInStoreyDesc", params));
            }

        ProblemCategory problemCat = getCategory("WINDOW_AREA");
        problemCat.addIssue(issue);
        problemCat.setName(getString("catTooHeightWindowArea"));
        }

    /**
     * Reports an external wall ratio above its limit; storey must not be null, because its string
     * form is part of the key. The storey's gross area compartments are attached as INFORMATION.
     */
    private void reportTooLargeExternalWallArea(SBuildingStorey storey, double extWallGrossAreaRatio,
            double cpValue)
        {
        PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
        String key = "TOO_BIG_EXT_WALL_AREA" + storey.toString();

        Problem issue =
            createProblem(key, IssueSeverity.NORMAL);

        Object[] params =
            new Object[] { storey.getDisplayName(), pf.format(extWallGrossAreaRatio),
                    pf.format(cpValue) };
        issue.setName(getString("issTooHeightExternalWallAreaRationName", params));

        issue.addEntity(storey);

        Iterator<SGrossAreaCompartment> comps =
            storey.getRelated(SContains.class, true, SGrossAreaCompartment.class).iterator();
        while (comps.hasNext())
            {
            SGrossAreaCompartment comp = comps.next();
            issue.addEntity(comp);
            issue.assignDecisionState(comp, DecisionState.INFORMATION);
            }

        issue.setSorterKey(new Double(extWallGrossAreaRatio));

        issue.setGeneratedComment(getString("issTooHeightExternalWallAreaRationDesc", params));

        ProblemCategory problemCat = getCategory("TOO_BIG_EXT_WALL_AREA");
        problemCat.addIssue(issue);
        problemCat.setName(getString("catTooHeightExternalWallArea"));
        }

    /**
     * Rounds a double to two decimals (half up). Infinite and NaN values give 0.
     */
    private double roundToTwoDecimals(double area)
        {
        double ret;

        if (!Double.isInfinite(area) && !Double.isNaN(area))
            {
            // new BigDecimal(double) takes the exact binary value, so 0.125 rounds to 0.13, while
            // 2.675, stored slightly below that value, rounds to 2.67.
            final BigDecimal bigDec1 = new BigDecimal(area);
            final BigDecimal bigDec2 = bigDec1.setScale(2, BigDecimal.ROUND_HALF_UP);

            ret = bigDec2.doubleValue();
            }
        else
            {
            ret = 0;
            }

        return ret;
        }

    /**
     * Builds the total row from the sorted storey rows and removes each row's hidden storey-number
     * slot along the way, so every row, including the total, ends with exactly the column count.
     */
    private void appendTotalRow()
        {
        boolean grossAreaFound = false;
        boolean extWallAreaFound = false;
        double height = 0;
        double grossArea = 0;
        double netArea = 0;
        double storeyWallArea = 0;
        double totalVolume = 0;
        double externalWallArea = 0;
        double windowArea = 0;
        double windowAreaRatio;
        Double dCurrentValue;

        int rowSize = REPORT_COLUMNS.values().length;
        Vector rowVector;
        Iterator iter = reportData.iterator();
        while (iter.hasNext())
            {
            rowVector = (Vector)iter.next();
            dCurrentValue = (Double)rowVector.get(REPORT_COLUMNS.HEIGHT.ordinal());

            // Heights are summed over all rows; an empty cell counts as 0.
            height += dCurrentValue != null ? dCurrentValue.doubleValue() : 0.0;

            // Net, wall and volume values are summed only for rows that have a gross area, so the
            // total ratios compare matching storeys.
            dCurrentValue = (Double)rowVector.get(REPORT_COLUMNS.GROSS_AREA.ordinal());
            if (dCurrentValue != null)
                {
                grossAreaFound = true;

                grossArea += dCurrentValue.doubleValue();

                if (rowVector.get(REPORT_COLUMNS.NET_AREA.ordinal()) != null)
                    {
                    netArea +=
                        ((Double)rowVector.get(REPORT_COLUMNS.NET_AREA.ordinal())).doubleValue();
                    }
                if (rowVector.get(REPORT_COLUMNS.COMPONENT_AREA.ordinal()) != null)
                    {
                    storeyWallArea +=
                        ((Double)rowVector.get(REPORT_COLUMNS.COMPONENT_AREA.ordinal())).doubleValue();
                    }
                if (rowVector.get(REPORT_COLUMNS.VOLUME.ordinal()) != null)
                    {
                    totalVolume += ((Double)rowVector.get(REPORT_COLUMNS.VOLUME.ordinal())).doubleValue();
                    }
                }
            // Window areas are summed only from rows that have an external wall area, matching the
            // denominator of the total window ratio.
            dCurrentValue = (Double)rowVector.get(REPORT_COLUMNS.EXT_WALL_AREA.ordinal());
            if (dCurrentValue != null)
                {
                extWallAreaFound = true;
                externalWallArea += dCurrentValue.doubleValue();

                dCurrentValue = (Double)rowVector.get(REPORT_COLUMNS.WINDOW_AREA.ordinal());

                if (dCurrentValue != null)
                    {
                    windowArea += dCurrentValue.doubleValue();
                    }
                }
            // Removes the hidden storey-number slot; this must follow the sort in postCheck, which
            // needs it.
            rowVector.remove(rowSize);
            }

        // The total row has no hidden slot, so it is never passed to StoreyNumberComparator.
        Vector totalRow = new Vector(rowSize);
        totalRow.setSize(rowSize);

        totalRow.set(REPORT_COLUMNS.STOREY.ordinal(), getString("rowTotal"));
        totalRow.set(REPORT_COLUMNS.HEIGHT.ordinal(), new Double(height));

        if (grossAreaFound)
            {
            double netAreaRatio;
            double storeyEmptyArea;
            double storeyEmptyAreaRatio;

            totalRow.set(REPORT_COLUMNS.GROSS_AREA.ordinal(), new Double(grossArea));

            // Total ratios come from summed areas. Example: storeys with gross 400 and net 300,
            // and gross 200 and net 100, give 400 / 600 = 0.666..., rounded to 0.67.
            if (grossArea > 0.0)
                {
                netAreaRatio = roundToTwoDecimals(netArea / grossArea);
                storeyEmptyArea = grossArea - netArea - storeyWallArea;
                storeyEmptyAreaRatio = roundToTwoDecimals(storeyEmptyArea / grossArea);

                // The net and empty cells are filled only when the cross area check is on;
                // otherwise the total shows only the summed gross area.
                if (cpCheckStoreyCrossArea.getBooleanValue())
                    {
                    totalRow.set(REPORT_COLUMNS.NET_AREA.ordinal(), new Double(netArea));
                    totalRow.set(REPORT_COLUMNS.NET_AREA_RATIO.ordinal(),
                        new Double(netAreaRatio));
                    totalRow.set(REPORT_COLUMNS.COMPONENT_AREA.ordinal(),
                        new Double(storeyWallArea));
                    totalRow.set(REPORT_COLUMNS.EMPTY_AREA_RATIO.ordinal(),
                        new Double(storeyEmptyAreaRatio));
                    totalRow.set(REPORT_COLUMNS.VOLUME.ordinal(), new Double(totalVolume));
                    }
                }
            }
        // With a zero external wall sum, only the wall area cell is written and the window cells
        // stay empty.
        if (extWallAreaFound)
            {
            totalRow.set(REPORT_COLUMNS.EXT_WALL_AREA.ordinal(), new Double(externalWallArea));
            if (externalWallArea > 0.0)
                {
                windowAreaRatio = roundToTwoDecimals(windowArea / externalWallArea);
                if (cpCheckWindowArea.getBooleanValue())
                    {
                    totalRow.set(REPORT_COLUMNS.WINDOW_AREA.ordinal(), new Double(windowArea));
                    if (cpCheckWindowArea.getBooleanValue())
                        {
                        totalRow.set(REPORT_COLUMNS.WINDOW_AREA_RATIO.ordinal(),
                            new Double(windowAreaRatio));
                        }
                    }
                }
            }
        // The external wall to gross ratio in the total row needs both sums and the external wall
        // check to be on.
        if (extWallAreaFound && grossAreaFound)
            {
            double extWallGrossAreaRatio;
            totalRow.set(REPORT_COLUMNS.EXT_WALL_AREA.ordinal(), new Double(externalWallArea));
            if (cpCheckExternalWallArea.getBooleanValue() && externalWallArea > 0.0)
                {
                extWallGrossAreaRatio = roundToTwoDecimals(externalWallArea / grossArea);
                totalRow.set(REPORT_COLUMNS.EXT_WALL_GROSS_AREA.ordinal(),
                    new Double(extWallGrossAreaRatio));
                }
            }

        reportData.add(totalRow);
        }

    /**
     * Tests every remaining storey against the height limits and, when consistency is required,
     * groups the storeys by formatted height and reports each group when there is more than one.
     */
    private void checkStoreyHeights()
        {
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
        String num;
        SModel model = (SModel)getTargetModel();
        HashMap resultList = new HashMap();
        ArrayList storeys = Collections.list(model.getEntities(SBuildingStorey.class));
        // The list is sorted before trimming, so the two ignore flags remove its first and last
        // entries in STOREY_COMPARATOR order.
        Collections.sort(storeys, SBuildingStorey.STOREY_COMPARATOR);

        if (cpIgnoreLowestStorey.getBooleanValue() && !storeys.isEmpty())
            storeys.remove(0);
        if (cpIgnoreHighestStorey.getBooleanValue() && !storeys.isEmpty())
            storeys.remove(storeys.size() - 1);

        double maxHeight = cpMaximumFloorHeight.getDoubleValue();
        double minHeight = cpMinimumFloorHeight.getDoubleValue();

        double iMaxHeight;
        double iMinHeight;
        // Limits and storey heights go through the same unit type's rounding, so they are compared
        // on equal terms.
        LengthUnitType lut = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();

        iMaxHeight = lut.getRoundedInternalValue(maxHeight);
        iMinHeight = lut.getRoundedInternalValue(minHeight);

        double curHeight;
        double curIHeight;
        for (Iterator<SBuildingStorey> iter = storeys.iterator(); iter.hasNext();)
            {
            SBuildingStorey storey = iter.next();
            curHeight = storey.height.getDoubleValue();
            // Storeys are grouped by the formatted height string, so heights that differ only
            // beyond the format's precision fall into one group.
            num = lf.format(curHeight);

            HashSet numList = (HashSet)resultList.get(num);
            if (numList == null)
                {
                numList = new HashSet();
                resultList.put(num, numList);
                }
            // collect info from all storeys.
            numList.add(storey);

            // Each storey is compared with both limits separately, so a minimum above the maximum
            // can report the same storey as both too low and too high.
            curIHeight = lut.getRoundedInternalValue(curHeight);

            if (curIHeight < iMinHeight)
                reportStoreyHeight(storey, "tooLowStorey", curIHeight, iMinHeight);
            if (curIHeight > iMaxHeight)
                reportStoreyHeight(storey, "tooHighStorey", curIHeight, iMaxHeight);
            }

        // Example: heights formatting as 3.0 and 3.5 give two keys, so two NORMAL issues are
        // raised, one per height, each listing its storeys.
        if (cpStoreyHeightMustBeConsistent.getBooleanValue())
            {
            Set keys = resultList.keySet();
            if (keys.size() > 1)
                {
                // Report briefly on differing heights.
                String catname = "HeightsOfBuildingStoriesDiffer";
                Problem issue;

                ProblemCategory category = getCategory(catname);

                Iterator heightItr = keys.iterator();
                while (heightItr.hasNext())
                    {
                    String heightStr = (String)heightItr.next();
                    Set groupKeys = (Set)resultList.get(heightStr);

                    issue = createProblem(catname + heightStr, IssueSeverity.NORMAL);
                    issue.setName(getString("issNameHeight", new Object[] { heightStr }));
                    issue.addInvolvedEntities(groupKeys);
                    issue.setGeneratedComment(getString("issCommentStoriesWithHeight",
                        new Object[] { heightStr }));
                    category.addIssue(issue);
                    }
                category.setName(getString("catNameHeightOfStoriesDiffer"));
                }
            }
        }

    private void reportStoreyHeight(SBuildingStorey storey, String type, double height,
            double limit)
        {
        // The key combines the check type with the storey id; the type string also serves as the
        // prefix of the name and description resource keys and as the category key.
        Problem issue = createProblem(type + storey.getId(), IssueSeverity.NORMAL);
        issue.addEntity(storey);

        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();

        Object[] params = new Object[] { storey.getDisplayName(), lf.format(height), //$NON-NLS-1$
                lf.format(limit) };

        issue.setName(getString(type + ".ProblemName", params)); //$NON-NLS-1$
        issue.setGeneratedComment(getString(type + ".ProblemDescription", params)); //$NON-NLS-1$
        ProblemCategory category = getCategory(type);
        category.setName(getString(type));
        category.addIssue(issue);
        }

    /**
     * Returns the report as a single table parameter, or null when the rule has not been checked,
     * has no model, or has no rows.
     */
    public ConstraintParameter[] getReportParameters()
        {
        if (!isChecked() || getTargetModel() == null || reportData.size() == 0)
            return null;

        String[] columnNames = new String[REPORT_COLUMNS.values().length];
        for (int i = 0; i < REPORT_COLUMNS.values().length; i++)
            {
            columnNames[i] = REPORT_COLUMNS.values()[i].resourceName;
            }

        TableParameter table = new TableParameter(this, "rpReport", columnNames); //$NON-NLS-1$

        DefaultTableParameterModel model = table.getTableModel();
        // The table model is given reportData itself as its data vector.
        model.setDataVector(reportData);

        for (int i = 0; i < REPORT_COLUMNS.values().length; i++)
            {
            REPORT_COLUMNS column = REPORT_COLUMNS.values()[i];
            model.setColumnClass(column.ordinal(), column.columnClass);
            }

        // Renderers are registered by column class, so each column declared in REPORT_COLUMNS is
        // formatted with the unit format of its kind: length, area, volume or percent.
        JTable jTable =
            ((TableParameterSettingPanel)table.getSettingParameterPanel()).getTable();

        jTable.setDefaultRenderer(LengthFormat.class, new MyFormattedTableCellRenderer(
                UnitSettingPlugin.getInstance().getLengthFormat()));
        jTable.setDefaultRenderer(AreaFormat.class, new MyFormattedTableCellRenderer(
                UnitSettingPlugin.getInstance().getAreaFormat()));
        jTable.setDefaultRenderer(VolumeFormat.class, new MyFormattedTableCellRenderer(
                UnitSettingPlugin.getInstance().getVolumeFormat()));
        jTable.setDefaultRenderer(PercentFormat.class, new MyFormattedTableCellRenderer(
                UnitSettingPlugin.getInstance().getPercentFormat()));

        return new ConstraintParameter[] { table };
        }

    // DividedSpace == space that has a group
    // Classifies the spaces satisfying the filter to gross area spaces,
    // divided spaces and undivided spaces.
    private void classifySpaces(Set spaceSet, HashSet grossAreaSet, HashSet dividedSet,
            HashSet undividedSet)
        {

        // Sorts the non-group spaces into grouped and ungrouped sets by whether they have a super
        // group through Groups, and gross area spaces into their own set by their group type.
        boolean passedSpaceGroups = false;

        for (Iterator iterator = spaceSet.iterator(); iterator.hasNext();)
            {
            SSpace curSpace = (SSpace)iterator.next();
            // Spaces of gross area type go to the gross area set whether or not they are groups,
            // while the other two sets take only non-group spaces.
            if (curSpace.spaceGroupType.getValue() == SpaceGroupTypes.GROSS_AREA)
                {
                grossAreaSet.add(curSpace);
                passedSpaceGroups = true;
                }
            else
                {
                Set superGroups = curSpace.getRelated(Groups.class, false, SSpace.class);
                if (superGroups.isEmpty() == false && curSpace.isSpaceGroup() == false)
                    {
                    dividedSet.add(curSpace);
                    }
                else if (superGroups.isEmpty() && !curSpace.isSpaceGroup())
                    {
                    undividedSet.add(curSpace);
                    }
                }
            }

        // if there are gross area spaces then they are used:
        if (passedSpaceGroups)
            return;

        // If there are spaces grouped, yet using the grossAreaSpaces would produce free space, they
        // are still used.
        if (grossAreaSet.size() == 0 ||
            (grossAreaSet.size() == 1 && dividedSet.size() > 2 && undividedSet.size() == 1))
            return;

        // If the gross area spaces cover less than 70% of the spaces in grossArea set. The
        // calculation is done with all spaces.
        double compSpacesArea = getTotalSpaceArea(dividedSet) + getTotalSpaceArea(undividedSet);
        for (Iterator ite = grossAreaSet.iterator(); ite.hasNext();)
            {
            SSpace bigSp = (SSpace)ite.next();
            if ((bigSp.area.getDoubleValue() / compSpacesArea) < 0.7)
                {
                ite.remove();
                Iterator subItr = bigSp.getRelated(Groups.class, true, SSpace.class, 20).iterator();
                // Recursively take care of spaces related to big space S.
                while (subItr.hasNext())
                    {
                    SSpace curSpace = (SSpace)subItr.next();

                    if (curSpace.isSpaceGroup() == false)
                        {
                        dividedSet.remove(curSpace);
                        undividedSet.add(curSpace);
                        }
                    }
                }
            }
        }

    // For a storey and its spaces, this method finds out the spaces intersecting or contained in
    // the storey's compartments and outside.
    private void classifyCompartmentSpaces(SBuildingStorey storey, Set storeySpaces,
            HashSet insideSet, HashSet outsideSet)
        {
        // Both sets are emptied first, so the result reflects only this call: non-group spaces
        // intersecting one of the storey's gross area compartments go to insideSet, all others to
        // outsideSet.
        insideSet.clear();
        outsideSet.clear();
        CompartmentationPlugin plugin = CompartmentationPlugin.getInstance();
        Iterator itr = storeySpaces.iterator();
        Set comparts = storey.getRelated(SContains.class, true, SGrossAreaCompartment.class);
        while (itr.hasNext())
            {
            SSpace space = (SSpace)itr.next();
            if (space.isSpaceGroup())
                continue;
            // A space the plugin finds intersecting no gross area compartment goes straight to
            // outsideSet without the loop over the storey's compartments.
            Collection sComps =
                plugin.getIntersectionCompartments(space, SGrossAreaCompartment.class, 1.0);
            if (sComps.size() == 0)
                {
                outsideSet.add(space);
                continue;
                }
            // A space intersecting only compartments of other storeys is also placed outside.
            boolean inside = false;
            Iterator compItr = comparts.iterator();
            while (compItr.hasNext())
                {
                SGrossAreaCompartment comp = (SGrossAreaCompartment)compItr.next();
                if (sComps.contains(comp))
                    {
                    insideSet.add(space);
                    inside = true;
                    break;
                    }
                }
            if (!inside)
                outsideSet.add(space);
            }
        }

    /**
     * Collects every wall, external or not, and every column that the storey contains.
     */
    private HashSet getWallsAndColumns(SBuildingStorey storey)
        {
        HashSet strWalls = new HashSet();
        strWalls.addAll(storey.getRelated(SContains.class, true, SWall.class));
        strWalls.addAll(storey.getRelated(SContains.class, true, SColumn.class));
        return strWalls;
        }

    /**
     * Sums the stored area attributes rather than geometry, so overlapping spaces are counted more
     * than once.
     */
    private double getTotalSpaceArea(Set aSet)
        {
        double areaSum = 0;
        for (Iterator iterator = aSet.iterator(); iterator.hasNext();)
            {
            SSpace spc = (SSpace)iterator.next();
            areaSum += spc.area.getDoubleValue();
            }
        return areaSum;
        }

    /**
     * Returns every pair member where a space overlaps another entity of either set; walls and
     * columns are compared only against spaces. The TreeSet relies on the entities' natural
     * ordering.
     */
    private TreeSet findOverlappingEntities(Set set1, Set set2)
        {
        int cnt = set1.size() + set2.size();
        SEntity[] entities = new SEntity[cnt];
        Area[] areas = new Area[cnt];
        Rectangle2D[] rects = new Rectangle2D[cnt];
        Double[] origValues = new Double[cnt];

        int i = 0;
        for (Iterator iterator = set1.iterator(); iterator.hasNext();)
            {
            entities[i] = (SEntity)iterator.next();
            areas[i] = LayoutPlugin.getArea(entities[i]);
            rects[i] = areas[i].getBounds2D();
            i++;
            }
        for (Iterator iterator = set2.iterator(); iterator.hasNext();)
            {
            entities[i] = (SEntity)iterator.next();
            areas[i] = LayoutPlugin.getArea(entities[i]);
            rects[i] = areas[i].getBounds2D();
            i++;
            }

        TreeSet retset = new TreeSet();

        for (i = 0; i < cnt; i++)
            {
            if (entities[i] instanceof SSpace)
                {
                for (int j = i + 1; j < cnt; j++)
                    {
                    // Bounding boxes are compared first, so the union area is computed only for
                    // pairs whose boxes touch.
                    if (rects[i].intersects(rects[j]))
                        {
                        Area tama = new Area();
                        tama.add(areas[i]);
                        tama.add(areas[j]);
                        double unionArea = LayoutPlugin.getArea(tama);

                        // A single entity's area is computed lazily, at most once, and reused for
                        // all its pairs.
                        if (origValues[i] == null)
                            origValues[i] = new Double(LayoutPlugin.getArea(areas[i]));
                        if (origValues[j] == null)
                            origValues[j] = new Double(LayoutPlugin.getArea(areas[j]));

                        // Two shapes overlap when their union is smaller than the sum of their
                        // areas. Example: areas 20 and 15 with a union of 33 give 33.01 < 35, so
                        // both are added; the 0.01 margin ignores touching edges and rounding
                        // noise.
                        if ((unionArea + 0.01) < (origValues[i].doubleValue() + origValues[j].doubleValue()))
                            {
                            retset.add(entities[i]);
                            retset.add(entities[j]);
                            }
                        }
                    }
                }
            }
        return retset;
        }

    /**
     * Returns the union of the components clipped to the boundary.
     */
    private Area getUnionWithin(Area aBoundary, Set components)
        {
        Area result = LayoutPlugin.areaUnion(components, 0);
        result.intersect(aBoundary);
        return result;
        }

    // takes an area to cut from, one to subtract and a set of components to create the union of.
    private Area getUnionExcluding(Area aBoundary, Area aSubtract, Set components)
        {
        // The subtraction happens before clipping, so the result lies inside the boundary and
        // outside aSubtract.
        Area result = LayoutPlugin.areaUnion(components, 0);
        result.subtract(aSubtract);
        result.intersect(aBoundary);
        return result;
        }

    /**
     * Sorts reported rows by StoreyNumber
     */
    private class StoreyNumberComparator implements Comparator
        {
        @Override
        public int compare(Object object1, Object object2)
            {
            int rowSize = REPORT_COLUMNS.values().length;
            Vector o1 = (Vector)object1;
            Vector o2 = (Vector)object2;
            // Reads the hidden storey-number slot at index rowSize, so it works only before
            // appendTotalRow removes that slot.
            int value1 = ((Integer)o1.get(rowSize)).intValue();
            int value2 = ((Integer)o2.get(rowSize)).intValue();
            return value1 == value2 ? 0 : (value1 < value2 ? -1 : 1);
            }
        }

    /**
     * Renders null cells as a centred dash, Double cells through the unit-formatting delegate, and
     * anything else right-aligned through the default renderer.
     */
    private class MyFormattedTableCellRenderer
        extends DefaultTableCellRenderer
        {
        private static final long serialVersionUID = 1L;
        private FormattedTableCellRenderer doubleDelegate = null;
        private DefaultTableCellRenderer nullDelegate = null;

        private MyFormattedTableCellRenderer()
            {
            nullDelegate = new DefaultTableCellRenderer();
            nullDelegate.setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalAlignment(SwingConstants.RIGHT);
            }

        private MyFormattedTableCellRenderer(UnitFormat format)
            {
            this();
            doubleDelegate = new FormattedTableCellRenderer(format);
            }

        private MyFormattedTableCellRenderer(NumberFormat format)
            {
            this();
            doubleDelegate = new FormattedTableCellRenderer(format);
            }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
            {
            // In a single-column table the focus border is suppressed.
            if (hasFocus && table.getColumnCount() == 1)
                {
                hasFocus = false;
                }
            if (value == null)
                {
                return nullDelegate.getTableCellRendererComponent(table, "-", isSelected, //$NON-NLS-1$
                    hasFocus, row, column);
                }
            else if (value instanceof Double)
                {
                return doubleDelegate.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
                }
            else
                {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
                }
            }
        }


    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
        {
        // Creates the cancel support that cancelCheck needs, each time a settings panel is built.
        cancelSupport = new CancelParametersSupport(this);
        return new BuildingStoreyConstraintSettingsPanel(this);
        }

    void cancelCheck()
        {
        cancelSupport.cancel();
        }

    /**
     * True when all four check flags are off; then the rule cannot be evaluated.
     */
    private boolean noChecksEnabled()
        {
        return (!cpCheckExternalWallArea.getBooleanValue() && !cpCheckWindowArea.getBooleanValue()
                && !cpCheckStoreyCrossArea.getBooleanValue() &&
                !cpCheckStoreyHeights.getBooleanValue());
        }

    /**
     * Evaluation needs at least one enabled check, an architecture model, at least one storey and
     * at least one space, tested in that order.
     */
    @Override
    public boolean isEvaluationPossible()
        {
        Model model = getTargetModel();

        if (noChecksEnabled())
            return false;
        else if (model.find(SModel.class, BuildingIndustryDomains.ARCHITECTURE) == null)
            return false;
        else if (model.getComponentCount(SBuildingStorey.class, true) == 0)
            return false;
        else
            return (model.getComponentCount(SSpace.class, true) > 0);
        }

    /**
     * Mirrors the order of the tests in isEvaluationPossible, so the comment names the first
     * condition that failed.
     */
    public String getIrrelevantComment()
        {
        if (noChecksEnabled())
            {
            return ConstraintUtils.getCommonIrrelevantNoParametersComment();
            }
        else if (getTargetModel().find(SModel.class, BuildingIndustryDomains.ARCHITECTURE) == null)
            return ConstraintUtils.getCommonIrrelevantComment(new BuildingIndustryDomains[] { BuildingIndustryDomains.ARCHITECTURE });
        else if (getTargetModel().getComponentCount(SBuildingStorey.class, true) == 0)
            return getString("irrelevantCommentStories");
        else
            return ConstraintUtils.getCommonIrrelevantComment(false, new Class[] { SSpace.class });
        }

    // Rethrows the given throwable unchanged, also when it is a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
        // The unchecked cast lets the compiler treat any Throwable as the inferred type, so
        // checked exceptions escape undeclared; the declared RuntimeException return exists only
        // so callers can write throw.
        throw (T)thrown;
        }
    }
