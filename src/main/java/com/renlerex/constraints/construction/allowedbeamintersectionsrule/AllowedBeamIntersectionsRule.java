/*
 * Checks beams for components that cut into them outside an allowed region, and draws the
 * findings. By default the checked beams are structural beams and the components are ducts, pipes,
 * cable carriers and coverings. For each beam, check finds overlapping components through the
 * model search tree. On the first real overlap it finds the touching supports and the crossing
 * connecting beams. It then builds the allowed solid: span ranges between supports, the union of
 * the inset rectangles from the settings table, minus bands around connecting beams, all extruded
 * through the beam. Forbidden overlaps become one problem per beam. Visualization runs
 * preVisualize, then visualize for each problem, then postVisualize, and these share per-material
 * entity sets and allowed-region shapes.
 */
package com.renlerex.constraints.construction.allowedbeamintersectionsrule;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrier;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuct;
import com.renlerex.sae.renlerex.construction.buildingservices.SPipe;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Checks that beams are intersected by the allowed intersecting components only inside the
 * allowed intersection areas of the beams.
 */
@ExtensionInterface
public final class AllowedBeamIntersectionsRule extends RuleLogic
{
    /**
     * Each length comes from a system property named AllowedBeamIntersectionsRule followed by a
     * dot and the name, and is read once when the class loads. This one pads the box around the
     * checked beams in visualize.
     */
    private static final double visualizationDistance = readLengthProperty("VisualizationDistance", 3000.0);
    /**
     * The allowed solid is extruded from plus this value to minus (thickness plus this value), so
     * it is thicker than the beam by twice this amount.
     */
    private static final double allowedExtrusionExtra = readLengthProperty("AllowedExtrusionExtra", 10.0);
    /**
     * Serves as the search margin and as the largest minimum 3D distance at which a candidate
     * still counts as a supporting or connecting component.
     */
    private static final double touchingTolerance = readLengthProperty("TouchingTolerance", 20.0);
    /**
     * getSpanRanges drops span pieces whose x extent is not greater than this. With the default
     * 100, an 80 long stub beyond a support yields no allowed area.
     */
    private static final double minBeamLength = readLengthProperty("MinBeamLength", 100.0);

    /**
     * Column keys of the intersection-area table, in order, as pairs of a DistanceParam ratio and
     * a minimum length: end inset, top inset, bottom inset, and the distance kept from connecting
     * beams. initialize sets the column classes in this order, and createRowRectangle and
     * computeAllowedDistance read the columns by index.
     */
    private static final String[] tableColumnKeys = {
        "ratioBeamEnd",
        "minBeamEnd",
        "ratioBeamTop",
        "minBeamTop",
        "ratioBeamBottom",
        "minBeamBottom",
        "ratioConnection",
        "minConnection"
        };

    /**
     * The default checked, connecting and supporting filters are restricted to these domains. The
     * allowed-intersection default has no domain restriction.
     */
    private static final BuildingIndustryDomains[] structuralDomains = {
        BuildingIndustryDomains.STRUCTURAL_ELEMENTS,
        BuildingIndustryDomains.STEEL_STRUCTURE
        };

    /**
     * Holds the allowed-region shapes added per beam in addVisualization and drawn in
     * postVisualize. It is only created in preVisualize, so visualize must come after
     * preVisualize.
     */
    private transient Vector<VisualizationEntity> visualEntities = null;
    /**
     * preVisualize refills this map with one empty set per material. visualize adds entities to
     * those sets by key, and postVisualize draws them and then nulls the map, so each
     * visualization round needs a new preVisualize.
     */
    private transient LinkedHashMap<MaterialInfo, HashSet<Entity>> entitiesByMaterial = new LinkedHashMap<>();

    /**
     * These materials are the keys of entitiesByMaterial. postVisualize takes their red, green and
     * blue fields as the colour and their transparency field as the transparency.
     */
    private static final MaterialInfo
        purpleMaterial = new MaterialInfo(0.27450982f, 0.11764706f, 0.27450982f, 0.7f, 0f),
        brownMaterial = new MaterialInfo(0.27450982f, 0.11764706f, 0.11764706f, 0.7f, 0f),
        allowedMaterial = new MaterialInfo(0f, 0f, 1f, 0.7f, 0f),
        otherMaterial = new MaterialInfo(1f, 0f, 0f, 0f, 0f),
        checkedMaterial = new MaterialInfo(0f, 0f, 1f, 0.4f, 0f);

    /**
     * Sets the batch order in postVisualize and the keys that preVisualize creates. A material
     * left out of this array has no set, and visualize would get null for it.
     */
    private static final MaterialInfo[] materials = {
        purpleMaterial,
        brownMaterial,
        allowedMaterial,
        otherMaterial,
        checkedMaterial
        };

    /**
     * The property text is parsed with the length format currently set in UnitSettingPlugin, while
     * the default is returned unchanged. Any parse exception is printed and falls back to the
     * default. UnitSettingPlugin is queried at class load even when no property is set.
     */
    private static double readLengthProperty(String name, double defaultValue)
    {
        String propertyName = "AllowedBeamIntersectionsRule." + name;
        final LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

        String property = System.getProperty(propertyName);
        if (property != null)
        {
            try
            {
                return lengthFormat.parse(property);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Builds one ClassAndPropertyFilter per class. With non-empty domains each filter also
     * requires the DOMAIN identification to be one of them; null or empty domains leave a pure
     * class filter. For example, structuralDomains with SBeam.class yields one filter matching
     * beams in either structural domain.
     */
    @SuppressWarnings("unchecked")
    private static Vector<ClassAndPropertyFilter> createClassFilters(
        BuildingIndustryDomains[] domains,
        Class<? extends Entity>... classes)
    {
        Vector<ClassAndPropertyFilter> filters = new Vector<>();
        for (Class<? extends Entity> clazz : classes)
        {
            ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
            filter.setClazz(clazz);
            if (domains != null && domains.length > 0)
            {
                List<BuildingIndustryDomains> list = new ArrayList<>();
                Collections.addAll(list, domains);
                filter.setPropertyReference(new IdentificationPropertyReference(
                    IdentificationType.DOMAIN));
                filter.setOperator(Operators.ONE_OF);
                filter.setTargetValue(list);
            }
            filters.add(filter);
        }
        return filters;
    }

    @Override
    public void initialize()
    {
        // Each parameter is created with its default only when it is missing, so stored settings
        // survive repeated initialize calls.
        if (getControlParameter(Parameters.rpChecked.name()) == null)
        {
            createFilterParameter(Parameters.rpChecked.name()).setValue(
                createClassFilters(structuralDomains, SBeam.class));
        }

        if (getControlParameter(Parameters.rpConnecting.name()) == null)
        {
            createFilterParameter(Parameters.rpConnecting.name()).setValue(
                createClassFilters(structuralDomains, SBeam.class));
        }

        if (getControlParameter(Parameters.rpSupporting.name()) == null)
        {
            createFilterParameter(Parameters.rpSupporting.name()).setValue(
                createClassFilters(structuralDomains, SColumn.class));
        }

        if (getControlParameter(Parameters.rpIntersectionArea.name()) == null)
        {
            TableParameter tableParameter = createTableParameter(
                Parameters.rpIntersectionArea.name(),
                tableColumnKeys);
            // First default row: end inset 1/2 of height with at least 300, top and bottom insets
            // 1/3 of height with at least 200, and connection distance 1/4 of height with at least
            // 300. For a 900 high beam this gives end 450, top and bottom 300, and connection 300.
            Object[] value = new Object[] {
                new DistanceParam(1, 2, "height"), 300.0,
                new DistanceParam(1, 3, "height"), 200.0,
                new DistanceParam(1, 3, "height"), 200.0,
                new DistanceParam(1, 4, "height"), 300.0
                };
            // The second default row differs only in the end inset: 1/4 of the span length with at
            // least 300, so a 4000 span gets 1000. createAllowedArea unions all rows, so each row
            // widens the allowed region.
            Object[] beamIntersection = new Object[] {
                new DistanceParam(1, 4, "length"), 300.0,
                new DistanceParam(1, 4, "height"), 200.0,
                new DistanceParam(1, 4, "height"), 200.0,
                new DistanceParam(1, 4, "height"), 300.0
                };

            tableParameter.getTableModel().addRow(value);
            tableParameter.getTableModel().addRow(beamIntersection);
        }

        // The default allowed intersecting components are ducts, pipes, cable carriers and
        // coverings of any domain.
        if (getControlParameter(Parameters.rpAllowedIntersections.name()) == null)
        {
            createFilterParameter(Parameters.rpAllowedIntersections.name()).setValue(
                createClassFilters(null, SDuct.class, SPipe.class, SCableCarrier.class,
                    SCovering.class));
        }

        if (getControlParameter(Parameters.rpAllowOnlyThroughBeam.name()) == null)
        {
            createBooleanParameter(Parameters.rpAllowOnlyThroughBeam.name());
        }

        if (getControlParameter(Parameters.rpTolerance.name()) == null)
        {
            // check reads this as the clearance that is added to every inset and to the neighbour
            // band.
            createLengthMeasureParameter(Parameters.rpTolerance.name());
        }

        if (getControlParameter(Parameters.rpCheckInclined.name()) == null)
        {
            // check reads this; while it is false, inclined beams are skipped.
            createBooleanParameter(Parameters.rpCheckInclined.name());
        }

        if (getControlParameter(Parameters.rpShowAllowed.name()) == null)
        {
            // visualize reads this to decide whether information-only components are drawn.
            createBooleanParameter(Parameters.rpShowAllowed.name());
        }

        // Runs on every initialize, whether or not the table was just created. Even columns hold
        // DistanceParam values and odd columns hold minimum lengths, which createRowRectangle and
        // computeAllowedDistance cast to Double.
        TableParameter controlParameter = (TableParameter) getControlParameter(
            Parameters.rpIntersectionArea.name());
        controlParameter.setSettingParameterPanel(new AreaSettingPanel(controlParameter));
        DefaultTableParameterModel tableModel = controlParameter.getTableModel();
        tableModel.setColumnClass(0, DistanceParam.class);
        tableModel.setColumnClass(1, LengthFormat.class);
        tableModel.setColumnClass(2, DistanceParam.class);
        tableModel.setColumnClass(3, LengthFormat.class);
        tableModel.setColumnClass(4, DistanceParam.class);
        tableModel.setColumnClass(5, LengthFormat.class);
        tableModel.setColumnClass(6, DistanceParam.class);
        tableModel.setColumnClass(7, LengthFormat.class);

        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        controlParameter.getTable().setDefaultRenderer(DistanceParam.class, renderer);
        // DistanceParam cells render as right-aligned text and are edited through a button that
        // opens DistanceParamEditorDialog.
        controlParameter.getTable().setDefaultEditor(DistanceParam.class, new DistanceParamEditor());
    }

    @Override
    public Class<? extends Entity> getCheckedClass()
    {
        // The checked class is the broad SElement; check itself narrows entities down with the
        // checked filter.
        return SElement.class;
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        // When nothing matches the checked filter, the rule reports itself not applicable, with a
        // comment built from that filter.
        if (getCheckedComponents().isEmpty())
        {
            String commonIrrelevantComment = ConstraintUtils.getCommonIrrelevantComment(
                (FilterParameter) getControlParameter(Parameters.rpChecked.name()));
            return new EvaluationPossibleState(false, commonIrrelevantComment);
        }
        return new EvaluationPossibleState(true, "true");
    }

    /** Computes the volume of the PolygonBrep (in mm). Uses the volume value of the brep if
     * defined, works with planar shapes. */
    private static double computeVolume(PolygonBrep brep)
    {
        // A negative volume from the brep is treated as unknown, and the estimate below is used
        // instead. A brep with zero z extent returns 0 straight away, so flat contact never counts
        // as an intersection in check.
        final double volume = brep.getVolume();
        if (volume >= 0)
        {
            return volume;
        }

        Point pointMin = new Point();
        Point pointMax = new Point();
        brep.getBoundingBox(pointMin, pointMax);

        final double length = Math.abs(pointMax.z - pointMin.z);
        if (length == 0)
        {
            return 0;
        }

        final Point3d[] points = brep.getPoints();
        final List<Point> polygon = new ArrayList<>(points.length);
        for (final Point3d p : points)
        {
            polygon.add(new Point(p));
        }
        // The estimate is the z extent times the area of the 2D convex hull of all points, which
        // is exact only for vertical prisms. A box with a 100 by 200 footprint and a height of 50
        // gives 20000 times 50, that is 1000000 cubic millimetres.
        final List<Point> hull = GeomUtils.convexHull2d(polygon);
        final double area = Math.abs(GeomUtils2D.polygonArea(hull.toArray(new Point[hull.size()])));

        // The product is in cubic millimetres and is converted here to the internal volume unit.
        return VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(area * length);
    }

    @Override
    public void preCheck()
    {
        // Do nothing
    }

    @Override
    public void check(Entity entity)
    {
        // getEntityFilter also admits allowed-intersection components, so the checked filter is
        // tested again before anything else.
        final SEntity checkedBeam = (SEntity) entity;

        if (!getFilterFor(Parameters.rpChecked).accept(checkedBeam))
        {
            return;
        }

        EntityFilterInterface efi = getFilterFor(Parameters.rpAllowedIntersections);
        HashSet<Entity> blockingComponents = new HashSet<>();
        // The search uses zero margins. The beam itself is removed in case it also passes the
        // allowed-intersection filter.
        ModelSearchTreePlugin.getInstance().search(entity, efi, 0.0d, 0.0d, blockingComponents);
        blockingComponents.remove(entity);

        if (blockingComponents.size() > 0)
        {
            ArrayList<SEntity> supportingComponents = null;
            ArrayList<SEntity> connectingBeams = null;
            // A null axis means no allowed region can be built. The whole beam is then forbidden,
            // and the problem goes under the not-checked category.
            Axis axis = Axis.createAxis(checkedBeam);

            // Skip inclined members unless enabled
            if (axis != null
                && !((BooleanParameter) getControlParameter(
                    Parameters.rpCheckInclined.name())).getBooleanValue())
            {
                // A threshold of 0.95 on the z component of the axis Z vector lets that vector
                // tilt up to about 18 degrees from vertical before the beam is skipped. A beam
                // without an axis is never skipped here.
                if (Math.abs(axis.getZ().z) < 0.95)
                {
                    return;
                }
            }

            // Clearance enlarges every inset and the neighbour band, so a larger value shrinks the
            // allowed region and enlarges the forbidden one.
            double clearance = ((LengthMeasureParameter) getControlParameter(
                Parameters.rpTolerance.name())).getDoubleValue();
            // Both breps are built lazily, at most once per beam. forbiddenBrep includes the
            // clearance. overlapCheckBrep leaves it out and is only built when the clearance is
            // positive and a blocker overlaps.
            PolygonBrep forbiddenBrep = null;
            PolygonBrep overlapCheckBrep = null;
            PolygonBrep checkedComponentBrep = new PolygonBrep(checkedBeam);
            int numberOfProblems = 0;
            ArrayList<IntersectionInfo> placementInfo = new ArrayList<>();
            final boolean notCheckedComponents = axis == null;
            // Becomes true once createAllowedBrep returns null. From then on the whole beam is
            // treated as forbidden, and the report says so.
            boolean emptyAllowedAreaProblem = false;

            for (Entity blockingComponent : blockingComponents)
            {
                if (blockingComponent == entity
                    || !(blockingComponent instanceof SEntity))
                {
                    continue;
                }
                SEntity blocker = (SEntity) blockingComponent;

                PolygonBrep blockerBrep = new PolygonBrep(blocker);

                // Blockers whose intersection with the whole beam has no volume are skipped
                // entirely, so merely touching components appear neither as problems nor as
                // information.
                final double intersectionVolume = computeVolume(
                    SolidOperation.intersection(checkedComponentBrep, blockerBrep));
                if (intersectionVolume != 0)
                {
                    // Supports, connecting beams and the allowed region are computed only when the
                    // first real overlap is found, and are reused for all later blockers of this
                    // beam.
                    if (supportingComponents == null)
                    {
                        supportingComponents = findSupportingComponents(checkedBeam);
                        connectingBeams = findConnectingComponents(checkedBeam, supportingComponents);

                        if (notCheckedComponents)
                        {
                            // Without an axis the whole beam is forbidden. Setting
                            // overlapCheckBrep as well keeps the clearance step from calling
                            // createAllowedBrep with a null axis. The clearance test then compares
                            // against the whole beam and gives false, since an overlap is already
                            // known.
                            forbiddenBrep = checkedComponentBrep;
                            overlapCheckBrep = checkedComponentBrep;
                        }
                        else
                        {
                            final PolygonBrep allowedBrep = createAllowedBrep(
                                axis,
                                supportingComponents,
                                connectingBeams,
                                clearance);
                            emptyAllowedAreaProblem |= allowedBrep == null;
                            // With no allowed region the forbidden brep is the whole beam;
                            // otherwise it is the beam minus the allowed solid.
                            forbiddenBrep = emptyAllowedAreaProblem
                                ? checkedComponentBrep
                                : SolidOperation.difference(checkedComponentBrep, allowedBrep);
                        }
                    }
                    // This overlap of the blocker with the forbidden region is what the report
                    // later measures and lists.
                    PolygonBrep intersectionBrep = SolidOperation.intersection(
                        forbiddenBrep,
                        blockerBrep);
                    final boolean hasOverlap = computeVolume(intersectionBrep) > 0;
                    boolean clearanceViolated = false;

                    // Clearance is violated when the blocker reaches into the forbidden region
                    // built with clearance but has no volume in the one built without it. With
                    // clearance 50, a duct lying 30 inside the plain allowed boundary is flagged.
                    // Once the allowed region is empty, overlapCheckBrep is the whole beam and the
                    // flag stays false.
                    if (hasOverlap && clearance > 0)
                    {
                        if (overlapCheckBrep == null)
                        {
                            final PolygonBrep allowedBrep = createAllowedBrep(
                                axis,
                                supportingComponents,
                                connectingBeams,
                                0.0d);
                            emptyAllowedAreaProblem |= allowedBrep == null;
                            overlapCheckBrep = emptyAllowedAreaProblem
                                ? checkedComponentBrep
                                : SolidOperation.difference(checkedComponentBrep, allowedBrep);
                        }
                        clearanceViolated = computeVolume(
                            SolidOperation.intersection(overlapCheckBrep, blockerBrep)) == 0.0d;
                    }

                    if (hasOverlap)
                    {
                        numberOfProblems++;

                        placementInfo.add(
                            new IntersectionInfo(blocker, intersectionBrep, clearanceViolated));
                    }
                    else
                    {
                        // Blockers that lie only in the allowed region are kept with a null brep,
                        // so reportProblems lists them as information.
                        placementInfo.add(new IntersectionInfo(blocker, null, false));
                    }
                }
            }

            // A beam gets a problem only when some blocker has forbidden volume; clearance flags
            // are only ever set on such blockers.
            if (numberOfProblems > 0)
            {
                reportProblems(
                    checkedBeam,
                    placementInfo,
                    supportingComponents,
                    connectingBeams,
                    notCheckedComponents,
                    emptyAllowedAreaProblem);
            }
        }
    }

    /**
     * Builds one problem for the beam. Its comment has optional not-checked and empty-area notes,
     * a row per forbidden overlap with its size and volume, then a list of clearance violations.
     * Forbidden blockers become involved entities; owning systems and allowed-only blockers
     * without a system are attached as information.
     */
    private void reportProblems(
        SEntity entity,
        ArrayList<IntersectionInfo> placementInfo,
        ArrayList<SEntity> columns,
        ArrayList<SEntity> beams,
        boolean notCheckedComponents,
        boolean emptyAllowedAreaProblem)
    {
        StringBuilder sb = new StringBuilder();

        // Main comment
        if (notCheckedComponents)
        {
            sb.append(
                getString("NotCheckedComponents.COMMENT", new Object[] {entity.getDisplayName()}));
            sb.append("<br/>");
        }

        if (emptyAllowedAreaProblem)
        {
            sb.append(getString("IntersectionProblem.COMMENT_EMPTY_AREA"));
            sb.append("<br/>");
        }

        HashSet<Entity> components = new HashSet<>();
        HashSet<Entity> componentsOnlyForInfo = new HashSet<>();
        HashSet<Entity> systemsForInfo = new HashSet<>();

        // Comment rows
        sb.append(getString("IntersectionProblem.COMMENT"));
        // A blocker with a forbidden overlap is a problem component. An allowed-only blocker is
        // added as information itself only when it has no owning system; otherwise its system is
        // listed instead.
        for (IntersectionInfo info : placementInfo)
        {
            // Problems
            if (info.brep != null)
            {
                components.add(info.entity);

                // Dimensions are measured on the forbidden overlap, not on the whole blocker, and
                // are formatted with the current unit settings.
                BrepDimensions dimensions = new BrepDimensions(info.brep);
                LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
                VolumeFormat vf = UnitSettingPlugin.getInstance().getVolumeFormat();

                sb.append(getString(
                    "IntersectionProblem.COMMENT_ROW",
                    new Object[] {
                        info.entity.getDisplayName(),
                        lf.format(dimensions.length),
                        lf.format(dimensions.width),
                        lf.format(dimensions.height),
                        vf.format(dimensions.volume)
                        }));
            }
            else if (info.system == null)
            {
                componentsOnlyForInfo.add(info.entity);
            }

            // Total systems for info
            if (info.system != null)
            {
                systemsForInfo.add(info.system);
            }
        }

        boolean clearancePrinted = false;
        // The clearance heading is printed once before the first violating blocker, and each
        // violating name follows on its own line.
        for (IntersectionInfo ii : placementInfo)
        {
            if (ii.brep != null && ii.clearanceViolated)
            {
                if (!clearancePrinted)
                {
                    sb.append("<br/><br/>");
                    sb.append(getString("IntersectionProblem.COMMENT_CLEARANCE"));
                    clearancePrinted = true;
                }
                sb.append("<br/>");
                sb.append(ii.entity.getDisplayName());
            }
        }

        // Not-checked beams go to a sub-category under a shared NOT_CHECKED parent, and that id is
        // prefixed to the type; other beams go to a top-level category per type. For a type T and
        // beam id 42, the problem id is T-42, or NOT_CHECKEDT-42 without an axis.
        String id = "";
        ProblemCategory notCheckedCategory = null;
        if (notCheckedComponents)
        {
            id = "NOT_CHECKED";
            notCheckedCategory = getCategory(id);
            notCheckedCategory.setName(getString("NotCheckedComponents.NAME"));
        }
        id = id + entity.getType(true);
        ProblemCategory category = notCheckedComponents
            ? getSubCategory(id, notCheckedCategory)
            : getCategory(id);
        category.setName(entity.getType(true));
        Problem problem = createProblem(id + "-" + entity.getId(), IssueSeverity.NORMAL);
        problem.setName(entity.getDisplayName());
        problem.setGeneratedComment(sb.toString());
        problem.addEntity(entity);
        problem.addInvolvedEntities(components);
        // Systems and information-only blockers carry the INFORMATION state, which visualize
        // subtracts from the involved entities.
        problem.addInvolvedEntities(systemsForInfo, DecisionState.INFORMATION);
        problem.addInvolvedEntities(componentsOnlyForInfo, DecisionState.INFORMATION);

        category.addIssue(problem);
    }

    /**
     * Works in two stages. A search widened by touchingTolerance finds candidates passing the
     * supporting filter, and then the exact minimum 3D distance must be at most touchingTolerance.
     * With the default 20, a column 15 away is kept and one 25 away is not. An empty list means
     * the beam has no supports, so getSpanRanges uses the whole beam.
     */
    public ArrayList<SEntity> findSupportingComponents(SEntity component)
    {
        EntityFilterInterface efi = getFilterFor(Parameters.rpSupporting);
        HashSet<Entity> candidates = new HashSet<>();
        ModelSearchTreePlugin.getInstance().search(
            component,
            efi,
            touchingTolerance,
            touchingTolerance,
            candidates);
        candidates.remove(component);

        ArrayList<SEntity> connectingComponents = new ArrayList<>();
        if (!candidates.isEmpty())
        {
            Point min1 = new Point();
            Point max1 = new Point();
            for (Entity e : candidates)
            {
                if (e instanceof SEntity)
                {
                    SEntity candidate = (SEntity) e;
                    // min1 and max1 are passed as output points, reused for every candidate and
                    // never read afterwards.
                    final double distance = ComponentDistancePlugin.getInstance().getThreeDdistance(
                        component,
                        candidate,
                        min1,
                        max1,
                        ComponentDistancePlugin.DistanceType.Minimum3D,
                        false);
                    if (distance <= touchingTolerance)
                    {
                        connectingComponents.add((SEntity) e);
                    }
                }
            }
        }
        return connectingComponents;
    }

    /**
     * Works like findSupportingComponents, but candidates that are already supports are removed
     * first, so a component matching both filters counts only as a support. Candidates nearly
     * parallel to the beam are also dropped.
     */
    public ArrayList<SEntity> findConnectingComponents(
        SEntity checkedBeam,
        ArrayList<SEntity> supportingComponents)
    {
        EntityFilterInterface efi = getFilterFor(Parameters.rpConnecting);
        HashSet<Entity> candidates = new HashSet<>();
        ModelSearchTreePlugin.getInstance().search(
            checkedBeam,
            efi,
            touchingTolerance,
            touchingTolerance,
            candidates);
        candidates.remove(checkedBeam);
        candidates.removeAll(supportingComponents);

        ArrayList<SEntity> connectingComponents = new ArrayList<>();
        if (!candidates.isEmpty())
        {
            final Vector3d checkedBeamLongestDirection = new Vector3d();
            final Vector3d candidateBeamLongestDirection = new Vector3d();
            if (!computeLongestDirection(checkedBeam, checkedBeamLongestDirection))
            {
                checkedBeamLongestDirection.set(0d, 0d, 0d);
            }
            Point min1 = new Point();
            Point max1 = new Point();
            // The cosine of 15 degrees is about 0.966. A candidate is kept only when the absolute
            // dot product of the two directions is below it, so a perpendicular beam (0) passes
            // and a collinear one (1) does not. A direction that cannot be normalized is zeroed,
            // gives 0 and so always passes.
            double degree = Math.cos(Math.toRadians(15));
            for (Entity e : candidates)
            {
                if (e instanceof SEntity)
                {
                    SEntity candidate = (SEntity) e;
                    if (!computeLongestDirection(candidate, candidateBeamLongestDirection))
                    {
                        candidateBeamLongestDirection.set(0d, 0d, 0d);
                    }
                    if (Math.abs(GeomUtils2D.dot(
                        checkedBeamLongestDirection,
                        candidateBeamLongestDirection))
                        < degree)
                    {
                        final double distance = ComponentDistancePlugin.getInstance().getThreeDdistance(
                            checkedBeam,
                            candidate,
                            min1,
                            max1,
                            ComponentDistancePlugin.DistanceType.Minimum3D,
                            false);
                        if (distance <= touchingTolerance)
                        {
                            connectingComponents.add((SEntity) e);
                        }
                    }
                }
            }
        }
        return connectingComponents;
    }

    /**
     * Takes the largest connection distance over all rows; each row's distance is its minimum or
     * its ratio times the length or height, whichever is larger. The result is clamped to between
     * 0 and half the length. With the default rows and height 600 both rows give 300, and for a
     * 400 long span the cap lowers that to 200.
     */
    private double computeAllowedDistance(double beamLength, double beamHeight)
    {
        double allowedDistance = 0.0;
        DefaultTableParameterModel tableModel = ((TableParameter) getControlParameter(
            Parameters.rpIntersectionArea.name())).getTableModel();
        for (int i = 0; i < tableModel.getRowCount(); i++)
        {
            // Connection ratio and minimum columns
            allowedDistance = Math.max(allowedDistance, DistanceParam.resolveDistance(
                (DistanceParam) tableModel.getValueAt(i, 6),
                beamLength,
                beamHeight,
                (Double) tableModel.getValueAt(i, 7)));
        }
        return Math.min(Math.max(allowedDistance, 0), 0.5 * beamLength);
    }

    /**
     * The direction runs from the first to the second point of the longer side of the minimum-area
     * bounding box of the 2D footprint. The method returns the result of safeNormalize, and
     * callers treat false as no usable direction.
     */
    private boolean computeLongestDirection(SEntity beam, Vector3d direction)
    {
        Point[] bounds = RotatingCalipers.getLongerBoundingBoxSegment(
            GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin.getFootprint(beam)));
        direction.sub(bounds[1], bounds[0]);
        return GeomUtils.safeNormalize(direction);
    }

    /**
     * Beam points are requested in the frame of axisMatrix and reduced to their 2D bounding
     * rectangle. getSpanRanges takes that rectangle's x range as the span extent.
     */
    private static void getProjectedBounds(
        SEntity beam,
        TransformationMatrix axisMatrix,
        Point pointMin,
        Point pointMax)
    {
        List<Point> points = Java3dPlugin.getInstance().getSceneModel().getPoints(
            beam,
            axisMatrix);
        GeomUtils2D.getBoundingRectangle(
            points.toArray(new Point[points.size()]),
            pointMin,
            pointMax);
    }

    /**
     * Moves each footprint point along world Z by its signed distance, so it lands on the plane
     * through planePosition with normal planeNormal.
     */
    private static Point[] getProjectedFootprint(
        SEntity entity,
        Point3d planePosition,
        Vector3d planeNormal)
    {
        Point[] footprint = LayoutPlugin.getFootprintCopy(entity);
        Vector3d direction = new Vector3d(0d, 0d, 1d);
        for (Point point : footprint)
        {
            double distance = GeomUtils.pointPlaneProjectedDistanceSigned(
                point,
                direction,
                planePosition,
                planeNormal);
            point.scaleAdd(distance, direction, point);
        }
        return footprint;
    }

    /**
     * After projection and transformation, only the axis-aligned bounding rectangle of the
     * footprint is kept, grown by offsetX and offsetY on each side. getSpanRanges passes 1e5 in y,
     * so the band cuts through the whole beam height.
     */
    private static Area createFootprintArea(
        SEntity entity,
        Point3d planePosition,
        Vector3d planeNormal,
        TransformationMatrix matrix,
        double offsetX,
        double offsetY)
    {
        Point min = new Point();
        Point max = new Point();
        Point[] footprint = getProjectedFootprint(entity, planePosition, planeNormal);
        GeomUtils.transform(footprint, matrix);
        GeomUtils2D.getBoundingRectangle(footprint, min, max);
        return LayoutPlugin.polygonToArea(GeomUtils2D.createRectangle(
            min.x - offsetX,
            min.y - offsetY,
            max.x + offsetX,
            max.y + offsetY));
    }

    /**
     * Without supports, the span is the whole projected beam, kept only if it is longer than
     * minBeamLength. With supports, the beam rectangle loses each support's footprint bands
     * projected at the axis origin and at the axis end. For a beam from x 0 to 6000 with a support
     * band from 2900 to 3100, the result is 0 to 2900 and 3100 to 6000.
     */
    private double[][] getSpanRanges(Axis axis, ArrayList<SEntity> supportingComponents)
    {
        ArrayList<double[]> spanRanges = new ArrayList<>();

        Point min = new Point();
        Point max = new Point();
        SEntity beam = axis.getEntity();
        TransformationMatrix transformationMatrix = axis.getLocalTransformation();

        if (supportingComponents.isEmpty())
        {
            getProjectedBounds(beam, transformationMatrix, min, max);
            if (max.x - min.x > minBeamLength)
            {
                spanRanges.add(new double[] {min.x, max.x});
            }
        }
        else
        {
            getProjectedBounds(beam, transformationMatrix, min, max);
            Area allowedArea = LayoutPlugin.polygonToArea(
                GeomUtils2D.createRectangle(min.x, min.y, max.x, max.y));

            Point axisPosition = axis.getOrigin();
            Point axisEndPosition = axis.getEnd();
            Vector3d normal = axis.getZ();
            for (SEntity support : supportingComponents)
            {
                Area supportFootprint = createFootprintArea(
                    support,
                    axisPosition,
                    normal,
                    transformationMatrix,
                    0.0,
                    1e5);
                allowedArea.subtract(supportFootprint);

                supportFootprint = createFootprintArea(
                    support,
                    axisEndPosition,
                    normal,
                    transformationMatrix,
                    0.0,
                    1e5);
                allowedArea.subtract(supportFootprint);
            }

            ArrayList<Point[]> rectangles = new ArrayList<>();
            // Every polygon left after the subtractions gives one x range; pieces that are too
            // short are dropped.
            LayoutPlugin.areaToPolygons(allowedArea, rectangles, null);
            for (Point[] rectangle : rectangles)
            {
                GeomUtils2D.getBoundingRectangle(rectangle, min, max);
                if (max.x - min.x > minBeamLength)
                {
                    spanRanges.add(new double[] {min.x, max.x});
                }
            }
        }
        return spanRanges.toArray(new double[spanRanges.size()][]);
    }

    /**
     * Moves each point in place along projectedVector onto the plane and returns the largest
     * signed distance, never below 0. Callers go on to use the moved points.
     */
    private double maxProjectedDistance(
        Vector3d projectedVector,
        Vector3d planePoint,
        Vector3d planeNormal,
        List<Point> points)
    {
        double distance = 0d;
        for (Point point : points)
        {
            final double d = GeomUtils.pointPlaneProjectedDistanceSigned(
                point,
                projectedVector,
                planePoint,
                planeNormal);
            distance = Math.max(distance, d);
            point.scaleAdd(d, projectedVector, point);
        }
        return distance;
    }

    /**
     * Measures how far the other beam's points must travel along that beam's X direction to reach
     * the face chosen by bZ. The direction is flipped when needed so that it does not point along
     * the face normal.
     */
    private double projectedDepth(List<Point> points, Axis axis, Axis otherAxis, boolean bZ)
    {
        final Vector3d aPoint = axis.getFacePoint(bZ);
        final Vector3d aNormal = axis.getFaceNormal(bZ);
        final Vector3d vector = new Vector3d(otherAxis.getX());
        if (vector.dot(aNormal) > 0)
        {
            vector.negate();
        }

        return maxProjectedDistance(vector, aPoint, aNormal, points);
    }

    /**
     * Builds a frame at the face point with the axis X, Z and Y vectors, then inverts it so world
     * points map into that frame. Returns the points' 2D bounding rectangle grown by the offsets.
     */
    private Area createPointsArea(
        List<Point> points,
        Axis axis,
        double offsetX,
        double offsetY,
        boolean bZ)
    {
        final Vector3d aPoint = axis.getFacePoint(bZ);

        Point[] pointArray = points.toArray(new Point[points.size()]);
        TransformationMatrix matrix = new TransformationMatrix();
        matrix.setTranslation(aPoint);
        matrix.setRotation(axis.getX(), axis.getZ(), axis.getY());
        matrix.invert();

        Point min = new Point();
        Point max = new Point();

        GeomUtils.transform(pointArray, matrix);
        GeomUtils2D.getBoundingRectangle(pointArray, min, max);

        return LayoutPlugin.polygonToArea(GeomUtils2D.createRectangle(
            min.x - offsetX,
            min.y - offsetY,
            max.x + offsetX,
            max.y + offsetY));
    }

    /**
     * For each connecting beam with an axis, its points are projected onto both faces of the
     * checked beam, and the face needing the greater depth is used. The projected points form a
     * band widened by offset along x and by 1e5 across, so it cuts the full height. All bands are
     * unioned.
     */
    private Area createNeighbourArea(Axis axis, ArrayList<SEntity> supports, double offset)
    {
        ArrayList<Area> neighbours = new ArrayList<>();
        for (SEntity support : supports)
        {
            final Axis supportAxis = Axis.createAxis(support);
            if (supportAxis != null)
            {
                final SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
                // The points are requested twice because projectedDepth moves the points it
                // receives, and the chosen band is built from the points moved onto its face.
                final List<Point> pointsA = sceneModel.getPoints(supportAxis.getEntity(), null);
                final List<Point> pointsB = sceneModel.getPoints(supportAxis.getEntity(), null);

                final double dA = projectedDepth(pointsA, axis, supportAxis, false);
                final double dB = projectedDepth(pointsB, axis, supportAxis, true);
                if (dA >= dB)
                {
                    neighbours.add(createPointsArea(pointsA, axis, offset, 1e5, false));
                }
                else
                {
                    neighbours.add(createPointsArea(pointsB, axis, offset, 1e5, true));
                }
            }
        }
        final Area area = new Area();
        LayoutPlugin.areaUnion(area, neighbours);
        return area;
    }

    /**
     * For each span range, takes the union of the table row rectangles, minus the neighbour bands
     * when there are connecting beams, splits it into polygons and extrudes them. Returns null
     * when no span yields area or the union has no points, and check reports that as an empty
     * allowed area.
     */
    public PolygonBrep createAllowedBrep(
        Axis beamAxis,
        ArrayList<SEntity> columns,
        ArrayList<SEntity> beams,
        double clearance)
    {
        Point beamMin = new Point();
        Point beamMax = new Point();
        Java3dPlugin.getInstance().getSceneModel().getBounds(beamAxis.getEntity(), beamMin, beamMax);

        double[][] spanRanges = getSpanRanges(beamAxis, columns);

        // Thickness sets the extrusion depth. getHeight is passed as beamHeight to the table rules
        // and to computeAllowedDistance, so height-based ratios use it.
        final double height = beamAxis.getThickness();
        final double width = beamAxis.getHeight();
        // With a thickness of 200 and the default extra of 10, the extrusion runs from 10 down to
        // -210.
        Point[] extrusionOffsets = new Point[] {
            new Point(0d, 0d, allowedExtrusionExtra),
            new Point(0d, 0d, -height - allowedExtrusionExtra)
            };

        final TransformationMatrix rotationX = new TransformationMatrix();
        rotationX.rotX(Math.PI / 2);
        // The result is the world transformation times a quarter turn about X, so each extruded
        // rectangle is rotated in its own frame before being placed in the world.
        TransformationMatrix transformation = new TransformationMatrix(beamAxis.getWorldTransformation());
        transformation.mul(rotationX);

        ArrayList<PolygonBrep> allowedAreas = new ArrayList<>();
        for (double[] range : spanRanges)
        {
            // Each span gets its own row rectangles, so end insets, length ratios and the
            // half-length cap use the span length, not the whole beam.
            final double beamLength = Math.abs(range[1] - range[0]);
            Area allowedArea = createAllowedArea(range[0], beamLength, width, clearance);

            if (!beams.isEmpty())
            {
                // The neighbour offset is the connection distance plus the clearance, so clearance
                // widens these bands as well.
                Area neighbourArea = createNeighbourArea(
                    beamAxis,
                    beams,
                    computeAllowedDistance(beamLength, width) + clearance);
                allowedArea.subtract(neighbourArea);
            }

            if (!allowedArea.isEmpty())
            {
                ArrayList<Point[]> rectanglesFootprints = new ArrayList<>();
                LayoutPlugin.areaToPolygons(allowedArea, rectanglesFootprints, null);

                for (Point[] allowedFootprint2D : rectanglesFootprints)
                {
                    GeometryArray geometryArray = GeometryFactory.getInstance().createExtrusion(
                        allowedFootprint2D,
                        null,
                        extrusionOffsets);
                    allowedAreas.add(new PolygonBrep(geometryArray, transformation));
                }
            }
        }
        if (allowedAreas.isEmpty())
        {
            return null;
        }

        final PolygonBrep union = SolidOperation.union(allowedAreas);
        return union.getNumberOfPoints() > 0 ? union : null;
    }

    /**
     * Builds the union of the row rectangles for one span. Rows only add area, so adding a table
     * row can never shrink the allowed region.
     */
    public Area createAllowedArea(
        double beamMinX,
        double beamLength,
        double beamHeight,
        double clearance)
    {
        DefaultTableParameterModel tableModel = ((TableParameter) getControlParameter(
            Parameters.rpIntersectionArea.name())).getTableModel();

        Area area = new Area();
        for (int i = 0; i < tableModel.getRowCount(); i++)
        {
            area.add(LayoutPlugin.polygonToArea(createRowRectangle(
                i,
                beamMinX,
                beamLength,
                beamHeight,
                clearance)));
        }
        return area;
    }

    /**
     * Used only by the settings preview. Builds a full-height band centred on areaMinX whose width
     * is areaWidth plus the connection distance on each side. For the 8000 by 1000 SI sample with
     * an 800 wide opening and the default rows, the distance is 300, so the band runs from 3300 to
     * 4700.
     */
    private Area createClearanceArea(
        double areaMinX,
        double areaWidth,
        double beamLength,
        double beamHeight)
    {
        double allowedDistance = computeAllowedDistance(beamLength, beamHeight);
        Point3d[] rectangle = GeomUtils2D.createRectangle(
            -0.5 * areaWidth - allowedDistance,
            0,
            0.5 * areaWidth + allowedDistance,
            beamHeight);
        for (Point3d point : rectangle)
        {
            point.x += areaMinX;
        }
        return LayoutPlugin.polygonToArea(rectangle);
    }

    private Point3d[] createRowRectangle(
        int rowIndex,
        double beamMinX,
        double beamLength,
        double beamHeight,
        double clearance)
    {
        DefaultTableParameterModel tableModel = ((TableParameter) getControlParameter(
            Parameters.rpIntersectionArea.name())).getTableModel();

        DistanceParam endParam = (DistanceParam) tableModel.getValueAt(rowIndex, 0);
        DistanceParam topParam = (DistanceParam) tableModel.getValueAt(rowIndex, 2);
        DistanceParam bottomParam = (DistanceParam) tableModel.getValueAt(rowIndex, 4);
        double endMin = (Double) tableModel.getValueAt(rowIndex, 1);
        double topMin = (Double) tableModel.getValueAt(rowIndex, 3);
        double bottomMin = (Double) tableModel.getValueAt(rowIndex, 5);

        // Each inset is its minimum or its ratio result, whichever is larger, and the clearance is
        // then added to it.
        double endSize = DistanceParam.resolveDistance(endParam, beamLength, beamHeight, endMin);
        double topSize = DistanceParam.resolveDistance(topParam, beamLength, beamHeight, topMin);
        double bottomSize = DistanceParam.resolveDistance(
            bottomParam,
            beamLength,
            beamHeight,
            bottomMin);

        endSize += clearance;
        topSize += clearance;
        bottomSize += clearance;

        // Rectangle inset from the beam ends, top and bottom
        double rectangleMinX = Math.min(endSize, 0.5 * beamLength);
        double topInset = Math.min(topSize, beamHeight);
        double rectangleMinY = Math.min(bottomSize, beamHeight);
        // On a 300 high beam the default rows give top and bottom insets of 200 each. Their sum
        // exceeds 300, so the bottom moves to 100 and the rectangle has zero height. Both default
        // rows then add no area, and the allowed region is empty.
        if (topInset + rectangleMinY > beamHeight)
        {
            rectangleMinY = beamHeight - topInset;
        }

        Point3d[] rectangle = GeomUtils2D.createRectangle(
            rectangleMinX,
            rectangleMinY,
            beamLength - rectangleMinX,
            beamHeight - topInset);
        for (Point3d point : rectangle)
        {
            // Shifting by beamMinX places the rectangle inside the span's own x range.
            point.x += beamMinX;
        }
        return rectangle;
    }

    @Override
    public void postCheck()
    {
        // Do nothing
    }

    private EntityFilterInterface getFilterFor(Parameters parameter)
    {
        // Assumes the named parameter is a FilterParameter, which initialize creates for the four
        // filter entries.
        return ((FilterParameter) getControlParameter(parameter.name())).getFilter();
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // Combines the checked and allowed-intersection filters with OR, so both beams and the
        // components that may cut them pass; check then applies the checked filter again.
        OrFilter combinedFilter = new OrFilter();
        combinedFilter.addFilter(getFilterFor(Parameters.rpChecked));
        combinedFilter.addFilter(getFilterFor(Parameters.rpAllowedIntersections));
        return combinedFilter;
    }

    @Override
    public void preVisualize(VisualizerInterface visualizer)
    {
        super.preVisualize(visualizer);

        // Creates a fresh map each round with one empty set per material; the capacity of 501 only
        // sizes the sets.
        entitiesByMaterial = new LinkedHashMap<>();
        for (MaterialInfo material : materials)
        {
            entitiesByMaterial.put(material, new HashSet<Entity>(501));
        }

        // Allowed-region shapes from the previous round are discarded here.
        visualEntities = new Vector<>();
    }

    @Override
    public void postVisualize(VisualizerInterface visualizer)
    {
        super.postVisualize(visualizer);

        // Visualize allowed area
        for (VisualizationEntity visualEntity : visualEntities)
        {
            visualizer.visualize(visualEntity);
        }

        // Guards against a postVisualize without a preceding preVisualize, since the map is nulled
        // at the end of this method.
        if (entitiesByMaterial == null)
        {
            return;
        }

        // Visualize by batches
        for (MaterialInfo material : materials)
        {
            HashSet<Entity> geometries = entitiesByMaterial.get(material);
            if (geometries != null)
            {
                if (!geometries.isEmpty())
                {
                    final Color3f color = new Color3f(
                        material.red,
                        material.green,
                        material.blue);
                    ComponentVisualizationTask task =
                        new ComponentVisualizationTask(geometries, color);
                    task.setTransparency(material.transparency);
                    visualizer.visualize(task);
                }
            }
        }
        entitiesByMaterial.clear();
        entitiesByMaterial = null;
    }

    private boolean hasVisualization(String name)
    {
        // Deduplication is by display name, so two beams sharing a name get one allowed-region
        // shape.
        for (VisualizationEntity visualEntity : visualEntities)
        {
            if (name.equals(visualEntity.getUserData()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For a beam not yet shown, recomputes its supports and connecting beams and adds them to the
     * caller's sets for colouring. It stores the part of the beam inside its zero-clearance
     * allowed region as a shape named after the beam. No shape is added when the beam has no axis
     * or no allowed region, but the supports and connecting beams are still added.
     */
    private void addVisualization(
        SEntity beam,
        HashSet<Entity> supportingComponents,
        HashSet<Entity> connectingBeams)
    {
        final String name = beam.getDisplayName();
        if (!hasVisualization(name))
        {
            final ArrayList<SEntity> allSupportingComponents = findSupportingComponents(beam);
            final ArrayList<SEntity> allConnectingBeams = findConnectingComponents(
                beam,
                allSupportingComponents);
            supportingComponents.addAll(allSupportingComponents);
            connectingBeams.addAll(allConnectingBeams);

            final Axis beamAxis = Axis.createAxis(beam);
            if (beamAxis != null)
            {
                PolygonBrep allowedArea = createAllowedBrep(
                    beamAxis,
                    allSupportingComponents,
                    allConnectingBeams,
                    0);
                if (allowedArea != null)
                {
                    PolygonBrep overlap = SolidOperation.intersection(
                        new PolygonBrep(beam),
                        allowedArea);

                    final Color3f color = new Color3f(0.75f, 1.0f, 0.0f);
                    BrepEntity visualEntity = new BrepEntity(overlap, color, 0.7f, 1f);
                    visualEntity.setUserData(name);
                    visualEntities.add(visualEntity);
                }
            }
        }
    }

    /**
     * Removes, in place through the iterator, every entity whose search-tree bounds do not
     * intersect the given box.
     */
    private void removeOutsideBounds(HashSet<Entity> selection, Point3d boundsMin, Point3d boundsMax)
    {
        if (selection.isEmpty())
        {
            return;
        }

        final Point3d entityMin = new Point3d();
        final Point3d entityMax = new Point3d();
        for (Iterator<Entity> iterator = selection.iterator(); iterator.hasNext();)
        {
            final Entity entity = iterator.next();
            ModelSearchTreePlugin.getInstance().getBounds(entity, entityMin, entityMax);
            if (!GeomUtils.boundingBoxIntersects(boundsMin, boundsMax, entityMin, entityMax))
            {
                iterator.remove();
            }
        }
    }

    /**
     * Sorts the problem's entities into colour groups: checked beams, their supports, their
     * connecting beams, other involved entities such as blockers, and, when enabled,
     * information-only entities with systems expanded into their related elements. All groups
     * except the beams are then limited to the beams' box, padded by visualizationDistance.
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);

        final Set<Entity> involvedEntities = problem.getInvolvedEntities();
        final Set<Entity> forInformationEntities = problem.getForInformationEntities();
        // Information entities are removed from the involved set, so they are not coloured as
        // problem entities.
        involvedEntities.removeAll(forInformationEntities);

        // The scene box starts inverted, so the first beam's bounds set it.
        final Point3d sceneMin = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        final Point3d sceneMax = new Point3d(
            -Double.MAX_VALUE,
            -Double.MAX_VALUE,
            -Double.MAX_VALUE);
        final Point3d min = new Point3d();
        final Point3d max = new Point3d();
        // minMax holds the same min and max objects that getBounds fills, so each beam's bounds
        // are added to the scene box.
        final Point3d[] minMax = new Point3d[] {min, max};

        HashSet<Entity> beams = new HashSet<>();
        HashSet<Entity> forInfoColumns = new HashSet<>();
        HashSet<Entity> connectingBeams = new HashSet<>();
        HashSet<Entity> otherEntities = new HashSet<>();
        HashSet<Entity> forInfoOtherEntities = new HashSet<>();

        final EntityFilterInterface checkedFilter = getFilterFor(Parameters.rpChecked);
        for (Entity entity : involvedEntities)
        {
            if (checkedFilter.accept(entity) && entity instanceof SEntity)
            {
                final SEntity beam = (SEntity) entity;
                beams.add(beam);

                // Scene bounds
                ModelSearchTreePlugin.getInstance().getBounds(beam, min, max);
                GeomUtils.addToBoundingBox(minMax, sceneMin, sceneMax);

                addVisualization(beam, forInfoColumns, connectingBeams);
            }
            else
            {
                otherEntities.add(entity);
            }
        }

        if (((BooleanParameter) getControlParameter(Parameters.rpShowAllowed.name())).getBooleanValue())
        {
            for (Entity infoEntity : forInformationEntities)
            {
                if (infoEntity instanceof SSystem)
                {
                    forInfoOtherEntities.addAll(
                        infoEntity.getRelated(Groups.class, true, SElement.class, 100));
                }
                else
                {
                    forInfoOtherEntities.add(infoEntity);
                }
            }
        }

        // Pads every axis by visualizationDistance; with the default 3000, a box from x 0 to 6000
        // grows to -3000 to 9000.
        Point3d scenePadding = new Point3d(1.0, 1.0, 1.0);
        scenePadding.scale(visualizationDistance);
        sceneMin.sub(scenePadding);
        sceneMax.add(scenePadding);

        removeOutsideBounds(forInfoOtherEntities, sceneMin, sceneMax);
        removeOutsideBounds(forInfoColumns, sceneMin, sceneMax);
        removeOutsideBounds(connectingBeams, sceneMin, sceneMax);
        removeOutsideBounds(otherEntities, sceneMin, sceneMax);

        // Each group goes into the set of its material; this needs the sets that preVisualize
        // created.
        entitiesByMaterial.get(checkedMaterial).addAll(beams);
        entitiesByMaterial.get(brownMaterial).addAll(forInfoColumns);
        entitiesByMaterial.get(purpleMaterial).addAll(connectingBeams);
        entitiesByMaterial.get(allowedMaterial).addAll(forInfoOtherEntities);
        entitiesByMaterial.get(otherMaterial).addAll(otherEntities);
    }

    /**
     * The constant names are the parameter names passed to the create methods and to
     * getControlParameter.
     */
    private enum Parameters
    {
        rpChecked,
        rpConnecting,
        rpSupporting,
        rpIntersectionArea,
        rpAllowedIntersections,
        rpAllowOnlyThroughBeam,
        rpTolerance,
        rpCheckInclined,
        rpShowAllowed
    }

    /**
     * Per-blocker record built in check. It holds the blocker and its first owning system from the
     * sorted Groups relation, or null. It also holds the forbidden overlap, which is null when the
     * blocker lies only in the allowed region, and the clearance flag.
     */
    private static final class IntersectionInfo
    {
        private final SEntity entity;
        private final SSystem system;
        private final PolygonBrep brep;
        private final boolean clearanceViolated;

        private IntersectionInfo(SEntity entity, PolygonBrep placementBrep, boolean clearance)
        {
            this.entity = entity;
            SortedSet<SSystem> ownerSystems =
                entity.getRelated(Groups.class, false, SSystem.class);
            this.system = ownerSystems.isEmpty() ? null : ownerSystems.first();
            this.brep = placementBrep;
            this.clearanceViolated = clearance;
        }
    }

    /**
     * Length and width are the first two sides of the minimum-area 2D bounding box of the points,
     * in that box's corner order, so length is not guaranteed to be the larger. Height is the z
     * extent, and volume comes from computeVolume. A 400 by 100 by 50 overlap reports the sides
     * 400 and 100 in some order and a height of 50.
     */
    private static final class BrepDimensions
    {
        private final double width;
        private final double height;
        private final double length;
        private final double volume;

        private BrepDimensions(PolygonBrep brep)
        {
            Point3d[] points = brep.getPoints();
            List<Point> points2d = new ArrayList<>();
            for (Point3d point : points)
            {
                points2d.add(new Point(point));
            }
            Point[] boundingBox2D = GeomUtils.minimumAreaBoundingBox2d(points2d);
            Point min = new Point();
            Point max = new Point();
            brep.getBoundingBox(min, max);

            this.length = boundingBox2D[0].distance(boundingBox2D[1]);
            this.width = boundingBox2D[1].distance(boundingBox2D[2]);
            this.height = max.z - min.z;
            this.volume = AllowedBeamIntersectionsRule.computeVolume(brep);
        }
    }

    /**
     * Cell editor that shows the value on a button. A double click starts editing, and pressing
     * the button opens DistanceParamEditorDialog. OK stores the dialog's value and stops editing,
     * while Cancel cancels. The same actionPerformed handles the button and both dialog buttons.
     */
    private static final class DistanceParamEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        private static final long serialVersionUID = 1L;
        private final JButton button;
        private DistanceParamEditorDialog dialog = null;
        private DistanceParam selectedParam = null;
        private JTable table;
        /**
         * Column name of the edited cell, used as the dialog title.
         */
        private String selectedColumn = "";

        private DistanceParamEditor()
        {
            this.button = new JButton();
            button.setBorder(null);
            button.setActionCommand("edit");
            button.addActionListener(this);
            button.setBorderPainted(false);
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column)
        {
            this.table = table;
            this.selectedColumn = this.table.getColumnName(column);
            // Only a DistanceParam value replaces selectedParam; the button text is the value's
            // toString, or empty for null.
            if (value instanceof DistanceParam)
            {
                selectedParam = (DistanceParam) value;
            }

            this.button.setText(value != null ? value.toString() : "");
            return this.button;
        }

        @Override
        public Object getCellEditorValue()
        {
            return this.selectedParam;
        }

        @Override
        public boolean isCellEditable(EventObject anEvent)
        {
            if (anEvent instanceof MouseEvent)
            {
                // Mouse events need a double click; other events follow the default rule of
                // AbstractCellEditor.
                return ((MouseEvent) anEvent).getClickCount() == 2;
            }
            return super.isCellEditable(anEvent);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if ("edit".equals(e.getActionCommand()))
            {
                // Each edit gets a new dialog, centred on the table, with this editor listening to
                // its OK and Cancel buttons.
                dialog = new DistanceParamEditorDialog(selectedColumn, selectedParam);
                dialog.getOkButton().addActionListener(this);
                dialog.getCancelButton().addActionListener(this);
                Ui.centerInContainer(dialog, table);
                dialog.setVisible(true);
            }
            else if (dialog != null)
            {
                // Any action other than edit is treated as a dialog button and told apart by its
                // source. dialog is then cleared, so later events that are not edit are ignored.
                if (e.getSource() == dialog.getOkButton())
                {
                    selectedParam = dialog.getDistanceParam();
                    fireEditingStopped();
                }
                else
                {
                    fireEditingCanceled();
                }
                dialog = null;
            }
        }

        /**
         * Edits one DistanceParam as a choice of length or height plus an integer numerator and
         * denominator. A null parameter starts from 1/5 of height.
         */
        private static final class DistanceParamEditorDialog extends OkCancelDialog
        {
            private static final long serialVersionUID = 1L;
            private final JRadioButton lenghtRB = new JRadioButton(
                RuleLogic.getString(AllowedBeamIntersectionsRule.class, "length"));
            private final JRadioButton heightRB = new JRadioButton(
                RuleLogic.getString(AllowedBeamIntersectionsRule.class, "height"));
            private final JFormattedTextField numerator = new JFormattedTextField(
                DecimalFormat.getIntegerInstance());
            private final JFormattedTextField denominator = new JFormattedTextField(
                DecimalFormat.getIntegerInstance());

            public DistanceParamEditorDialog(String title, DistanceParam distanceParam)
            {
                super(title);

                if (distanceParam == null)
                {
                    distanceParam = new DistanceParam();
                }

                // The radio buttons follow the property string; a property other than length or
                // height selects neither button.
                lenghtRB.setSelected("length".equals(distanceParam.property));
                heightRB.setSelected("height".equals(distanceParam.property));
                numerator.setValue(distanceParam.numerator);
                denominator.setValue(distanceParam.denominator);

                ButtonGroup bg = new ButtonGroup();
                bg.add(lenghtRB);
                bg.add(heightRB);

                initialize();

                // Runs after initialize() and keeps the height the dialog has at that point, while
                // fixing the minimum width at 400 pixels.
                setMinimumSize(new Dimension(400, this.getHeight()));
            }

            @Override
            protected JComponent getCustomComponent()
            {
                JPanel panel = new JPanel(new GridBagLayout());

                // The radio buttons and the label span three grid columns. The numerator, a slash
                // label and the denominator share the last row, and the two fields split the extra
                // width.
                GridBagConstraints gbc = new GridBagConstraints(
                    0,
                    0,
                    3,
                    1,
                    1.0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0),
                    0,
                    0);
                panel.add(lenghtRB, gbc);
                gbc.gridy++;
                gbc.insets = new Insets(5, 0, 0, 0);
                panel.add(heightRB, gbc);
                gbc.gridy++;
                gbc.insets = new Insets(10, 0, 0, 0);
                String fractionName =
                    RuleLogic.getString(AllowedBeamIntersectionsRule.class, "fraction");
                panel.add(new JLabel(fractionName), gbc);
                gbc.gridy++;
                gbc.gridwidth = 1;
                gbc.weightx = 1;
                gbc.weighty = 1;
                panel.add(numerator, gbc);
                gbc.gridx++;
                gbc.weightx = 0;
                gbc.insets = new Insets(10, 10, 0, 0);
                panel.add(new JLabel("/"), gbc);
                gbc.gridx++;
                gbc.weightx = 1;
                panel.add(denominator, gbc);

                return panel;
            }

            private DistanceParam getDistanceParam()
            {
                // The integer formatters return Number values. The DistanceParam constructor
                // clamps the numerator to at least 0 and the denominator to at least 1, so 3/0
                // becomes 3/1. Length is used only when its button is selected; otherwise the
                // result uses height.
                int num = ((Number) this.numerator.getValue()).intValue();
                int denom = ((Number) this.denominator.getValue()).intValue();
                if (lenghtRB.isSelected())
                {
                    return new DistanceParam(num, denom, "length");
                }
                else
                {
                    return new DistanceParam(num, denom, "height");
                }
            }

            @Override
            protected JButton getOkButton()
            {
                return super.getOkButton();
            }

            @Override
            protected JButton getCancelButton()
            {
                return super.getCancelButton();
            }
        }
    }

    /**
     * Immutable fraction of the beam length or height, stored in the area table. serialVersionUID
     * fixes its serialized stream identity.
     */
    private static final class DistanceParam implements Serializable
    {
        private static final long serialVersionUID = 1020529888665852743L;
        private final int numerator;
        private final int denominator;
        private final String property;

        private DistanceParam()
        {
            this.numerator = 1;
            this.denominator = 5;
            this.property = "height";
        }

        private DistanceParam(int numerator, int denominator, String property)
        {
            // A negative numerator becomes 0 and a denominator below 1 becomes 1, so getRatio
            // never divides by zero.
            this.numerator = Math.max(0, numerator);
            this.denominator = Math.max(1, denominator);
            this.property = property;
        }

        @Override
        public String toString()
        {
            // A zero numerator shows as an empty cell. For example, 1/3 of height shows as 1 / 3 *
            // followed by the localized word for height.
            if (this.numerator > 0)
            {
                StringBuilder content = new StringBuilder();
                content.append(numerator);
                content.append(" / ");
                content.append(denominator);
                content.append(" * ");
                content.append(
                    RuleLogic.getString(AllowedBeamIntersectionsRule.class, this.property));
                return content.toString();
            }
            else
            {
                return "";
            }
        }

        private double getRatio()
        {
            return ((double) this.numerator) / this.denominator;
        }

        /** Returns the larger of the minimum value and the ratio of the beam height or length. */
        private static double resolveDistance(
            DistanceParam param,
            double beamLength,
            double beamHeight,
            double minValue)
        {
            // A null param yields the minimum alone, and any property other than height uses the
            // length. With 1/3 of height, height 900 and minimum 200, the result is 300; with
            // height 450 it is 200.
            double resolvedDistance = minValue;
            if (param != null)
            {
                if ("height".equals(param.property))
                {
                    resolvedDistance = Math.max(minValue, param.getRatio() * beamHeight);
                }
                else
                {
                    resolvedDistance = Math.max(minValue, param.getRatio() * beamLength);
                }
            }
            return resolvedDistance;
        }
    }

    /**
     * Inner class because it and AreaPanel call instance methods of the rule. Adds the AreaPanel
     * preview under the standard table editor and repaints it when parameters change or the table
     * selection settles.
     */
    private final class AreaSettingPanel extends TableParameterSettingPanel implements ListSelectionListener
    {
        private AreaPanel areaPanel = null;

        private AreaSettingPanel(TableParameter p)
        {
            super(p);

            getTable().getSelectionModel().addListSelectionListener(this);
        }

        private AreaPanel getAreaPanel()
        {
            if (this.areaPanel == null)
            {
                // The preview panel is created on first use and then reused.
                areaPanel = new AreaPanel();
            }
            return this.areaPanel;
        }

        @Override
        protected Component createValueComponent()
        {
            GridBagConstraints gbc = new GridBagConstraints(
                0,
                0,
                1,
                1,
                1,
                1,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0);
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(super.createValueComponent(), gbc);
            gbc.gridy++;
            panel.add(getAreaPanel(), gbc);
            return panel;
        }

        @Override
        public void notifyParameterChange()
        {
            super.notifyParameterChange();
            getValueComponent().repaint();
        }

        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // Repaints only after a selection change has settled, not while it is still adjusting.
            if (!e.getValueIsAdjusting())
            {
                getValueComponent().repaint();
            }
        }
    }

    /**
     * Preview of the table on a sample beam. All rows are drawn at zero clearance, selected rows
     * in the selection colour and the rest in light green. Each is drawn minus the band that
     * createClearanceArea builds around a centred sample opening.
     */
    private final class AreaPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        private AreaPanel()
        {
            setPreferredSize(new Dimension(100, 100));
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);

            Graphics2D g2 = (Graphics2D) g;

            final LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
            boolean siUnit = lf.getUnitType().isSIUnit();

            // The sample beam is 8000 by 1000 in SI units; otherwise it is 24 by 3 feet, which is
            // 7315.2 by 914.4 mm.
            final double inchDimension = 12.0d * 25.4d;
            double widthExample = siUnit ? 8000d : 24.0d * inchDimension;
            double heightExample = siUnit ? 1000d : 3.0d * inchDimension;

            final Color lightGreen = new Color(0xCBEB7D, false);
            final Color selectionColor = new Color(0x3399FF);

            Rectangle2D.Double beamRectangle =
                new Rectangle2D.Double(0d, 0d, widthExample, heightExample);
            // The sample opening is 10 percent of the beam width and 90 percent of its height,
            // centred horizontally and raised by 5 percent of its own height.
            Rectangle2D.Double areaRectangle =
                new Rectangle2D.Double(0d, 0d, 0.1d * widthExample, 0.9d * heightExample);

            areaRectangle.x += 0.5 * (beamRectangle.width - areaRectangle.width);
            areaRectangle.y += 0.05 * areaRectangle.height;

            JTable table = ((TableParameter) getControlParameter(
                Parameters.rpIntersectionArea.name())).getTable();

            final AffineTransform affineTransform = g2.getTransform();
            final double scaleFactorW = 0.9d * this.getWidth() / beamRectangle.width;
            final double scaleFactorH = 0.8d * this.getHeight() / beamRectangle.height;
            final double scaleFactor = scaleFactorW < scaleFactorH
                ? scaleFactorW
                : scaleFactorH;
            // One scale factor fits 90 percent of the width or 80 percent of the height, whichever
            // is tighter, and the negative y scale makes y point up. In a 100 by 100 panel with SI
            // units the width governs at 0.01125 and the x shift is 400. The beam then spans about
            // 4.5 to 94.5 pixels across and 0.6 to 11.8 pixels down.
            g2.scale(scaleFactor, -scaleFactor);
            g2.translate(
                (scaleFactorW / scaleFactor - 1d) * 0.55d * widthExample + 0.05d * widthExample,
                -1.05 * heightExample);

            // Beam rectangle
            g2.setColor(Color.GRAY);
            g2.fill(beamRectangle);
            g2.setColor(Color.BLACK);
            g2.draw(beamRectangle);

            //Area rectangle outline
            g2.setColor(Color.BLACK);
            g2.draw(areaRectangle);

            Area forbiddenArea = new Area();
            Area selectedArea = new Area();

            Area clearanceArea = createClearanceArea(
                0.5 * beamRectangle.width,
                areaRectangle.width,
                beamRectangle.width,
                beamRectangle.height);
            // Row rectangles are built with beamMinX 0 and zero clearance; the table selection
            // decides each one's fill colour.
            for (int i = 0; i < table.getRowCount(); i++)
            {
                Area rowArea = LayoutPlugin.polygonToArea(
                    createRowRectangle(i, 0, beamRectangle.width, beamRectangle.height, 0.0d));

                if (table.getSelectionModel().isSelectedIndex(i))
                {
                    selectedArea.add(rowArea);
                }
                else
                {
                    forbiddenArea.add(rowArea);
                }
            }
            forbiddenArea.subtract(clearanceArea);
            selectedArea.subtract(clearanceArea);

            g2.setColor(lightGreen);
            g2.fill(forbiddenArea);
            g2.setColor(Color.BLACK);
            g2.draw(forbiddenArea);

            // selected area
            g2.setColor(selectionColor);
            g2.fill(selectedArea);
            g2.setColor(Color.BLACK);
            g2.draw(selectedArea);

            // The transform is restored before drawing the size label, so the text is neither
            // flipped nor scaled; the label is centred on the bottom edge.
            g2.setTransform(affineTransform);

            String lengthText = lf.format(widthExample) + " x " + lf.format(heightExample);
            int textWidth = g2.getFontMetrics(getFont()).stringWidth(lengthText);
            g2.setColor(Color.BLACK);
            g2.drawString(lengthText, getWidth() / 2 - textWidth / 2, getHeight());
        }
    }
}
