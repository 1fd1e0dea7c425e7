/*
 * Checks each component that passes the source filter against the target-filter components that
 * touch it. It counts those targets, measures the clearances between a united solid and each
 * measured entity on the top, side, bottom or any face, and records targets that no source ever
 * reaches. preCheck creates a fresh NeighborSearch and clears the caches, check runs once per
 * entity, and postCheck reports the remaining orphans before clearing again, so one run needs that
 * order. Dimension limits live in a six-column table parameter whose rows are read into
 * requirement objects; the settings panel, the enable-state logic and the distance checks all go
 * through that table. Problems are filed under categories built from the categorization table and
 * carry localized comments assembled from resource keys.
 */
package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.google.common.collect.ArrayListMultimap;
import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.SingleTriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Rule logic whose parameters are created in initialize. Its per-run state is held in transient
 * fields that preCheck rebuilds and postCheck releases.
 */
@ExtensionInterface
public final class ComponentInsideComponentRule extends RuleLogic
{
    /**
     * Value editor fields keyed as "side,surface,min" or "side,surface,max", for example
     * "Inside,Top,min". updateFieldEnabledStates and initUIValuesFromTable look fields up with
     * these keys, so both entries must be registered for every side and surface they visit before
     * either method runs.
     */
    HashMap<String, PositiveOrEmptyValueWithUnitField> valueFields =
        new HashMap<String, PositiveOrEmptyValueWithUnitField>();
    /**
     * Column names of the dimension table. Their order fixes the indexes that readRequirementRow
     * reads and saveDimensionRequirementToTable writes: 0 surface, 1 side, 2 minimum, 3 maximum,
     * and 4 and 5 the flags that switch the minimum and maximum on.
     */
    private static final String[] dimensionColumns = new String[]{
        "surface", "surfaceSide", "minimum", "maximum", "minActive",
        "maxActive"};
    /**
     * Single column of the categorization table; each row names one property that
     * ConstraintUtils.getCategories uses to build a problem's category path.
     */
    private static final String[] categorizationColumns = new String[]{"property"};
    /**
     * Domain restriction used by the default source filter, which selects walls.
     */
    private static final BuildingIndustryDomains[] architectureDomains =
        new BuildingIndustryDomains[]{BuildingIndustryDomains.ARCHITECTURE};

    /**
     * Domain restriction used by the default target filter, which selects columns; a column from
     * either domain is accepted.
     */
    private static final BuildingIndustryDomains[] structuralDomains =
            new BuildingIndustryDomains[]
            {
                    BuildingIndustryDomains.STRUCTURAL_ELEMENTS,
                    BuildingIndustryDomains.STEEL_STRUCTURE
            };
    /**
     * Reference up direction. isCovered treats a polygon as vertical when the absolute dot product
     * of its normal with this vector is below 0.01.
     */
    private static final Vector3d upVector = new Vector3d(0, 0, 1);

    /**
     * Read once per instance from the JVM system property corresponding_components;
     * Boolean.getBoolean yields true only when that property equals "true", ignoring case. When it
     * is set, entities that pass every requirement are linked through the CorrespondingComponents
     * relation.
     */
    private final transient boolean useCorrespondingComponents =
        Boolean.getBoolean("corresponding_components");

    /**
     * Outcome kinds of a neighbor intersection test; check only compares the result against
     * NoIntersection when it decides whether a source stays in a dimension problem.
     */
    enum IntersectionCategory
    {
        Intersection, NoIntersection, Inside, Contains
    }

    /**
     * Cleared after each check.
     */
    private transient ArrayList<DimensionRequirement> activeRequirements = null;

    /** Saves entities which are not targets yet in case of Orphans-option active. */
    private transient TreeSet<SEntity> orphanCandidates = null;

    /** Saves entities which are at least once a target. */
    private transient TreeSet<SEntity> matchedTargets = null;
    /**
     * Neighbor search, recreated before each check.
     */
    private transient NeighborSearch neighborSearch = null;

    /**
     * Outer settings panel, built lazily by getSettingsPanel; the four fields below are its
     * sub-panels, and its anonymous subclass forwards calls to them.
     */
    transient DefaultConstraintSettingsPanel settingsPanel = null;
    private transient DefaultConstraintSettingsPanel componentsPanel = null;
    private transient DefaultConstraintSettingsPanel checkingPanel = null;
    private transient DefaultConstraintSettingsPanel distancePanel = null;
    private transient DefaultConstraintSettingsPanel resultsPanel = null;

    /**
     * Problem kinds. The constant's text is part of each problem id and forms the resource keys
     * "<name>.TypeName" and "<name>.ProblemComment".
     */
    enum Category
    {
        DimensionCategory, NoComponentsCategory, NotEnoughComponentsCategory,
        TooManyComponentsCategory
    }

    /**
     * Parameter identifiers. Each constant's name() is the key passed to getControlParameter.
     * getSettingsPanel registers a listener on every constant, so initialize must have created a
     * parameter for each one.
     */
    enum Parameters
    {
        rpCombineSource,
        rpSourceColor, rpTargetColor,
        rpSourceFilter, rpTargetFilter,
        rpDimensionRequirements,
        rpCheckComponentCounts,
        rpComponentMinCount, rpComponentMaxCount,
        rpCategorization,
        rpCheckInnerComponents, rpCheckOuterComponents,
        rpForbidOrphans
    };

    /**
     * Face of the united solid that a requirement measures against. matchesSurface maps a face
     * normal to Top, Bottom or Side, while Any accepts every face.
     */
    public enum Surface
    {
        Top,
        Side,
        Bottom,
        Any
    }

    /**
     * Position of the measured entity relative to the united solid. Inside and Outside choose the
     * measuring method in getDimension. Orphan only marks the requirement built for unmatched
     * targets, and getDimension returns null for it.
     */
    public enum SurfaceSide
    {
        Outside,
        Inside,
        Orphan
    }

    /**
     * Builds one class filter for each given class. When domains is non-null and non-empty, each
     * filter also requires the component's domain identification to be one of those domains;
     * otherwise the filter matches on the class alone. For example, structuralDomains with SColumn
     * gives one filter that accepts columns whose domain is structural elements or steel
     * structure.
     */
    @SafeVarargs
    private static Vector<ClassAndPropertyFilter> createFilters(
            BuildingIndustryDomains[] domains,
            Class<? extends Entity>... classes)
    {
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        for (Class<? extends Entity> clazz : classes)
        {
            ClassAndPropertyFilter f = new ClassAndPropertyFilter();
            f.setClazz(clazz);
            if (domains != null && domains.length > 0)
            {
                // A new list is built for every filter, so no two filters share a target value
                // list.
                ArrayList<BuildingIndustryDomains> disciplines =
                    new ArrayList<BuildingIndustryDomains>();
                Collections.addAll(disciplines, domains);
                f.setPropertyReference(new IdentificationPropertyReference(
                    IdentificationType.DOMAIN));
                f.setOperator(Operators.ONE_OF);
                f.setTargetValue(disciplines);
            }
            filters.add(f);
        }

        return filters;
    }

    /**
     * Use initialize to create the parameters of the rule here.
     */
    @Override
    public void initialize()
    {
        // Each parameter is created only when it is missing, so values restored with a saved rule
        // survive and repeated calls add nothing. The defaults set below apply to newly created
        // parameters only.
        if (getControlParameter(Parameters.rpCombineSource.name()) == null)
        {
            createBooleanParameter(Parameters.rpCombineSource.name());
        }

        if (getControlParameter(Parameters.rpSourceColor.name()) == null)
        {
            MaterialParameter param =
                createMaterialParameter(Parameters.rpSourceColor.name());
            // Default material that visualize uses for source components; the target color below
            // is used in the same way.
            param.setValue(new MaterialInfo(100, 100, 255, 70));
        }

        if (getControlParameter(Parameters.rpTargetColor.name()) == null)
        {
            MaterialParameter param =
                createMaterialParameter(Parameters.rpTargetColor.name());
            param.setValue(new MaterialInfo(255, 100, 100, 70));
        }

        if (getControlParameter(Parameters.rpSourceFilter.name()) == null)
        {
            FilterParameter param =
                createFilterParameter(Parameters.rpSourceFilter.name());
            // Default sources are walls from the architecture domain.
            param.setValue(createFilters(architectureDomains, SWall.class));
        }

        if (getControlParameter(Parameters.rpTargetFilter.name()) == null)
        {
            FilterParameter param =
                createFilterParameter(Parameters.rpTargetFilter.name());
            // Default targets are columns from the structural or steel domains.
            param.setValue(createFilters(structuralDomains, SColumn.class));
        }

        if (getControlParameter(Parameters.rpDimensionRequirements.name()) == null)
        {
            createTableParameter(Parameters.rpDimensionRequirements.name(), dimensionColumns);
        }

        if (getControlParameter(Parameters.rpCategorization.name()) == null)
        {
            TableParameter categoryParam =
                createTableParameter(Parameters.rpCategorization.name(), categorizationColumns);

            DefaultTableParameterModel model = categoryParam.getTableModel();
            // By default problems are grouped first by storey and then by issue type. "IssueType"
            // is also the extra value offered by the cell editor set up in initCategorization.
            model.addRow(new Vector<Object>(Arrays.asList(IdentificationType.STOREY)));
            model.addRow(new Vector<Object>(Arrays.asList("IssueType")));
        }

        if (getControlParameter(Parameters.rpComponentMinCount.name()) == null)
        {
            createIntegerParameter(Parameters.rpComponentMinCount.name());
        }

        if (getControlParameter(Parameters.rpComponentMaxCount.name()) == null)
        {
            createIntegerParameter(Parameters.rpComponentMaxCount.name());
        }

        if (getControlParameter(Parameters.rpCheckComponentCounts.name()) == null)
        {
            createBooleanParameter(Parameters.rpCheckComponentCounts.name());
        }

        if (getControlParameter(Parameters.rpCheckInnerComponents.name()) == null)
        {
            createBooleanParameter(Parameters.rpCheckInnerComponents.name());
        }

        if (getControlParameter(Parameters.rpCheckOuterComponents.name()) == null)
        {
            createBooleanParameter(Parameters.rpCheckOuterComponents.name());
        }

        if (getControlParameter(Parameters.rpForbidOrphans.name()) == null)
        {
            createBooleanParameter(Parameters.rpForbidOrphans.name());
        }

        // These three calls cast and configure parameters created above, so they must come after
        // the creation blocks.
        initCategorization();
        initDimensionColumns();
        updateComponentCountSelection();
    }

    /**
     * Links the count check box to the minimum and maximum count fields through
     * ComponentSelector.linkParameters. The cast requires rpCheckComponentCounts to hold a
     * BooleanParameter, which initialize creates.
     */
    private void updateComponentCountSelection()
    {
        BooleanParameter checkParameter =
            (BooleanParameter) getControlParameter(Parameters.rpCheckComponentCounts
                .name());
        ConstraintParameter minParameter =
            getControlParameter(Parameters.rpComponentMinCount.name());
        ConstraintParameter maxParameter =
            getControlParameter(Parameters.rpComponentMaxCount.name());

        ComponentSelector.linkParameters(checkParameter, minParameter, maxParameter);
    }

    /**
     * Gives the categorization table its row-adding behavior, its cell editor and its renderer.
     */
    private void initCategorization()
    {
        final TableParameter param =
            (TableParameter) getControlParameter(Parameters.rpCategorization.name());

        param.setSettingParameterPanel(new TableParameterSettingPanel(param)
        {
            @Override
            public void addRow()
            {
                // A new row starts with the component type identification.
                Vector<Object> identType = new Vector<Object>(1);
                identType.add(IdentificationType.TYPE);

                // getSelectedRow returns -1 when nothing is selected, and the row is then
                // appended. Otherwise it is inserted at the selection: with row 1 selected, the
                // new row becomes row 1 and the old row 1 moves to row 2.
                int index = getTable().getSelectedRow();

                DefaultTableParameterModel model =
                    (DefaultTableParameterModel) getTable().getModel();
                if (index != -1)
                {
                    model.insertRow(index, identType);
                }
                else
                {
                    model.addRow(identType);
                }
            }
        });

        // Cells are edited with a categorization editor that offers "IssueType" next to the
        // identification values, and they are rendered as localized strings.
        JTable table = param.getTable();
        String[] rowValues = new String[]{"IssueType"};
        table.setDefaultEditor(Object.class,
            ConstraintUtils.getCategorizationCellEditor(rowValues, this));
        table.setDefaultRenderer(Object.class,
            new ConstraintUtils.LocalizedStringRenderer(this));
    }

    /**
     * Declares the types of the dimension table's columns, widens older tables and then rebuilds
     * the enable flags of every row.
     */
    private void initDimensionColumns()
    {
        TableParameter param =
            (TableParameter) getControlParameter(Parameters.rpDimensionRequirements
                .name());
        DefaultTableParameterModel model = param.getTableModel();
        // Columns 0 and 1 hold the surface and the side, which readRequirementRow reads back as
        // enum names; columns 2 and 3 hold lengths.
        model.setColumnClass(0, Surface.class);
        model.setColumnClass(1, SurfaceSide.class);
        model.setColumnClass(2, LengthFormat.class);
        model.setColumnClass(3, LengthFormat.class);

        // Tables with fewer columns are extended to six columns.
        if (model.getColumnCount() < 6)
        {
            model.setColumnCount(6);
            // Writing the data vector back makes the parameter value carry the two added columns
            // as well.
            param.setValue(model.getDataVector());
        }

        // uses default renderer for columns 4 and 5
        model.setColumnClass(4, Boolean.class);
        model.setColumnClass(5, Boolean.class);

        // Runs last so that it works on a table that already has all six columns.
        refreshSurfaceStates();
    }

    /**
     * Enables or disables the min and max value fields to match each row's flags. Every readable
     * row must have both keys in valueFields.
     */
    void updateFieldEnabledStates()
    {
        for (DimensionRequirement dr : readDimensionRequirements())
        {
            // The key prefix is side, then surface, for example "Outside,Side,".
            String tableRowId = dr.side + "," + dr.surface + ",";
            valueFields.get(tableRowId + "max").setEnabled(dr.maxActive);
            valueFields.get(tableRowId + "min").setEnabled(dr.minActive);
        }
    }

    /**
     * Recomputes the min and max flags of both sides of every surface from the inner and outer
     * check boxes and from the limits already entered, then writes the rows back.
     */
    private void refreshSurfaceStates()
    {
        BooleanParameter checkInnerComponents =
            (BooleanParameter) getControlParameter(Parameters.rpCheckInnerComponents
                .name());
        BooleanParameter checkOuterComponents =
            (BooleanParameter) getControlParameter(Parameters.rpCheckOuterComponents
                .name());

        // The inner and outer check boxes decide which sides may carry limits at all.
        Set<SurfaceSide> checkedSides = new HashSet<SurfaceSide>();
        if (checkInnerComponents.getBooleanValue())
        {
            checkedSides.add(SurfaceSide.Inside);
        }
        if (checkOuterComponents.getBooleanValue())
        {
            checkedSides.add(SurfaceSide.Outside);
        }
        ArrayList<DimensionRequirement> enabledRows =
            readDimensionRequirements();
        HashMap<String, DimensionRequirement> enabledRowsMap =
            new HashMap<String, DimensionRequirement>();

        for (DimensionRequirement dr : enabledRows)
        {
            // Keys look like "Inside,Top"; a later row with the same side and surface replaces an
            // earlier one.
            enabledRowsMap.put(dr.side + "," + dr.surface, dr);
        }

        for (Surface surface : Surface.values())
        {
            DimensionRequirement insideSurface =
                enabledRowsMap.get(SurfaceSide.Inside.toString() + ","
                    + surface);
            DimensionRequirement outsideSurface =
                enabledRowsMap.get(SurfaceSide.Outside.toString() + ","
                    + surface);
            // A missing row starts as an empty requirement, so both sides of every surface are
            // written back below.
            if (insideSurface == null)
            {
                insideSurface =
                    new DimensionRequirement(surface, SurfaceSide.Inside,
                        null, null);
            }
            if (outsideSurface == null)
            {
                outsideSurface =
                    new DimensionRequirement(surface, SurfaceSide.Outside,
                        null, null);
            }
            checkUIStatesForSurface(insideSurface, outsideSurface,
                checkedSides.contains(SurfaceSide.Inside),
                checkedSides.contains(SurfaceSide.Outside));
            // Saving updates the matching row or appends a new one, so after the loop the table
            // has an Inside row and an Outside row for all four surfaces.
            saveDimensionRequirementToTable(insideSurface);
            saveDimensionRequirementToTable(outsideSurface);
        }
    }

    /**
     * Updates UI values from table values
     */
    public void initUIValuesFromTable()
    {
        // Copies each Inside and Outside row's limits into its value fields and clears the fields
        // of any side and surface that has no readable row. Orphan is skipped because no fields
        // exist for it.
        ArrayList<DimensionRequirement> enabledRows =
            readDimensionRequirements();
        HashMap<String, DimensionRequirement> enabledRowsMap =
            new HashMap<String, DimensionRequirement>();

        for (DimensionRequirement dr : enabledRows)
        {
            enabledRowsMap.put(dr.side + "," + dr.surface, dr);
        }

        for (SurfaceSide side : SurfaceSide.values())
        {
            if (side != SurfaceSide.Orphan)
            {
                for (Surface surface : Surface.values())
                {
                    if (enabledRowsMap.get(side + "," + surface) != null)
                    {
                        DimensionRequirement dr =
                            enabledRowsMap.get(side + "," + surface);
                        if (dr == null)
                        {
                            valueFields.get(side + "," + surface + ",min")
                                .setValue(null);
                            valueFields.get(side + "," + surface + ",max")
                                .setValue(null);
                        }
                        else
                        {
                            valueFields.get(side + "," + surface + ",min")
                                .setValue(dr.minimum);
                            valueFields.get(side + "," + surface + ",max")
                                .setValue(dr.maximum);
                        }
                    }
                    else
                    {
                        valueFields.get(side + "," + surface + ",min").setValue(
                            null);
                        valueFields.get(side + "," + surface + ",max").setValue(
                            null);
                    }
                }
            }
        }
    }

    @Override
    public ConstraintSettingsPanel getSettingsPanel()
    {
        // The panel is built once and then reused. The sub-panels are kept in fields because the
        // outer panel's overrides forward to them.
        if (settingsPanel == null)
        {
            componentsPanel = new DefaultConstraintSettingsPanel(this, true);
            componentsPanel.setBorder(BorderFactory
                .createTitledBorder(getString("CheckedComponentsTitle")));
            componentsPanel.addParameter(
                getControlParameter(Parameters.rpSourceFilter.name()),
                0, 1, false);
            componentsPanel.addParameter(
                getControlParameter(Parameters.rpTargetFilter.name()),
                0, 1, false);

            checkingPanel = new DefaultConstraintSettingsPanel(this, true);
            checkingPanel.setBorder(BorderFactory
                .createTitledBorder(getString("CheckingTitle")));
            checkingPanel.addParameter(
                getControlParameter(Parameters.rpForbidOrphans.name()),
                0, 3,
                false, true);
            checkingPanel.addParameter(
                getControlParameter(Parameters.rpCombineSource.name()),
                0, 3,
                false, true);
            checkingPanel.addParameter(
                getControlParameter(Parameters.rpCheckComponentCounts.name()),
                0, 1, false, true);
            checkingPanel.addParameter(
                getControlParameter(Parameters.rpComponentMinCount.name()),
                1, 1, false);
            checkingPanel.addParameter(
                getControlParameter(Parameters.rpComponentMaxCount.name()),
                2, 1, false);

            TableParameter dimensionRequirement =
                (TableParameter) getControlParameter(Parameters.rpDimensionRequirements
                    .name());
            dimensionRequirement
                .setSettingParameterPanel(new DimensionRequirementSettingPanel(
                    this, dimensionRequirement));
            // The custom requirement editor installed on the line above starts out disabled.
            dimensionRequirement.getSettingParameterPanel().setEnabled(false);

            distancePanel = new DefaultConstraintSettingsPanel(this, true);
            distancePanel.setBorder(BorderFactory.createTitledBorder(
                getString("CheckedDistanceTitle")));
            distancePanel.addParameter(
                getControlParameter(Parameters.rpDimensionRequirements.name()),
                0, 2, false);

            resultsPanel = new DefaultConstraintSettingsPanel(this, true);
            resultsPanel.setBorder(BorderFactory
                .createTitledBorder(getString("ResultsTitle")));
            resultsPanel.addParameter(
                getControlParameter(Parameters.rpSourceColor.name()),
                0, 1, false);
            resultsPanel.addParameter(
                getControlParameter(Parameters.rpTargetColor.name()),
                1, 1, false);
            resultsPanel.addParameter(
                getControlParameter(Parameters.rpCategorization.name()),
                0, 3, true);

            // Outer panel that passes setEditable, setConstraintValues and cancelParameterValues
            // on to the four sub-panels.
            settingsPanel = new DefaultConstraintSettingsPanel(this, true)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void setEditable(boolean isEditable)
                {
                    super.setEditable(isEditable);
                    componentsPanel.setEditable(isEditable);
                    checkingPanel.setEditable(isEditable);
                    distancePanel.setEditable(isEditable);
                    resultsPanel.setEditable(isEditable);

                    // Inner and outer component check boxes follow the editable state
                    getControlParameter(Parameters.rpCheckInnerComponents.name())
                        .getSettingParameterPanel().setEnabled(isEditable);
                    getControlParameter(Parameters.rpCheckOuterComponents.name())
                        .getSettingParameterPanel().setEnabled(isEditable);

                    // The count fields become editable only while the count check is on. When the
                    // panel is not editable, this block is skipped and the fields keep the state
                    // the sub-panels gave them.
                    if (isEditable)
                    {
                        boolean checked =
                            ((BooleanParameter) getControlParameter(Parameters.rpCheckComponentCounts
                                .name())).getBooleanValue();
                        getControlParameter(Parameters.rpComponentMaxCount.name()).getSettingParameterPanel().setEnabled(
                            checked);
                        getControlParameter(Parameters.rpComponentMinCount.name()).getSettingParameterPanel().setEnabled(
                            checked);
                    }
                }

                @Override
                public boolean setConstraintValues()
                {
                    // Every sub-panel stores its values; the combined call then returns true.
                    DefaultConstraintSettingsPanel[] panels = new DefaultConstraintSettingsPanel[]{
                        componentsPanel, checkingPanel, distancePanel,
                        resultsPanel};
                    for (DefaultConstraintSettingsPanel panel : panels)
                    {
                        panel.setConstraintValues();
                    }
                    return true;
                }

                @Override
                public void cancelParameterValues()
                {
                    DefaultConstraintSettingsPanel[] panels = new DefaultConstraintSettingsPanel[]{
                        componentsPanel, checkingPanel, distancePanel,
                        resultsPanel};
                    for (DefaultConstraintSettingsPanel panel : panels)
                    {
                        panel.cancelParameterValues();
                    }
                }

                @Override
                public void parameterChanged(ParameterChangedEvent event)
                {
                    super.parameterChanged(event);
                }
            };

            // Every parameter reports its changes to the outer panel, which requires a parameter
            // for each Parameters constant; initialize creates one for each.
            for (int i = 0; i < Parameters.values().length; i++)
            {
                ConstraintParameter p =
                    getControlParameter(Parameters.values()[i].name());
                p.getSettingParameterPanel().addConstraintParameterChangedListener(
                    settingsPanel);
            }

            // Create layout
            GridBagConstraints c = new GridBagConstraints();
            // One column and four rows: components, checking, distance and results. All rows
            // stretch horizontally with 5-pixel insets on the top, left and right. Only the first
            // row is anchored north-west, and the rest are anchored west.
            c.gridx = 0;
            c.gridy = 0;
            c.gridheight = 1;
            c.gridwidth = 1;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.insets = new Insets(5, 5, 0, 5);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.NORTHWEST;
            settingsPanel.add(componentsPanel, c);
            c.anchor = GridBagConstraints.WEST;
            c.gridy = 1;
            settingsPanel.add(checkingPanel, c);
            c.gridy = 2;
            settingsPanel.add(distancePanel, c);
            c.gridy = 3;
            settingsPanel.add(resultsPanel, c);
        }

        return settingsPanel;
    }

    @Override
    public Class< ? extends Entity> getCheckedClass()
    {
        // Any entity type is offered to the rule; getEntityFilter narrows the set.
        return SEntity.class;
    }

    /**
     * Returns the entity filter held by the filter parameter with the given identifier.
     */
    private EntityFilterInterface getFilter(Parameters id)
    {
        return ((FilterParameter) getControlParameter(id.name())).getFilter();
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // Accepts entities that match either filter, so check is also called for components that
        // are only targets and must skip them itself.
        OrFilter orFilter = new OrFilter();
        orFilter.addFilter(getFilter(Parameters.rpSourceFilter));
        orFilter.addFilter(getFilter(Parameters.rpTargetFilter));
        return orFilter;
    }

    /**
     * Each cache is cleared before its reference is dropped, which also empties any list a caller
     * still holds from getActiveDimensionRequirements.
     */
    private void clearCaches()
    {
        if (activeRequirements != null)
        {
            activeRequirements.clear();
            activeRequirements = null;
        }
        if (orphanCandidates != null)
        {
            orphanCandidates.clear();
            orphanCandidates = null;
        }
        if (matchedTargets != null)
        {
            matchedTargets.clear();
            matchedTargets = null;
        }
    }

    @Override
    public void preCheck()
    {
        // A new NeighborSearch per run keeps neighbor data from carrying over between runs.
        // Dropping the requirement cache makes table edits since the last run take effect.
        neighborSearch = new NeighborSearch();
        clearCaches();
    }

    @Override
    public void postCheck()
    {
        // Orphans can only be decided once every source has been checked, because a target missed
        // by one source may be matched by another. Reporting must therefore come before the caches
        // are cleared.
        reportOrphans();
        clearCaches();
    }

    /**
     * Reports each target that was a candidate in some check but never a matched component, one
     * problem per target. Nothing is reported when no candidates were recorded, for example when
     * the orphan option was off.
     */
    private void reportOrphans()
    {
        if (orphanCandidates != null && !orphanCandidates.isEmpty())
        {
            if (matchedTargets != null && !matchedTargets.isEmpty())
            {
                orphanCandidates.removeAll(matchedTargets);
            }

            if (!orphanCandidates.isEmpty())
            {
                for (SEntity entity : orphanCandidates)
                {
                    ArrayList<IssueInfo> issueInfo = new ArrayList<IssueInfo>();
                    TreeSet<SEntity> orphans = new TreeSet<SEntity>();
                    orphans.add(entity);
                    // The dimension starts and ends at the entity's location, so its length is
                    // zero.
                    Dim surfaceDimension = new Dim();
                    surfaceDimension.start.set(entity.getCoordinateSystem()
                        .getTransformation().getLocation());
                    surfaceDimension.end.set(entity.getCoordinateSystem()
                        .getTransformation().getLocation());
                    // A requirement with side Orphan makes describeIssue and getIssueTypeName
                    // choose the orphan texts.
                    DimensionRequirement pseudoDR = new DimensionRequirement(
                        Surface.Any, SurfaceSide.Orphan, 0.0d, 0.0d);
                    // tooClose is false here; describeIssue returns before reading it for orphans.
                    issueInfo.add(new IssueInfo(entity, pseudoDR,
                        surfaceDimension, false));
                    reportDimensionProblem(orphans, issueInfo);
                }
            }
        }
    }

    /**
     * Returns the largest minimum among the active Inside requirements, or 0.0 when there are
     * none. With Inside Top minimum 20 and Inside Side minimum 50, it returns 50. Because it reads
     * the cached active requirements, its result is fixed for the whole run.
     */
    private double maxInsideDistance()
    {
        double maxDistance = 0.0;
        ArrayList<DimensionRequirement> requirements =
            getActiveDimensionRequirements();
        for (DimensionRequirement req : requirements)
        {
            if (req != null && req.side == SurfaceSide.Inside && req.minimum != null)
            {
                maxDistance = Math.max(req.minimum, maxDistance);
            }
        }
        return maxDistance;
    }

    @Override
    public void check(Entity entity)
    {
        SEntity source = (SEntity) entity;

        // Components that pass only the target filter reach this method too, and they return here.
        if (!getFilter(Parameters.rpSourceFilter).accept(source))
        {
            // Only considers source components
            return;
        }

        // A distance of 0.0 finds target components that touch or overlap the source. Each
        // CoverageChecker links the source to one neighbor.
        Collection<CoverageChecker> neighbors =
            neighborSearch.findNeighbors(source,
                getFilter(Parameters.rpTargetFilter), 0.0);

        Set<SEntity> components =
            collectComponents(source, neighbors, false);

        // Parents is the subset of neighbors that the CoverageChecker marks as parent; these are
        // later exempt from Outside requirements.
        SortedSet<SEntity> parents =
            collectComponents(source, neighbors, true);

        if (((BooleanParameter) getControlParameter(Parameters.rpForbidOrphans
            .name())).getBooleanValue())
        {
            // Orphan recording runs before the count and distance checks and does not depend on
            // their results.
            recordOrphans(source, components);
        }

        if (((BooleanParameter) getControlParameter(
            Parameters.rpCheckComponentCounts.name())).getBooleanValue())
        {
            // The count check runs even when no component was found, so a source with none can
            // still produce a NoComponents problem.
            checkComponentCounts(source, components);
        }

        if (!components.isEmpty())
        {
            // The largest inside minimum widens the searches and intersection tests below, so
            // entities that must keep a clearance are still found.
            double insideDistance = maxInsideDistance();
            TreeSet<SEntity> sources = new TreeSet<SEntity>();
            ArrayListMultimap<SEntity, SortedSet<SEntity>> combinedSources =
                ArrayListMultimap.create();
            sources.add(source);

            // Combined mode reverses the check: for each found target, all sources around it are
            // united and measured against that one target.
            if (((BooleanParameter)
                getControlParameter(Parameters.rpCombineSource.name())).
                getBooleanValue())
            {
                for (SEntity component : components)
                {
                    // Looks for source components within insideDistance of the target.
                    Collection<CoverageChecker> componentNeighbors =
                        neighborSearch.findNeighbors(component,
                            getFilter(Parameters.rpSourceFilter),
                            insideDistance);

                    SortedSet<SEntity> componentComponents =
                        collectComponents(component, componentNeighbors,
                            false);
                    SortedSet<SEntity> componentParents =
                        collectComponents(component, componentNeighbors,
                            true);
                    // Put order matters: checkCombinedSources reads index 0 as the sources around
                    // the target and index 1 as its parents.
                    combinedSources.put(component, componentComponents);
                    combinedSources.put(component, componentParents);
                }

                ArrayList<IssueInfo> issueInfo = new ArrayList<IssueInfo>();
                Set<SEntity> goodTargets =
                    (useCorrespondingComponents) ? (new HashSet<SEntity>())
                        : null;

                checkCombinedSources(combinedSources, issueInfo, goodTargets);
                if (useCorrespondingComponents)
                {
                    // sources holds only the current source, so next() returns it.
                    SEntity issueSource = sources.iterator().next();
                    relateCorrespondingComponents(issueSource, goodTargets);
                }
            }
            else
            {
                ArrayList<IssueInfo> issueInfo = new ArrayList<IssueInfo>();
                Set<SEntity> goodTargets =
                    (useCorrespondingComponents) ? (new HashSet<SEntity>())
                        : null;
                // Argument order: the single source forms the united solid, each found target is
                // the measured entity, and the parents are the entities exempt from Outside
                // requirements.
                checkDistances(sources, components, parents,
                    issueInfo, goodTargets);

                if (goodTargets != null)
                {
                    // saves the relations of the valid entities
                    SEntity issueSource = sources.iterator().next();
                    relateCorrespondingComponents(issueSource, goodTargets);
                }

                // The source stays in the problem only if it intersects at least one entity with
                // an issue within insideDistance. Since sources holds one entity, the problem is
                // either reported for that entity or dropped.
                if (!issueInfo.isEmpty())
                {
                    Iterator< ? > iter = sources.iterator();
                    while (iter.hasNext())
                    {
                        SEntity currentSource = (SEntity) iter.next();
                        boolean intersects = false;
                        for (IssueInfo currentIssue : issueInfo)
                        {
                            intersects =
                                neighborSearch.intersect(currentSource,
                                    currentIssue.entity, insideDistance).category != IntersectionCategory.NoIntersection;
                            if (intersects)
                            {
                                break;
                            }
                        }
                        if (!intersects)
                        {
                            iter.remove();
                        }
                    }

                    if (!sources.isEmpty() && issueInfo != null &&
                        !issueInfo.isEmpty())
                    {
                        reportDimensionProblem(sources, issueInfo);
                    }
                }
            }
        }
    }

    /**
     * Collects the other end of each neighbor link into a sorted set, so duplicate neighbors
     * collapse into one entry. With parents true, only neighbors marked as parent are kept.
     */
    private SortedSet<SEntity> collectComponents(
        SEntity entity,
        Collection<CoverageChecker> neighbors,
        boolean parents)
    {
        SortedSet<SEntity> expandedComponents = new TreeSet<SEntity>();

        for (CoverageChecker currentNeighbor : neighbors)
        {
            SEntity componentNeighbor = currentNeighbor.getOther(entity);

            if (!parents || currentNeighbor.isParent(componentNeighbor))
            {
                expandedComponents.add(componentNeighbor);
            }
        }
        return expandedComponents;
    }

    /**
     * Links the top-level aggregates of the source and of each entity that passed, not the parts
     * themselves, through the CorrespondingComponents relation. An empty set adds nothing.
     */
    private void relateCorrespondingComponents(
        SEntity source,
        Set<SEntity> goodTargets)
    {
        if (!goodTargets.isEmpty())
        {
            SEntity sourceRoot = resolveRoot(source);

            for (SEntity target : goodTargets)
            {
                SEntity targetRoot = resolveRoot(target);

                sourceRoot.relate(UserDefinedRelations.CorrespondingComponents,
                    targetRoot);
            }
        }
    }

    /**
     * Walks up the SDecomposes relation until an entity has no parent. Where an entity has several
     * parents, the first in sort order is followed; an entity without parents is its own root.
     */
    private SEntity resolveRoot(SEntity entity)
    {
        SortedSet<SEntity> parents =
            entity.getRelated(SDecomposes.class, false, SEntity.class);
        if (parents.isEmpty())
        {
            return entity;
        }
        else
        {
            // use only first parent
            return resolveRoot(parents.first());
        }
    }

    /**
     * For each target, measures the united solid of the sources around it against that target
     * alone and reports the problems under those sources. Every entry must hold the two sets that
     * check puts in, in that order.
     */
    private void checkCombinedSources(
        ArrayListMultimap<SEntity, SortedSet<SEntity>> combinedSources,
        ArrayList<IssueInfo> issueInfo,
        Set<SEntity> goodTargets)
    {
        ArrayList<SEntity> sources = new ArrayList<SEntity>();
        for (SEntity currentSource : combinedSources.keySet())
        {
            List<SortedSet<SEntity>> currentComponents =
                combinedSources.get(currentSource);
            SortedSet<SEntity> components = currentComponents.get(0);
            SortedSet<SEntity> parents = currentComponents.get(1);

            // The list is reused for each target and always holds just the current target.
            sources.clear();
            sources.add(currentSource);
            ArrayList<IssueInfo> currentIssues = new ArrayList<IssueInfo>();
            // Here the surrounding sources form the united solid and the target is the measured
            // entity; the target's parents are the set exempt from Outside requirements.
            checkDistances(components, sources, parents,
                currentIssues, goodTargets);
            // A problem is reported only when there are sources to name and at least one
            // requirement failed.
            if (!components.isEmpty() && !currentIssues.isEmpty())
            {
                issueInfo.addAll(currentIssues);
                reportDimensionProblem(components, currentIssues);
            }
        }
    }

    /**
     * Called once per checked source. Every target-filter entity not found next to this source
     * becomes an orphan candidate, and the found ones are remembered as matched. postCheck
     * subtracts the matched set, so a target counts as an orphan only if no source found it.
     */
    private void recordOrphans(SEntity entity, Collection<SEntity> components)
    {
        // gets all entities belonging to the targeted filter
        Set<SEntity> findAll = findAllEntities(Parameters.rpTargetFilter, 0.0d);
        // gets all orphans which occur during this check
        Set<SEntity> newOrphans = new TreeSet<SEntity>(findAll);
        // What remains are the target-filter entities that this source did not find.
        newOrphans.removeAll(components);

        if (orphanCandidates == null)
        {
            // lazy initialization
            orphanCandidates = new TreeSet<SEntity>();
        }
        orphanCandidates.addAll(newOrphans);

        if (matchedTargets == null)
        {
            // lazy initialization
            matchedTargets = new TreeSet<SEntity>();
        }
        matchedTargets.addAll(components);
    }

    /**
     * Measures each entity in sources against the united solid of target under every active
     * requirement. It records at most one issue per requirement, marked tooClose for a minimum
     * failure, and adds an entity to goodTargets only when none of its requirements fail. A null
     * issueInfo or goodTargets skips that output.
     */
    public void checkDistances(
        SortedSet<SEntity> target,
        Collection<SEntity> sources,
        Set<SEntity> components,
        ArrayList<IssueInfo> issueInfo,
        Set<SEntity> goodTargets)
    {
        ArrayList<DimensionRequirement> dimensionRequirements =
            getActiveDimensionRequirements();
        // All target entities are merged into one solid, so the distances are measured to their
        // combined shape.
        PolygonBrep targetBrep = Utils3d.createUnionBrep(target);

        for (SEntity source : sources)
        {
            boolean addToGood = true;

            for (DimensionRequirement requirement : dimensionRequirements)
            {
                // Inside requirements apply to every measured entity, while Outside ones are
                // skipped for members of components, such as targets marked as parent.
                if (requirement.side == SurfaceSide.Inside ||
                    !components.contains(source))
                {
                    Dim dim =
                        getDimension(targetBrep, target, source,
                            requirement.surface, requirement.side);

                    // A null dimension, as for the Orphan side, neither fails nor passes the
                    // requirement.
                    if (dim != null)
                    {
                        double dimensionDistance =
                            dim.getRoundedDistance();

                        // The minimum is tested first, so one requirement gives at most one issue.
                        // With minimum 10 and maximum 50, a rounded distance of 8 gives a
                        // too-close issue, 60 gives a too-far issue and 30 gives none.
                        if (requirement.minimum != null &&
                            dimensionDistance < requirement.minimum)
                        {
                            if (issueInfo != null)
                            {
                                issueInfo.add(new IssueInfo(source,
                                    requirement, dim, true));
                            }
                            addToGood = false;
                        }
                        else if (requirement.maximum != null &&
                            dimensionDistance > requirement.maximum)
                        {
                            if (issueInfo != null)
                            {
                                issueInfo.add(new IssueInfo(source,
                                    requirement, dim, false));
                            }
                            addToGood = false;
                        }
                    }
                }
            }

            if (addToGood && goodTargets != null)
            {
                goodTargets.add(source);
            }
        }

        if (issueInfo != null)
        {
            // Sorting fixes the order, and reportDimensionProblem takes the issue type for the
            // category from the first entry.
            Collections.sort(issueInfo);
        }
    }

    /**
     * Returns the dimension between the united solid's requested surface and the measured entity.
     * Inside uses the entity's triangles from the 3D scene. Outside uses the triangles from
     * Utils3d.getTargetTriangles, or the centre of the overlap when there are none. Any other side
     * returns null.
     */
    public Dim getDimension(
        PolygonBrep targetBrep,
        SortedSet<SEntity> targetComponents,
        SEntity source,
        Surface surface,
        SurfaceSide surfaceSide)
    {
        if (surfaceSide == SurfaceSide.Inside)
        {
            SceneModel sceneModel =
                Java3dPlugin.getInstance().getSceneModel();
            // The triangle set is built from the united solid and the requested surface.
            Triangles sourceTriangles = new Triangles(targetBrep, surface);
            TriangleIterator targetTriangles = sceneModel.getTriangleIterator(source);
            Dim surfaceDimension =
                getInsideDimension(sourceTriangles, targetTriangles,
                    surface);
            return surfaceDimension;
        }
        else if (surfaceSide == SurfaceSide.Outside)
        {
            Triangles sourceTriangles = new Triangles(targetBrep, surface);
            TriangleIterator targetTriangles = Utils3d.getTargetTriangles(
                targetBrep, source, surface);
            // When no triangles are available, the overlap of the two solids is used instead.
            if (targetTriangles.size() > 0)
            {
                return getOutsideDimension(targetBrep, sourceTriangles,
                    targetTriangles, surface);
            }
            else
            {
                // The dimension is a zero-length point at the centre of the overlap's bounding
                // box, so its distance is zero and fails only a positive minimum.
                PolygonBrep intersection =
                    new SolidOperation(targetBrep, new PolygonBrep(source),
                        SolidOperation.Type.Intersection).operate();
                Dim dim = new Dim();
                Point3d minBBP = new Point3d();
                Point3d maxBBP = new Point3d();
                intersection.getBoundingBox(minBBP, maxBBP);
                Point3d center =
                new Point3d((minBBP.x + maxBBP.x) / 2.0,
                    (minBBP.y + maxBBP.y) / 2.0, (minBBP.z + maxBBP.z) / 2.0);
                dim.start.set(center);
                dim.end.set(center);
                return dim;
            }
        }
        return null;
    }

    /**
     * Returns the longest dimension, measured from any vertex or any whole triangle of the target
     * triangles, whose line does not pass through the united solid. Returns null when no
     * measurement qualifies or there are no triangles.
     */
    public Dim getOutsideDimension(
        PolygonBrep targetBrep,
        TriangleIterator sourceTriangles,
        TriangleIterator targetTriangles,
        Surface surface)
    {
        Dim maxDimension = null;
        Dim currentDimension = new Dim();

        SingleTriangleIterator currentTriangle = new SingleTriangleIterator();
        SingleTriangleIterator targetTriangle = new SingleTriangleIterator();

        double maxDistance = -1.0;
        while (targetTriangles.hasNext())
        {
            currentTriangle.reset();
            // The source triangles are reset for each target triangle so that every measurement
            // below can run through them again.
            sourceTriangles.reset();

            targetTriangles.next(currentTriangle.p1,
                currentTriangle.p2,
                currentTriangle.p3);
            // Each vertex is measured as a triangle whose three corners are all that point. The
            // whole triangle is measured afterwards, so the farthest vertex or face point can win.
            targetTriangle.set(currentTriangle.p1,
                currentTriangle.p1,
                currentTriangle.p1);
            double currentDistance =
                measureDistance(sourceTriangles, targetTriangle, surface,
                    currentDimension);
            // A result wins only if it exceeds the best so far and its line is not covered.
            // measureDistance returns -1 for no measurement, which can never beat the starting
            // value of -1.
            if (currentDistance > maxDistance &&
                !isCovered(currentDimension, targetBrep))
            {
                // The winning object is kept and a new one is taken, because measureDistance
                // writes its end points into the object it receives.
                maxDimension = currentDimension;
                currentDimension = new Dim();
                maxDistance = currentDistance;
            }

            targetTriangle.set(currentTriangle.p2,
                currentTriangle.p2,
                currentTriangle.p2);
            currentDistance =
                measureDistance(sourceTriangles, targetTriangle, surface,
                    currentDimension);
            if (currentDistance > maxDistance &&
                !isCovered(currentDimension, targetBrep))
            {
                maxDimension = currentDimension;
                currentDimension = new Dim();
                maxDistance = currentDistance;
            }

            targetTriangle.set(currentTriangle.p3,
                currentTriangle.p3,
                currentTriangle.p3);
            currentDistance =
                measureDistance(sourceTriangles, targetTriangle, surface,
                    currentDimension);
            if (currentDistance > maxDistance &&
                !isCovered(currentDimension, targetBrep))
            {
                maxDimension = currentDimension;
                currentDimension = new Dim();
                maxDistance = currentDistance;
            }

            currentDistance =
                measureDistance(sourceTriangles, currentTriangle, surface,
                    currentDimension);
            if (currentDistance > maxDistance &&
                !isCovered(currentDimension, targetBrep))
            {
                maxDimension = currentDimension;
                currentDimension = new Dim();
                maxDistance = currentDistance;
            }
        }

        return maxDimension;
    }

    private boolean isCovered(
    Dim currentDimension,
    PolygonBrep targetBrep)
    {
        // Checks whether the dimension line passes through the target brep

        Point p1 = new Point(currentDimension.getP1());
        // Both end points are projected to z = 0, so the squared distance is the horizontal offset
        // only; below 0.001 the dimension is treated as vertical.
        p1.z = 0.0;
        Point p2 = new Point(currentDimension.getP2());
        p2.z = 0.0;
        double distance = p1.distanceSquared(p2);

        if (distance < 0.001)
        {
            // For a vertical dimension, a box 10 units wide around the start point is searched.
            // Its height runs between the two end heights, pulled in by 0.001 so that faces lying
            // exactly at either end are not found.
            Point3d p = new Point3d(currentDimension.start.x - 5,
                currentDimension.start.y - 5,
                Math.min(currentDimension.start.z, currentDimension.end.z) +
                    0.001);
            Point3d s = new Point3d(currentDimension.start.x + 5,
                currentDimension.start.y + 5,
                Math.max(currentDimension.start.z, currentDimension.end.z) -
                    0.001);

            ArrayList<PolygonBrep.Polygon> results = new ArrayList<PolygonBrep.Polygon>();
            targetBrep.getPolygonBintree().searchBox(p, s, results);

            for (PolygonBrep.Polygon r : results)
            {
                // Any polygon found with a near-horizontal normal, that is a vertical face, counts
                // as covering the line.
                if (Math.abs(r.getNormal().dot(upVector)) < 0.01)
                {
                    // Found a vertical polygon
                    return true;
                }
            }

            // No vertical polygon found
            return false;
        }

        // A 10 by 10 square around the origin in the XY plane, used as the cross-section of a
        // probe solid.
        Point[] topSurface = new Point[]{
            new Point(5.0, 5.0, 0.0), new Point(-5.0, 5.0, 0.0),
            new Point(-5.0, -5.0, 0.0), new Point(5.0, -5.0, 0.0)};

        Point[] boundingEdge =
            this.getDimensionPoints(currentDimension);
        // The probe length is the shortened line from getDimensionPoints, so it stops 0.001 short
        // of each end and does not pick up the faces the dimension ends on.
        double diff =
            boundingEdge[1].distance(boundingEdge[0]);

        GeometryArray extr =
            GeometryFactory.getInstance().createExtrusion(
                topSurface, Collections.EMPTY_LIST,
                new Point[]{new Point(0.0, 0.0, 0.0),
                new Point(0.0, 0.0, diff)});
        PolygonBrep extrBrep =
            new PolygonBrep(extr, null);
        Vector3d offsetVec = new Vector3d(boundingEdge[1]);
        offsetVec.sub(boundingEdge[0]);

        // Moves the probe into a frame whose axis follows the dimension line and whose origin is
        // the shortened start point.
        Matrix4d transform =
            GeomUtils.getOrthonormalCoordinates(offsetVec, boundingEdge[0]);
        extrBrep.transform(new Transform3D(transform));

        PolygonBrep intersection =
            new SolidOperation(targetBrep, extrBrep, SolidOperation.Type.Intersection).operate();

        // The line is covered when the probe overlaps the united solid by more than 125 cubic
        // millimetres converted to internal units; smaller overlaps such as grazed edges are
        // ignored.
        return intersection.getNumberOfPoints() > 0 &&
            (intersection.getVolume() >
                VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(
                    5.0 * 5.0 * 5.0));
    }

    /**
     * Returns copies of both end points moved 0.001 toward each other along the line. For example,
     * a start of (0,0,0) and an end of (0,0,10) give (0,0,0.001) and (0,0,9.999). isCovered calls
     * it only after finding the points apart horizontally, so the direction is defined there.
     */
    private Point[] getDimensionPoints(Dim dimension)
    {
        Point[] boundingEdge = new Point[]{
            new Point(dimension.start), new Point(dimension.end)};
        Vector3d translation = new Vector3d(dimension.end);
        translation.sub(dimension.start);
        translation.normalize();
        double epsilon = 0.001;
        translation.scale(epsilon);
        boundingEdge[0].add(translation);
        boundingEdge[1].sub(translation);

        return boundingEdge;
    }

    /**
     * Writes the closest pair of points into currentDimension and returns their distance, or -1
     * when nothing was measured. Top and Bottom use the vertical distance and also return -1 when
     * the dimension rejects that face; Side uses the horizontal distance; Any uses the full
     * distance.
     */
    static double measureDistance(
        TriangleIterator sourceTriangles,
        TriangleIterator targetTriangle,
        Surface targetSurface,
        Dim currentDimension)
    {
        double distance = -1.0;
        switch (targetSurface)
        {
            case Top :
                distance =
                    GeomUtils.verticalDistance(sourceTriangles,
                        targetTriangle, currentDimension.start,
                        currentDimension.end);
                if (currentDimension.rejectsTop())
                {
                    distance = -1.0;
                }
                break;
            case Bottom :
                distance =
                    GeomUtils.verticalDistance(sourceTriangles,
                        targetTriangle, currentDimension.start,
                        currentDimension.end);
                if (currentDimension.rejectsBottom())
                {
                    distance = -1.0;
                }
                break;
            case Side :
                distance =
                    GeomUtils.horizontalDistance(sourceTriangles,
                        targetTriangle, currentDimension.start,
                        currentDimension.end);
                break;
            default :
                distance =
                    GeomUtils.distance(sourceTriangles, targetTriangle,
                        currentDimension.start, currentDimension.end);
                break;
        }
        // Double.MAX_VALUE from GeomUtils means no pair was measured; it is mapped to -1 so that
        // getOutsideDimension's comparison never picks it.
        if (distance == Double.MAX_VALUE)
        {
            distance = -1;
        }
        return distance;
    }

    /**
     * Fills a new dimension with the closest points for the surface kind and returns it; the
     * distance GeomUtils returns is not used here. Top and Bottom both use the vertical distance,
     * and unlike measureDistance no face is rejected.
     */
    public Dim getInsideDimension(
        TriangleIterator sourceTriangles,
        TriangleIterator targetTriangles,
        Surface surface)
    {
        Dim dimension = new Dim();
        switch (surface)
        {
            case Top :
            case Bottom :
                GeomUtils.verticalDistance(sourceTriangles, targetTriangles,
                    dimension.start, dimension.end);
                    break;
            case Side :
                GeomUtils.horizontalDistance(sourceTriangles, targetTriangles,
                    dimension.start, dimension.end);
                    break;
            default :
                GeomUtils.distance(sourceTriangles, targetTriangles,
                    dimension.start, dimension.end);
                    break;
        }

        return dimension;
    }

    /**
     * Classifies a face by the z part of its normal, with a threshold of 0.9. For example, (0,0,1)
     * is Top, (0,0,-1) is Bottom, and (0.7,0,0.7) is Side because 0.7 is not above 0.9. Any
     * matches every normal.
     */
    static boolean matchesSurface(Vector3d normal, Surface surface)
    {
        if (surface == Surface.Any)
        {
            return true;
        }
        else if (normal.z > 0.9)
        {
            return surface == Surface.Top;
        }
        else if (normal.z < -0.9)
        {
            return surface == Surface.Bottom;
        }

        return surface == Surface.Side;
    }

    /**
     * Reports at most one count problem per source. With minimum 2 and maximum 4: 0 components
     * give NoComponents, 1 gives NotEnough, 5 gives TooMany and 2 to 4 give nothing. With minimum
     * 0, an empty set is tested only against the maximum.
     */
    private void checkComponentCounts(
        SEntity entity,
        Set<SEntity> components)
    {
        IntegerParameter minParam =
            (IntegerParameter) getControlParameter(Parameters.rpComponentMinCount
                .name());
        IntegerParameter maxParam =
            (IntegerParameter) getControlParameter(Parameters.rpComponentMaxCount
                .name());

        int minCount = minParam.getIntValue();
        int maxCount = maxParam.getIntValue();

        Category category = null;

        int numComponents = components.size();
        // The zero case is tested first so that it gets its own category instead of NotEnough.
        if (numComponents == 0 && minCount > 0)
        {
            category = Category.NoComponentsCategory;
        }
        else if (numComponents < minCount)
        {
            category = Category.NotEnoughComponentsCategory;
        }
        else if (numComponents > maxCount)
        {
            category = Category.TooManyComponentsCategory;
        }

        if (category != null)
        {
            reportCountProblem(category, entity, components, minCount,
                maxCount);
        }
    }

    /**
     * Collects every entity of the current model that passes the filter of rp into a sorted set.
     */
    private Set<SEntity> findAllEntities(Parameters rp, double distance)
    {
        TreeSet<SEntity> result = new TreeSet<SEntity>();
        EntityFilterInterface neighborFilter = getFilter(rp);

        result.addAll(Arrays.asList(ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(SEntity.class,
            neighborFilter)));
        return result;
    }

    /**
     * Files one count problem for the source, listing the found components as involved entities.
     */
    private void reportCountProblem(
        Category category,
        Entity source,
        Set<SEntity> components,
        int minCount,
        int maxCount)
    {
        StringBuilder prefix = new StringBuilder();

        String[] categoryNames =
            ConstraintUtils.getCategories(source,
                (TableParameter) getControlParameter(
                    Parameters.rpCategorization.name()),
                    getCategoryTypeName(category));

        // getCategories fills prefix, which then starts the problem id.
        ProblemCategory category3d = getCategories(prefix, categoryNames);

        // The id has the form prefix, "$", the category, "$", the source id, for example
        // "...$TooManyComponentsCategory$42", so each source has at most one problem per category.
        Problem problem =
            createProblem(prefix.toString() +
                "$" + category + "$" +
                source.getId(),
                IssueSeverity.NORMAL);
        problem.setName(source.getDisplayName());
        problem.addEntity(source);
        problem.addInvolvedEntities(components);

        // The localized comment receives the source name, the number of components found, and the
        // minimum and maximum.
        problem.setGeneratedComment(getString(category + ".ProblemComment",
            new Object[]{source.getDisplayName(),
            Integer.valueOf(components.size()),
            Integer.valueOf(minCount), Integer.valueOf(maxCount)}));
        category3d.addIssue(problem);
    }

    /**
     * Files one dimension problem for the given sources, with one comment line per issue. sources
     * and issueInfo must not be empty, because their first entries select the category.
     */
    private void reportDimensionProblem(
        SortedSet<SEntity> sources,
        ArrayList<IssueInfo> issueInfo)
    {
        StringBuilder prefix = new StringBuilder();

        TableParameter param =
            (TableParameter) getControlParameter(Parameters.rpCategorization.name());

        // The category comes from the first source and from the first issue, which is the first
        // after sorting in checkDistances.
        String[] categoryNames =
            ConstraintUtils.getCategories(sources.first(),
                param, getIssueTypeName(issueInfo.get(0)));

        ProblemCategory category3d = getCategories(prefix, categoryNames);

        StringBuilder displayIdBuilder = new StringBuilder();
        StringBuilder problemIdBuilder = new StringBuilder();

        // Sources Wall A and Wall B with ids 7 and 9 give the name "Wall A, Wall B" and the id
        // part "7,9".
        for (SEntity n : sources)
        {
            if (displayIdBuilder.length() > 0)
            {
                displayIdBuilder.append(", ");
            }
            if (problemIdBuilder.length() > 0)
            {
                problemIdBuilder.append(",");
            }
            displayIdBuilder.append(n.getDisplayName());
            problemIdBuilder.append(n.getId());
        }

        Problem problem =
            createProblem(prefix.toString() +
                "$" + Category.DimensionCategory +
                "$" + problemIdBuilder.toString(),
                IssueSeverity.NORMAL);
        problem.setName(displayIdBuilder.toString());
        problem.addInvolvedEntities(sources);

        StringBuilder comment = new StringBuilder();

        for (IssueInfo info : issueInfo)
        {
            // Every entity with an issue is attached to the problem, and each issue adds a line
            // starting with "- ".
            problem.addEntity(info.entity);
            if (comment.length() > 0)
            {
                comment.append('\n');
            }

            comment.append("- ");
            comment.append(describeIssue(info));
        }
        problem.setGeneratedComment(comment.toString());
        category3d.addIssue(problem);
    }

    /**
     * Builds the text for one issue from two resource entries. For an Inside Top issue that is too
     * close, these are "InsideTopComment" with the entity name and dimension, then
     * "MinimumAllowedComment" with the minimum in the current length format. Orphans use
     * "OrphanComment" with just the name.
     */
    private String describeIssue(IssueInfo info)
    {
        if (info.requirement.side == SurfaceSide.Orphan)
        {
            return getString(SurfaceSide.Orphan.name() + "Comment",
                new Object[]{info.entity.getDisplayName()});
        }
        LengthFormat format =
            UnitSettingPlugin.getInstance().getLengthFormat();
        Object[] arguments1 = new Object[]{info.entity.getDisplayName(),
            info.dim.toString()};
        Object[] arguments2 = new Object[]{
            format.format(info.tooClose ? info.requirement.minimum : info.requirement.maximum)};

        String illegalGapMessage =
            info.requirement.side.name() + info.requirement.surface + "Comment";

        String limitMessage =
            info.tooClose ? "MinimumAllowedComment" : "MaximumAllowedComment";

        return getString(illegalGapMessage,
            arguments1) + ' ' + getString(limitMessage, arguments2);
    }

    /**
     * Builds the issue type used for categorization, for example "OutsideSideTooFar.TypeName" or
     * "Orphan.TypeName".
     */
    private String getIssueTypeName(IssueInfo info)
    {
        if (info.requirement.side == SurfaceSide.Orphan)
        {
            return getString(SurfaceSide.Orphan.name() + ".TypeName");
        }

        String messageName =
                info.requirement.side.name() + info.requirement.surface;
        String operatorMessage = info.tooClose ? "TooClose" : "TooFar";

        return getString(messageName + operatorMessage + ".TypeName");
    }

    /**
     * Resource key "<category>.TypeName", for example "NoComponentsCategory.TypeName".
     */
    private String getCategoryTypeName(Category category)
    {
        String messageName =
                category.name();

        return getString(messageName + ".TypeName");
    }

    /**
     * Draws the default visualization and then colors the problem's entities with the source and
     * target materials.
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);
        Visualization.visualize(this, problem, visualizer, (MaterialParameter) getControlParameter(
            Parameters.rpSourceColor.name()), (MaterialParameter) getControlParameter(
            Parameters.rpTargetColor.name()));
    }

        /**
         * Evaluation is possible only when the checked components include at least one source and
         * at least one target. The source filter is tested first, so its comment is shown when
         * both are empty.
         */
        @Override
        public RuleLogic.EvaluationPossibleState isEvaluationPossible()
        {
            Collection< ? extends Entity> entities = getCheckedComponents();
            if (ConstraintUtils.getComponentCount(entities,
                getFilter(Parameters.rpSourceFilter)) == 0)
            {
                FilterParameter sourceFilter =
                    (FilterParameter) getControlParameter(
                    Parameters.rpSourceFilter.name());
                return new RuleLogic.EvaluationPossibleState(false,
                    ConstraintUtils.getCommonIrrelevantComment(
                    sourceFilter));
            }
            else if (ConstraintUtils.getComponentCount(entities,
                getFilter(Parameters.rpTargetFilter)) == 0)
            {
                FilterParameter targetFilter =
                    (FilterParameter) getControlParameter(
                    Parameters.rpTargetFilter.name());
                return new RuleLogic.EvaluationPossibleState(false,
                    ConstraintUtils.getCommonIrrelevantComment(
                    targetFilter));
            }

            return new RuleLogic.EvaluationPossibleState(true, "true");
        }

    /**
     * Reads every row of the dimension table in its displayed order, skipping rows that cannot be
     * read. Limits are returned as stored, even when their flags are off.
     */
    ArrayList<DimensionRequirement> readDimensionRequirements()
    {
        ArrayList<DimensionRequirement> dimensionRequirements =
            new ArrayList<DimensionRequirement>();

        TableParameter param =
            (TableParameter) getControlParameter(Parameters.rpDimensionRequirements.name());
        JTable table = param.getTable();
        for (int row = 0; row < table.getRowCount(); row++)
        {
            DimensionRequirement requirement = readRequirementRow(table, row);
            if (requirement != null)
            {
                dimensionRequirements.add(requirement);
            }
        }

        return dimensionRequirements;
    }

    /**
     * Returns the row for the side and surface with its limits unchanged, or null when there is no
     * matching row.
     */
    public DimensionRequirement getAllDimensionRequirementByType(
        SurfaceSide side,
        Surface surface)
    {
        return findRequirement(side, surface, false);
    }

    /**
     * If the dimension requirement does not contain valid values, null is returned, not the actual
     * requirement.
     * 
     * @param side the surface side
     * @param surface the surface
     * @return the active requirement or null
     */
    public DimensionRequirement getActiveDimensionRequirementByType(
        SurfaceSide side,
        Surface surface)
    {
        return findRequirement(side, surface, true);
    }

    /**
     * Finds the row whose columns 0 and 1 hold the surface and side names. With activeOnly set, it
     * clears any limit whose flag is off and returns null when neither limit remains.
     */
    private DimensionRequirement findRequirement(
        SurfaceSide side,
        Surface surface,
        boolean activeOnly)
    {
        TableParameter param =
            (TableParameter) getControlParameter(Parameters.rpDimensionRequirements.name());
        JTable dimensionRequirements = param.getTable();
        int rowIndex =
            param.getMatchingRow(new String[]{surface.name(), side.name()},
                new int[]{0, 1});
        if (rowIndex < 0)
        {
            return null;
        }

        DimensionRequirement requirement =
            readRequirementRow(dimensionRequirements, rowIndex);
        if (activeOnly && requirement != null)
        {
            if (!requirement.minActive)
            {
                requirement.minimum = null;
            }
            if (!requirement.maxActive)
            {
                requirement.maximum = null;
            }
            if (requirement.minimum == null && requirement.maximum == null)
            {
                requirement = null;
            }
        }

        return requirement;
    }

    /**
     * Built once and then served from the cache until clearCaches runs, so table changes during a
     * check are not seen. A row is kept only when at least one limit is both set and switched on.
     */
    public ArrayList<DimensionRequirement> getActiveDimensionRequirements()
    {
        if (activeRequirements == null)
        {
            activeRequirements = new ArrayList<DimensionRequirement>();

            TableParameter param =
                (TableParameter) getControlParameter(Parameters.rpDimensionRequirements.name());
            JTable dimensionRequirements = param.getTable();
            for (int row = 0; row < dimensionRequirements.getRowCount(); row++)
            {
                DimensionRequirement requirement =
                    readRequirementRow(dimensionRequirements, row);
                if (requirement != null)
                {
                    if (!requirement.minActive)
                    {
                        requirement.minimum = null;
                    }
                    if (!requirement.maxActive)
                    {
                        requirement.maximum = null;
                    }
                    if (requirement.minimum != null || requirement.maximum != null)
                    {
                        activeRequirements.add(requirement);
                    }
                }
            }
        }

        return activeRequirements;
    }

    /**
     * Returns null when the surface or side cell is empty or is not a constant name. The flags are
     * read only from six-column tables; otherwise they keep the values DimensionRequirement's
     * constructor gives them. An empty flag cell counts as false.
     */
    private DimensionRequirement readRequirementRow(
    JTable table,
    int row)
    {
        String surfaceName = (String) table.getValueAt(row, 0);
        if (surfaceName == null)
        {
            return null;
        }

        String surfaceSideName = (String) table.getValueAt(row, 1);
        if (surfaceSideName == null)
        {
            return null;
        }

        Double minimum = (Double) table.getValueAt(row, 2);
        Double maximum = (Double) table.getValueAt(row, 3);
        boolean minActive = false, maxActive = false;
        if (table.getColumnCount() == 6)
        {
            if (table.getValueAt(row, 4) != null)
            {
                minActive = ((Boolean) table.getValueAt(row, 4)).booleanValue();
            }
            if (table.getValueAt(row, 5) != null)
            {
                maxActive = ((Boolean) table.getValueAt(row, 5)).booleanValue();
            }
        }

        Surface surface;
        SurfaceSide direction;
        DimensionRequirement requirement = null;
        try
        {
            surface = Surface.valueOf(surfaceName);
            direction = SurfaceSide.valueOf(surfaceSideName);
            requirement = new DimensionRequirement(surface,
                direction, minimum, maximum);
            if (table.getColumnCount() == 6)
            {
                requirement.setMaxActive(maxActive);
                requirement.setMinActive(minActive);
            }
        }
        catch (Throwable e)
        {
            // Keep the requirement as null.
        }

        return requirement;
    }

    /**
     * Icons shared by all rule instances, keyed by image file name.
     */
    private static final HashMap<String, ImageIcon> iconCache =
        new HashMap<>();

    /**
     * Loads the icon for a side and surface from the res/images folder next to this class. For
     * example, Top, Inside and an empty extension give
     * ".../componentinsidecomponentrule/res/images/Top-Inside.png".
     */
    ImageIcon getIcon(DimensionRequirement dr, String extension)
    {
        String name = dr.surface.name() + "-" + dr.side.name() + "" + extension +
            ".png";
        ImageIcon icon = iconCache.get(name);
        if (icon == null)
        {
            String className = getClass().getName();
            String packageName =
                className.substring(0, className.lastIndexOf('.'));
            String imageName =
                "/" + packageName.replace('.', '/') + "/res/images/" + name;
            icon = Icons.getIcon(imageName);
        }
        return icon;
    }

    /**
     * Sets the min and max flags of both sides of one surface. A side is allowed only when its
     * check box is on. For any surface other than Any, a limit on one side also blocks the other:
     * with both boxes on and only an Inside minimum of 10 entered, both Outside flags turn off and
     * both Inside flags stay on. The Inside flags are computed from the already updated Outside
     * flags.
     */
    public void checkUIStatesForSurface(
        DimensionRequirement insideSurface,
        DimensionRequirement outsideSurface,
        boolean checkInnerComponents,
        boolean checkOuterComponents)
    {
        boolean enableOutsideMin = checkOuterComponents;
        boolean enableOutsideMax = checkOuterComponents;
        boolean enableInsideMin = checkInnerComponents;
        boolean enableInsideMax = checkInnerComponents;

        // If the rule is active "checked" as an Inside or Outside check,
        // whether an inside/outside check field is active depends on the
        // other side containing ranges...
        if (!insideSurface.surface.equals(Surface.Any))
        {
            enableOutsideMin =
                 enableOutsideMin &&
                 (!enableInsideMin ||
                  enableInsideMin && insideSurface.minimum == null) &&
                 (!enableInsideMax ||
                  enableInsideMax && insideSurface.maximum == null);
            enableOutsideMax =
                 enableOutsideMax &&
                 (!enableInsideMin ||
                  enableInsideMin && insideSurface.minimum == null);
            enableInsideMin =
                 enableInsideMin &&
                 (!enableOutsideMin ||
                  enableOutsideMin && outsideSurface.minimum == null) &&
                 (!enableOutsideMax ||
                  enableOutsideMax && outsideSurface.maximum == null);
            enableInsideMax =
                 enableInsideMax &&
                 (!enableOutsideMin ||
                  enableOutsideMin && outsideSurface.minimum == null);
        }

        insideSurface.setMinActive(enableInsideMin);
        insideSurface.setMaxActive(enableInsideMax);
        // insideSurface is dereferenced unconditionally above, so only outsideSurface may be null
        // here.
        if (outsideSurface != null)
        {
            outsideSurface.setMinActive(enableOutsideMin);
            outsideSurface.setMaxActive(enableOutsideMax);
        }
    }

    /**
     * Writes the limits and flags into the row that matches the surface and side, or appends a
     * full six-column row when there is none. A null argument changes nothing.
     */
    public void saveDimensionRequirementToTable(DimensionRequirement surface)
    {
        if (surface == null)
        {
            return;
        }
        TableParameter param =
            (TableParameter) getControlParameter(Parameters.rpDimensionRequirements.name());
        int rowIndex =
            param.getMatchingRow(
                new String[]{surface.surface.name(), surface.side.name()},
                    new int[]{0, 1});

        if (rowIndex < 0)
        {
            param.getTableModel().addRow(
                new Object[]{surface.surface.name(), surface.side.name(),
                surface.minimum, surface.maximum, surface.minActive, surface.maxActive});
        }
        else
        {
            param.getTableModel().setValueAt(surface.minimum, rowIndex, 2);
            param.getTableModel().setValueAt(surface.maximum, rowIndex, 3);
            param.getTableModel().setValueAt(surface.minActive, rowIndex, 4);
            param.getTableModel().setValueAt(surface.maxActive, rowIndex, 5);
        }
    }
}
