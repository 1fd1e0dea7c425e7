/*
 * Checks a building model's external walls and columns against walls that compartmentation derives
 * from spaces, and reports where they disagree. getDefaultPluginTasks requests the
 * building-envelope compartmentation and, when space groups are on, the spaceGrouping
 * classification. preCheck clears checkDone, then check compares the model's isExternal walls and
 * columns with the external walls of filtered spaces and the surrounding walls of filtered space
 * groups, adding problems through the add...Problem helpers. Two boolean parameters switch each
 * comparison on and enable their filter panels, kept in step by parameterChanged and
 * ParametersPanel; ToolsPanel visualizes each wall set or makes one the external set.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The rule is its own entity filter, accepting every entity, and listens to its two boolean
 * parameters' panels. The components it checks come from getExternalWallsAndColumns instead.
 */
@ExtensionInterface
public final class ExternalWallValidation
    extends DefaultRule
    implements
    EntityFilterInterface,
    ParameterChangedListener
{
    /**
     * readObject only runs when this value matches the stream's, because standard Java
     * deserialization rejects a mismatched class before any custom reading.
     */
    private static final long serialVersionUID = -3838654540362884483L;

    /**
     * When true, check builds the "all spaces" set from the external walls of the spaces accepted
     * by cpSpaceFilterParameter; when false that set stays empty.
     */
    private BooleanParameter cpWallsAroundAllSpaces = new BooleanParameter(this,
        "wallsAroundAllSpaces");

    /**
     * Selects the spaces for the all-spaces comparison. The constructor gives it the
     * buildSpaceFilter default, which keeps spaces whose space-group-type identification is
     * undefined.
     */
    private FilterParameter cpSpaceFilterParameter = new FilterParameter(this,
        "cpSpaceFilterParameter");

    /**
     * When true, check builds the space-group set from surrounding walls, and
     * getDefaultPluginTasks also schedules the spaceGrouping classification that the group filter
     * reads.
     */
    private BooleanParameter cpWallsAroundSpaceGroups = new BooleanParameter(this,
        "wallsAroundSpaceGroups");

    /**
     * Selects the spaces for the space-group comparison. The default from buildSpaceGroupFilter
     * keeps spaces whose spaceGrouping classification matches GROSS_AREA.
     */
    private FilterParameter cpSpaceGroupsFilterParameter =
        new FilterParameter(this, "cpSpaceGroupsFilterParameter");

    /**
     * Lets check do its whole-model work on the first call of a pass, since every call would
     * otherwise repeat the same result for each entity. It is transient, so it starts false after
     * deserialization, and preCheck clears it before each pass.
     */
    private transient boolean checkDone;

    public ExternalWallValidation()
    {
        // Construct the default space and space group filters.
        cpSpaceFilterParameter.setValue(buildSpaceFilter(new Vector<ClassAndPropertyFilter>()));
        // Both defaults are built from empty lists, so each filter parameter starts with exactly
        // one default filter.
        cpSpaceGroupsFilterParameter.setValue(
            buildSpaceGroupFilter(new Vector<ClassAndPropertyFilter>()));
    }

    protected void initUiComponents()
    {
        // Registering on the two boolean panels makes toggling either checkbox reach
        // parameterChanged, which then enables or disables the matching filter panel.
        cpWallsAroundAllSpaces
            .getSettingParameterPanel()
            .addConstraintParameterChangedListener(this);
        cpWallsAroundSpaceGroups
            .getSettingParameterPanel()
            .addConstraintParameterChangedListener(this);
    }

    /**
     * Restores the parameters, converting older serialized forms to the current filter
     * parameters.
     */
    private void readObject(ObjectInputStream ois)
    {
        // readObject declares no checked exceptions, so any failure, including IOException and
        // ClassNotFoundException, is passed through rethrow unchanged instead of being wrapped.
        try
        {
            // Reading by name lets a stream that lacks a field yield null for it, and that null is
            // what the migration branches below test for.
            ObjectInputStream.GetField field = ois.readFields();
            this.cpWallsAroundAllSpaces =
                (BooleanParameter)field.get("cpWallsAroundAllSpaces", null);
            this.cpWallsAroundSpaceGroups =
                (BooleanParameter)field.get("cpWallsAroundSpaceGroups", null);
            this.cpSpaceFilterParameter =
                (FilterParameter)field.get("cpSpaceFilterParameter", null);
            this.cpSpaceGroupsFilterParameter =
                (FilterParameter)field.get("cpSpaceGroupsFilterParameter", null);

            // A null space filter means the stream did not carry one. A fresh parameter is
            // created, given the buildSpaceFilter result, and its panel is enabled to match
            // cpWallsAroundAllSpaces, which must have been read above.
            if (this.cpSpaceFilterParameter == null)
            {
                this.cpSpaceFilterParameter = new FilterParameter(this, "cpSpaceFilterParameter");
                ArrayList<ClassAndPropertyFilter> list = new ArrayList<ClassAndPropertyFilter>();
                // The list collects whatever filters the fresh parameter reports. When it stays
                // empty, buildSpaceFilter returns its single IS_UNDEFINED default.
                this.cpSpaceFilterParameter.getFilters(list);
                this.cpSpaceFilterParameter.setValue(buildSpaceFilter(list));
                if (!this.cpWallsAroundAllSpaces.getBooleanValue())
                {
                    cpSpaceFilterParameter.getSettingParameterPanel().setEnabled(false);
                }
                else
                {
                    cpSpaceFilterParameter.getSettingParameterPanel().setEnabled(true);
                }
            }

            // A null space-group filter is rebuilt. If the stream carries the table parameter
            // cpSpaceGroupTypes, its rows are converted into one filter; otherwise the new
            // parameter gets no value set here.
            if (this.cpSpaceGroupsFilterParameter == null)
            {

                this.cpSpaceGroupsFilterParameter =
                    new FilterParameter(this, "cpSpaceGroupsFilterParameter");

                // The stream's own class descriptor is checked first, so the table field is read
                // only when the stream actually contains it.
                if (field
                    .getObjectStreamClass()
                    .getField("cpSpaceGroupTypes") != null)
                {

                    TableParameter tableParam =
                        (TableParameter)field.get("cpSpaceGroupTypes", null);

                    DefaultTableParameterModel model = tableParam.getTableModel();

                    Vector<ClassAndPropertyFilter> newValue =
                        new Vector<ClassAndPropertyFilter>(1);

                    // The converted filter keeps spaces whose spaceGrouping classification is
                    // ONE_OF the table's group types, which is the same classification the default
                    // group filter uses.
                    ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
                    filter.setClazz(SSpace.class);
                    filter.setPropertyReference(new ClassificationPropertyReference(
                        "spaceGrouping"));
                    filter.setOperator(Operators.ONE_OF);

                    ArrayList<Object> targetValue = new ArrayList<Object>(model.getRowCount());
                    // Only column 0 is used, and null or empty-text cells are skipped. For
                    // example, rows A, "" and null give the target list [A].
                    for (int row = 0; row < model.getRowCount(); ++row)
                    {
                        Object objectAtom = model.getValueAt(row, 0);
                        if (objectAtom != null && !objectAtom.toString().isEmpty())
                        {
                            targetValue.add(objectAtom);
                        }
                    }
                    filter.setTargetValue(targetValue);
                    newValue.add(filter);
                    this.cpSpaceGroupsFilterParameter.setValue(newValue);

                    // The old table parameter is removed so it no longer counts as a control
                    // parameter of the rule.
                    removeControlParameter(tableParam);
                }

                // The group filter's panel is enabled only while cpWallsAroundSpaceGroups is true,
                // which is the same rule updateParameterEnablement applies.
                if (!this.cpWallsAroundSpaceGroups.getBooleanValue())
                {
                    cpSpaceGroupsFilterParameter.getSettingParameterPanel().setEnabled(false);
                }
                else
                {
                    cpSpaceGroupsFilterParameter.getSettingParameterPanel().setEnabled(true);
                }
            }

            // Every registered control parameter is removed first, whatever the stream brought.
            // Afterwards the rule holds exactly these four, in this order.
            final ConstraintParameter[] cps = this.getControlParameters();
            for (final ConstraintParameter cp : cps)
            {
                this.removeControlParameter(cp);
            }

            this.addControlParameter(this.cpWallsAroundAllSpaces);
            this.addControlParameter(this.cpSpaceFilterParameter);
            this.addControlParameter(this.cpWallsAroundSpaceGroups);
            this.addControlParameter(this.cpSpaceGroupsFilterParameter);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * With an empty input, the result is a single filter keeping SSpace entities whose
     * space-group-type identification IS_UNDEFINED, that is, spaces not assigned to any group
     * type. A non-empty input is copied element by element first.
     */
    private Vector<ClassAndPropertyFilter> buildSpaceFilter(
        Collection<ClassAndPropertyFilter> filter)
    {
        Vector<ClassAndPropertyFilter> newFilter = new Vector<ClassAndPropertyFilter>(filter.size());
        ClassAndPropertyFilter filter2 = new ClassAndPropertyFilter();
        if (!filter.isEmpty())
        {
            for (ClassAndPropertyFilter classAndPropertyFilter : filter)
            {
                newFilter.add(classAndPropertyFilter);
            }
        }
        else
        {
            filter2.setClazz(SSpace.class);
            filter2.setPropertyReference(
                new IdentificationPropertyReference(IdentificationType.SPACE_GROUP_TYPE));
            filter2.setOperator(Operators.IS_UNDEFINED);
        }
        newFilter.add(filter2);
        return newFilter;
    }

    /**
     * With an empty input, the result is one filter on SSpace whose spaceGrouping classification
     * MATCHES GROSS_AREA. A non-empty input is copied in order, and the new filter2 is not added.
     */
    private Vector<ClassAndPropertyFilter> buildSpaceGroupFilter(
        Collection<ClassAndPropertyFilter> filter)
    {
        Vector<ClassAndPropertyFilter> newFilter = new Vector<ClassAndPropertyFilter>(filter.size());
        ClassAndPropertyFilter filter2 = new ClassAndPropertyFilter();
        if (!filter.isEmpty())
        {
            for (ClassAndPropertyFilter classAndPropertyFilter : filter)
            {
                newFilter.add(classAndPropertyFilter);
            }
        }
        else
        {
            filter2.setClazz(SSpace.class);
            filter2.setPropertyReference(new ClassificationPropertyReference(
                "spaceGrouping"));
            filter2.setOperator(Operators.MATCHES);
            filter2.setTargetValue(SpaceGroupTypes.GROSS_AREA);
            newFilter.add(filter2);
        }
        return newFilter;
    }

    /**
     * The event source is taken to be a ConstraintParameterSettingPanel. Only the two boolean
     * parameters trigger a refresh; changes to the filters themselves are ignored.
     */
    public void parameterChanged(ParameterChangedEvent event)
    {
        ConstraintParameterSettingPanel settingParameterPanel =
            (ConstraintParameterSettingPanel)event.getSource();
        ConstraintParameter cp = settingParameterPanel.getParameter();
        if (cp == cpWallsAroundSpaceGroups || cp == cpWallsAroundAllSpaces)
        {
            updateParameterEnablement();
        }
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        // ParametersPanel re-applies the boolean-driven enablement whenever it becomes editable.
        return new ParametersPanel(this);
    }

    /**
     * Each filter panel is enabled exactly while its boolean is true. For example, with all-spaces
     * on and groups off, only the space filter's panel can be edited.
     */
    private void updateParameterEnablement()
    {
        cpSpaceFilterParameter.getSettingParameterPanel().setEnabled(
            cpWallsAroundAllSpaces.getBooleanValue());
        cpSpaceGroupsFilterParameter.getSettingParameterPanel().setEnabled(
            cpWallsAroundSpaceGroups.getBooleanValue());
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    /**
     * Every entity passes this filter, because the rule chooses what to check in
     * collectComponentsFromModelWithFilter and not through filtering.
     */
    @Override
    public boolean accept(final Entity entity)
    {
        return true;
    }

    protected Class<? extends Entity> getCheckedClass()
    {
        return SBuilding.class;
    }

    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> collection)
    {
        // The checked components are the walls and columns flagged isExternal in the current
        // model, so they are what getComponentsWithProblems and isEvaluationPossible count.
        collection.addAll(getExternalWallsAndColumns());
    }

    @Override
    public void getDefaultPluginTasks(final Collection<PluginTask> collection)
    {
        // The building-envelope compartmentation is always requested, because both
        // findWallsAroundSpaces branches rely on CompartmentationPlugin results.
        collection.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.BuildingEnvelope));
        if (cpWallsAroundSpaceGroups.getBooleanValue())
        {
            collection.add(new ClassificationPluginTask("spaceGrouping"));
        }
        super.getDefaultPluginTasks(collection);
    }

    /**
     * A null severity accepts every severity. A null state returns entities without the
     * INFORMATION state, which leaves out the candidate walls that addNoExternalWallsProblem
     * attaches as INFORMATION.
     */
    @Override
    public Collection<Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity)
    {
        final Collection<Problem> problems = this.getProblems();
        final HashSet<Entity> set = new HashSet<Entity>();
        for (final Problem problem : problems)
        {
            if (severity != null && severity != problem.getSeverity())
            {
                continue;
            }
            Set<Entity> set2;
            if (state != null)
            {
                set2 = problem.getEntitiesWithState(state);
            }
            else
            {
                set2 = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
            }
            set.addAll(set2);
        }
        // Problem entities that are not checked components are dropped, such as the SBuilding
        // entities a NoExternalWalls problem carries when they are not among them.
        set.retainAll(this.getCheckedComponents());
        return set;
    }

    public boolean hasToolsPanel()
    {
        return true;
    }

    public ConstraintToolsPanel getToolsPanel()
    {
        return new ToolsPanel();
    }

    /**
     * The explanation mirrors the two ways isEvaluationPossible can fail: no wall among the
     * checked components, or walls present but both booleans off.
     */
    public String getIrrelevantComment()
    {
        if (ConstraintUtils.getComponentCount(getCheckedComponents(), SWall.class) == 0)
        {
            return getString("IRRELEVANT.noWalls");
        }
        return getString("IRRELEVANT.noParameters");
    }

    @Override
    public boolean isEvaluationPossible()
    {
        // Evaluation needs at least one SWall among the checked external components and at least
        // one comparison switched on. External columns alone are not enough.
        if (ConstraintUtils.getComponentCount(getCheckedComponents(), SWall.class) != 0
            && (cpWallsAroundAllSpaces.getBooleanValue() || cpWallsAroundSpaceGroups.getBooleanValue()))
        {
            return true;
        }
        return false;
    }

    @Override
    public void preCheck()
    {
        // checkDone is cleared before the base preCheck, so the first check call of the new pass
        // does the full comparison.
        checkDone = false;
        super.preCheck();
    }

    /**
     * The entity argument is not used. Each call compares whole-model sets, and once a call
     * reaches its end, checkDone makes later calls in the same pass return at once.
     */
    public void check(Entity comp)
    {
        if (checkDone)
        {
            return;
        }
        Set<Entity> externalWalls = getExternalWallsAndColumns();
        Set<SWall> allSpaceWalls = new HashSet<SWall>();
        // A switched-off comparison leaves its set as an empty HashSet, so the branches below
        // treat it exactly like a comparison that found no walls.
        if (cpWallsAroundAllSpaces.getBooleanValue())
        {
            allSpaceWalls = findWallsAroundSpaces(cpSpaceFilterParameter.getFilter(), false);
        }
        Set<SWall> spaceGroupWalls = new HashSet<SWall>();
        if (cpWallsAroundSpaceGroups.getBooleanValue())
        {
            spaceGroupWalls = findWallsAroundSpaces(cpSpaceGroupsFilterParameter.getFilter(), true);
        }
        int externalWallCount = externalWalls.size();
        // Without external walls, NoExternalWalls is raised in every case; the only difference is
        // which candidate walls are attached. Both sets empty attaches nothing and uses the short
        // description; one non-empty set attaches that set; two non-empty sets attach all-spaces
        // walls only when the sets are equal.
        if (externalWallCount == 0)
        {
            if (allSpaceWalls.size() == 0 && spaceGroupWalls.size() == 0)
            {
                // No external walls exist and also the possible building envelope can not be
                // found.
                addNoExternalWallsProblem((Set<SWall>)null, false);
            }
            else if (allSpaceWalls.size() == 0)
            {
                // There are no external walls. For space groups, there is a possible building
                // envelope available.
                addNoExternalWallsProblem(spaceGroupWalls, true);
            }
            else if (spaceGroupWalls.size() == 0)
            {
                // There are no external walls but a possible building envelope is available
                // for all spaces.
                addNoExternalWallsProblem(allSpaceWalls, true);
            }
            else
            {
                // No external walls but possible building envelope is available.
                if (hasSameEntities(allSpaceWalls, spaceGroupWalls))
                {
                    // Walls around all spaces and gross area walls are the same, so they are
                    // reported as the possible envelope.
                    addNoExternalWallsProblem(allSpaceWalls, true);
                }
                else
                {
                    // The two candidate sets differ, so neither is attached and the 2B description
                    // is used. The differing sets are reported separately further down.
                    addNoExternalWallsProblem((Set<SWall>)null, true);
                }
            }
        }
        else
        {
            // External walls have been defined. Check if either 'walls around all' or
            // 'walls around gross area' equals to external template walls.
            if (hasSameEntities(allSpaceWalls, externalWalls))
            {
                // An exact match with either derived set means the external walls are consistent,
                // so no problem is added.
                return;
            }
            if (hasSameEntities(spaceGroupWalls, externalWalls))
            {
                return;
            }
        }

        // If both types of walls found and external walls do not exist, check that they are
        // the same.
        if (spaceGroupWalls.size() != 0 && allSpaceWalls.size() != 0 && externalWallCount == 0)
        {
            if (!hasSameEntities(spaceGroupWalls, allSpaceWalls))
            {
                // The walls differ.
                addWallsDifferProblems(spaceGroupWalls, allSpaceWalls);
            }
        }

        // From here the external walls match neither set. An empty derived set is passed as null,
        // so addWallsAroundAbcProblems creates no problem for it and picks its phrase from which
        // sets are null. For example, external {W1,W2}, all-spaces {W1,W2,W3} and groups off give
        // space-group null, phrase ABC1, and problems for the external and all-spaces lists.
        if (externalWallCount > 0)
        {
            if (spaceGroupWalls.size() == 0)
            {
                // Avoid having empty list due to 'no existing walls around gross area'.
                spaceGroupWalls = null;
            }
            if (allSpaceWalls.size() == 0)
            {
                // Avoid having empty list due to 'no existing walls around all spaces'.
                allSpaceWalls = null;
            }
            addWallsAroundAbcProblems(externalWalls, spaceGroupWalls, allSpaceWalls);
        }
        checkDone = true;
    }

    /**
     * Reads the isExternal flag of every SWall and SColumn in the current model. The TreeSet
     * orders entities by their natural ordering, so entities that compare equal are kept once.
     */
    private Set<Entity> getExternalWallsAndColumns()
    {
        TreeSet<Entity> set = new TreeSet<Entity>();
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        Enumeration e = model.getEntities(SWall.class);
        while (e.hasMoreElements())
        {
            SWall w = (SWall)e.nextElement();
            if (w.isExternal.getBooleanValue())
            {
                set.add(w);
            }
        }
        Enumeration e2 = model.getEntities(SColumn.class);
        while (e2.hasMoreElements())
        {
            SColumn c = (SColumn)e2.nextElement();
            if (c.isExternal.getBooleanValue())
            {
                set.add(c);
            }
        }
        return set;
    }

    /**
     * Returns the walls around the spaces accepted by the given filter.
     */
    private HashSet<SWall> findWallsAroundSpaces(
        EntityFilterInterface entityFilter, boolean findSurroundingWalls)
    {
        final HashSet<SWall> walls = new HashSet<SWall>();
        final HashSet<SSpace> spaces = new HashSet<SSpace>();
        // The filter may accept non-space entities, so only SSpace instances are collected, from
        // the rule's target model.
        final Enumeration spaceE = getTargetModel().getEntities(Entity.class, entityFilter);
        while (spaceE.hasMoreElements())
        {
            final Entity e = (Entity)spaceE.nextElement();
            if (e instanceof SSpace)
            {
                spaces.add((SSpace)e);
            }
        }
        // Space groups use the walls surrounding the selected spaces, while the all-spaces
        // comparison uses the external walls of those spaces, and the two can differ.
        if (findSurroundingWalls)
        {
            // Get walls surrounding the spaces.
            CompartmentationPlugin.getInstance().getSurroundingWalls(spaces, walls);
        }
        else
        {
            // Get external walls of the spaces.
            CompartmentationPlugin.getInstance().getExternalWalls(spaces, walls);
        }
        return walls;

    }

    /**
     * Get external walls and columns defined by property sets.
     */
    private Set getPsetExternalWallsAndColumns()
    {
        // Builds the same kind of set as getExternalWallsAndColumns, but from the IsExternal
        // property in the elements' property sets instead of their isExternal flag. The tools
        // panel shows it as the fourth row.
        TreeSet externalWalls = new TreeSet();
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        Enumeration wallEnum = model.getEntities(SWall.class);
        while (wallEnum.hasMoreElements())
        {
            SWall wall = (SWall)wallEnum.nextElement();
            if (isPsetExternal(wall))
            {
                externalWalls.add(wall);
            }
        }
        Enumeration columnEnum = model.getEntities(SColumn.class);
        while (columnEnum.hasMoreElements())
        {
            SColumn column = (SColumn)columnEnum.nextElement();
            if (isPsetExternal(column))
            {
                externalWalls.add(column);
            }
        }
        return externalWalls;
    }

    /**
     * Checks if the element is an external element.
     */
    private boolean isPsetExternal(SElement elem)
    {
        // These are the IFC common property set names. Every element that is not an SColumn is
        // looked up under the wall set.
        String psetName;
        if (elem instanceof SColumn)
        {
            psetName = "Pset_ColumnCommon";
        }
        else
        {
            psetName = "Pset_WallCommon";
        }
        IProperty prop = elem.getExtensionProperty(psetName);
        // A missing property set, a missing IsExternal property or a non-boolean one all count as
        // not external.
        if (prop instanceof PropertySet)
        {
            PropertySet ps = (PropertySet)prop;
            Property p = ps.getProperty("IsExternal");
            if (p instanceof BooleanProperty)
            {
                BooleanProperty bp = (BooleanProperty)p;
                return bp.getBooleanValue();
            }
        }
        return false;
    }

    /**
     * Since sets hold no duplicates, equal sizes plus every element of set1 being contained in
     * set2 means the two sets are equal. Two empty sets compare equal. Containment uses set2's own
     * lookup, which is hashing for a HashSet and ordering for a TreeSet.
     */
    private boolean hasSameEntities(final Set set1, final Set set2)
    {
        if (set1.size() != set2.size())
        {
            return false;
        }
        boolean isSame = true;
        for (final Object component : set1)
        {
            if (!set2.contains(component))
            {
                isSame = false;
            }
            if (!isSame)
            {
                break;
            }
        }
        return isSame;
    }

    /**
     * Raises a MAJOR problem on every SBuilding of the current model. Given walls are attached
     * with the INFORMATION state as a suggested envelope.
     */
    private void addNoExternalWallsProblem(Set<SWall> walls, boolean descriptionForm2)
    {
        final ProblemCategory cat = this.getCategory("NoExternalWalls");
        cat.setName(this.getString("NoExternalWallsCat"));
        final Problem problem = this.createProblem("NoExternalWalls", IssueSeverity.MAJOR);
        problem.setName(this.getString("NoExternalWallsName"));
        Enumeration e =
            ProductModelHandlingPlugin.getInstance().getCurrentModel()
                .getEntities(SBuilding.class);
        while (e.hasMoreElements())
        {
            problem.addEntity((SBuilding)e.nextElement());
        }
        if (walls != null)
        {
            problem.addInvolvedEntities(walls, DecisionState.INFORMATION);
        }
        String comment = this.getString("NoExternalWallsDesc");
        // The base description is extended only in form 2: with suggested walls (2A) or without
        // them (2B). For example, check passes null with form 2 when both derived sets exist but
        // differ.
        if (descriptionForm2)
        {
            if (walls == null)
            {
                comment = comment + " " + this.getString("NoExternalWallsDesc2B");
            }
            else
            {
                comment = comment + " " + this.getString("NoExternalWallsDesc2A");
            }
        }
        problem.setGeneratedComment(comment);
        cat.addIssue(problem);
    }

    /**
     * Adds two MINOR problems under one category, one listing the space-group walls and one
     * listing the all-spaces walls, so each set can be selected separately.
     */
    private void addWallsDifferProblems(Set<SWall> spaceGroupWalls, Set<SWall> allSpaceWalls)
    {
        final ProblemCategory cat2 = this.getCategory("WallsAroundAllAndGroupsDiffer");
        cat2.setName(this.getString("WallsAroundAllAndGroupsDifferCat"));
        String name = "WallsAroundAllAndGroupsDifferGrossAreaWalls";
        Problem problem = this.createProblem(name, IssueSeverity.MINOR);
        problem.setName(this.getString("WallsAroundAllAndGroupsDifferName1"));
        problem.addInvolvedEntities(spaceGroupWalls);
        problem.setGeneratedComment(this.getString("WallsAroundAllAndGroupsDifferDesc1"));
        cat2.addIssue(problem);
        name = "WallsAroundAllAndGroupsDifferAllSpacesWalls";
        problem = this.createProblem(name, IssueSeverity.MINOR);
        problem.setName(this.getString("WallsAroundAllAndGroupsDifferName2"));
        problem.addInvolvedEntities(allSpaceWalls);
        problem.setGeneratedComment(this.getString("WallsAroundAllAndGroupsDifferDesc2"));
        cat2.addIssue(problem);
    }

    /**
     * The phrase defaults to ABC3, used when both derived sets are present. A null space-group set
     * selects ABC1, which also covers both sets being null, and otherwise a null all-spaces set
     * selects ABC2.
     */
    private void addWallsAroundAbcProblems(final Set<Entity> templateWalls,
        Set<SWall> spaceGroupWalls, Set<SWall> allSpaceWalls)
    {
        String foundWallsString = this.getString("ABC3");
        if (spaceGroupWalls == null)
        {
            foundWallsString = this.getString("ABC1");
        }
        else if (allSpaceWalls == null)
        {
            foundWallsString = this.getString("ABC2");
        }

        // Set the description of the problem to match the constraint definition.
        Object[] spaceArgs = {foundWallsString};

        final ProblemCategory wallsCat = this.getCategory("WallsAroundABCDifferFromExtWalls");
        String catName =
            MessageFormat.format(this.getString("WallsAroundABCDifferFromExtWallsCat"), spaceArgs);
        // The formatted name's first character is upper-cased so it starts with a capital even
        // when the format begins with the inserted phrase. The format must therefore produce a
        // non-empty string.
        wallsCat.setName(
            Character.toUpperCase(catName.charAt(0))
                + catName.substring(1));
        String name = "WallsAroundABCDifferFromExtWallsExtWalls";
        // Add problem to category including external wall lists.
        Problem problem = this.createProblem(name, IssueSeverity.NORMAL);
        problem.setName(this.getString("WallsAroundABCDifferFromExtWallsName1"));
        problem.addInvolvedEntities(templateWalls);
        problem
            .setGeneratedComment(MessageFormat.format(
                this.getString("WallsAroundABCDifferFromExtWallsDesc1"), spaceArgs));
        wallsCat.addIssue(problem);

        if (spaceGroupWalls != null)
        {
            name = "WallsAroundABCDifferFromExtWallsGrossAreaWalls";
            problem = this.createProblem(name, IssueSeverity.NORMAL);
            problem.setName(this.getString("WallsAroundABCDifferFromExtWallsName2"));
            problem.addInvolvedEntities(spaceGroupWalls);
            problem
                .setGeneratedComment(MessageFormat.format(
                    this.getString("WallsAroundABCDifferFromExtWallsDesc2"), spaceArgs));
            wallsCat.addIssue(problem);
        }

        if (allSpaceWalls != null)
        {
            name = "WallsAroundABCDifferFromExtWallsAllSpacesWalls";
            problem = this.createProblem(name, IssueSeverity.NORMAL);
            problem.setName(this.getString("WallsAroundABCDifferFromExtWallsName3"));
            problem.addInvolvedEntities(allSpaceWalls);
            problem
                .setGeneratedComment(MessageFormat.format(
                    this.getString("WallsAroundABCDifferFromExtWallsDesc3"), spaceArgs));
            wallsCat.addIssue(problem);
        }
    }

    /**
     * Shows only the problem's involved entities, using the same task as the tools panel, so walls
     * attached as INFORMATION are shown too.
     */
    @Override
    public void visualize(final Problem problem, final VisualizerInterface vi)
    {
        final Set<Entity> involvedEntities = problem.getInvolvedEntities();
        vi.visualize(new WallVisualizationTask(involvedEntities));
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    private static class WallVisualizationTask
        extends VisualizationTask
    {
        private final Set<Entity> entities;

        public WallVisualizationTask(final Set<Entity> entities)
        {
            this.entities = entities;
        }

        /**
         * Footprints and all other elements are hidden first, so that only the given entities and
         * the fills that ConstructionUtils finds in their walls stay visible.
         */
        public void visualize(final VisualizationInterface vi)
        {
            vi.setFootprintsVisible(false);
            vi.setVisible(false);

            vi.setVisible(entities, true);

            HashSet<SElement> set = new HashSet<SElement>();
            ConstructionUtils.getFillsFromWalls(entities, set);
            vi.setVisible(set, true);
        }
    }

    /**
     * Panel with buttons for visualizing the wall sets, setting them as external and opening
     * the compartmentation view.
     */
    private class ToolsPanel
        extends ConstraintToolsPanel
        implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        private final JLabel label1 = new JLabel(ExternalWallValidation.this.getString("ToolsPanel.EXTERNAL_WALLS"));

        private final JLabel label2 = new JLabel(ExternalWallValidation.this.getString("ToolsPanel.GROSS_AREA_WALLS"));

        private final JLabel label3 = new JLabel(ExternalWallValidation.this.getString("ToolsPanel.ALL_SPACES_WALLS"));

        private final JLabel label4 = new JLabel(ExternalWallValidation.this.getString("ToolsPanel.ORIGINAL_WALLS"));

        private final JButton showButton1 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.VISUALIZE"));

        private final JButton showButton2 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.VISUALIZE"));

        private final JButton showButton3 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.VISUALIZE"));

        private final JButton showButton4 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.VISUALIZE"));

        private final JButton setButton1 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.SET_EXTERNAL"));

        private final JButton setButton2 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.SET_EXTERNAL"));

        private final JButton setButton3 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.SET_EXTERNAL"));

        private final JButton setButton4 = new JButton(ExternalWallValidation.this.getString("ToolsPanel.SET_EXTERNAL"));

        private final String message = ExternalWallValidation.this.getString("ToolsPanel.MESSAGE");

        private final JButton compartmentationButton =
            new JButton(
                CompartmentationPlugin.getInstance().getView().getName(),
                CompartmentationPlugin.getInstance().getView().getIcon());

        /**
         * The grid has labels in column 0 and show buttons in column 1 for rows 0 to 3, set
         * buttons in column 2 for rows 1 to 3 only, and the compartmentation button across row 4.
         * setButton1 is given a listener but is never placed.
         */
        private ToolsPanel()
        {
            this.setLayout(new GridBagLayout());
            GridBagConstraints c1 =
                new GridBagConstraints(
                    0,
                    0,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            GridBagConstraints c12 =
                new GridBagConstraints(
                    0,
                    1,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            GridBagConstraints c13 =
                new GridBagConstraints(
                    0,
                    2,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            GridBagConstraints c14 =
                new GridBagConstraints(
                    0,
                    3,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            GridBagConstraints c2 =
                new GridBagConstraints(
                    1,
                    0,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            GridBagConstraints c22 =
                new GridBagConstraints(
                    1,
                    1,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            GridBagConstraints c23 =
                new GridBagConstraints(
                    1,
                    2,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            GridBagConstraints c24 =
                new GridBagConstraints(
                    1,
                    3,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0),
                    0,
                    0);
            // A horizontal weight of 1.0 on column 2 sends the spare width to the right edge,
            // which keeps the grid packed at the left.
            GridBagConstraints c3 =
                new GridBagConstraints(
                    2,
                    1,
                    1,
                    1,
                    1.0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 10),
                    0,
                    0);
            GridBagConstraints c32 =
                new GridBagConstraints(
                    2,
                    2,
                    1,
                    1,
                    1.0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 10),
                    0,
                    0);
            GridBagConstraints c33 =
                new GridBagConstraints(
                    2,
                    3,
                    1,
                    1,
                    1.0,
                    0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 10),
                    0,
                    0);
            // Both weights are 1.0 on the last row, so it takes the remaining height and the rows
            // above stay at the top.
            GridBagConstraints c4 =
                new GridBagConstraints(
                    0,
                    4,
                    3,
                    1,
                    1.0,
                    1.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(10, 10, 10, 10),
                    0,
                    0);
            this.add(label1, c1);
            this.add(label2, c12);
            this.add(label3, c13);
            this.add(label4, c14);
            this.add(showButton1, c2);
            this.add(showButton2, c22);
            this.add(showButton3, c23);
            this.add(showButton4, c24);
            this.add(setButton2, c3);
            this.add(setButton3, c32);
            this.add(setButton4, c33);
            this.add(compartmentationButton, c4);
            this.showButton1.addActionListener(this);
            this.showButton2.addActionListener(this);
            this.showButton3.addActionListener(this);
            this.showButton4.addActionListener(this);
            this.setButton1.addActionListener(this);
            this.setButton2.addActionListener(this);
            this.setButton3.addActionListener(this);
            this.setButton4.addActionListener(this);
            this.compartmentationButton.addActionListener(this);
        }

        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // Collect walls/columns to be visualized.
            Set entities = null;
            boolean shouldDeclareExternal = false;
            // Each show or set button maps to one of four wall sets. Row 1 is the space-group
            // surrounding walls, row 2 the all-spaces external walls and row 3 the property-set
            // walls.
            if (e.getSource() == showButton1)
            {
                entities = getExternalWallsAndColumns();
            }
            else if (e.getSource() == showButton2)
            {
                entities =
                    findWallsAroundSpaces(cpSpaceGroupsFilterParameter.getFilter(), true);
            }
            else if (e.getSource() == showButton3)
            {
                entities = findWallsAroundSpaces(cpSpaceFilterParameter.getFilter(), false);
            }
            else if (e.getSource() == showButton4)
            {
                entities = getPsetExternalWallsAndColumns();
            }
            else if (e.getSource() == setButton1)
            {
                entities = getExternalWallsAndColumns();
                shouldDeclareExternal = true;
            }
            else if (e.getSource() == setButton2)
            {
                entities =
                    findWallsAroundSpaces(cpSpaceGroupsFilterParameter.getFilter(), true);
                shouldDeclareExternal = true;
            }
            else if (e.getSource() == setButton3)
            {
                entities = findWallsAroundSpaces(cpSpaceFilterParameter.getFilter(), false);
                shouldDeclareExternal = true;
            }
            else if (e.getSource() == setButton4)
            {
                entities = getPsetExternalWallsAndColumns();
                shouldDeclareExternal = true;
            }

            else if (e.getSource() == compartmentationButton)
            {
                // Opening the view leaves entities null, so nothing below runs for this button.
                final CompartmentationPlugin plugin = CompartmentationPlugin.getInstance();
                final DefaultView view = plugin.getView();
                Application.getApplication().getPerspective().showView(view);
            }

            if (entities != null)
            {

                // For a set button, the current external elements missing from the new set are
                // unflagged, and if anything changes, every element of the new set is flagged. For
                // example, current {A,B} and new {A,C} unflags B and then flags A and C, while
                // current {A,B} and new {B,A} changes nothing.
                if (shouldDeclareExternal)
                {
                    // Get current external Entitys and declare external entitys not in the
                    // new sets as non-external.
                    Set<Entity> extEntities = getExternalWallsAndColumns();
                    // Differing sizes already count as a change, because the new set may add
                    // elements even when none is removed.
                    boolean changes = extEntities.size() != entities.size();
                    for (Entity comp : extEntities)
                    {
                        if (comp instanceof SElement && !entities.contains(comp))
                        {
                            CompartmentationPlugin.setExternalElement((SElement)comp, false, true);
                            changes = true;
                        }
                    }
                    if (changes)
                    {
                        // Set the entities of the new set as external.
                        for (Object comp : entities)
                        {
                            if (comp instanceof SElement)
                            {
                                CompartmentationPlugin.setExternalElement((SElement)comp,
                                    true,
                                    true);
                            }
                        }

                        // After a change, the compartmentation panel is refreshed and the model is
                        // marked modified so the new flags are saved.
                        CompartmentationPlugin.getInstance().getPanel().update();
                        ProductModelHandlingPlugin.getInstance().setModelModified(true);
                    }
                }
                if (!shouldDeclareExternal)
                {
                    boolean empty = entities.isEmpty();
                    // An empty set shows the information message instead of an empty
                    // visualization. The dialog title comes from showButton1, whose text is the
                    // same VISUALIZE string used by every show button.
                    if (empty)
                    {
                        JOptionPane.showMessageDialog(this, message, showButton1.getText(),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    else
                    {
                        VisualizationPlugin.getInstance().getVisualizer()
                                .visualize(new WallVisualizationTask(entities));
                    }
                }
            }
        }
    }

    /**
     * Panel with constraint parameters.
     */
    private class ParametersPanel
        extends DefaultConstraintSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * This panel is the one createSettingsPanel builds with the rule itself, which is why
         * setEditable can cast it back to ExternalWallValidation.
         */
        private Constraint constraint;

        public ParametersPanel(final Constraint constraint)
        {
            super(constraint);
            this.constraint = constraint;
        }

        @Override
        public void setEditable(boolean editable)
        {
            // After the base class applies editability, the filter panels are re-enabled only
            // where their boolean is on. Making the panel read-only skips this step.
            super.setEditable(editable);

            if (editable)
            {
                ((ExternalWallValidation)constraint).updateParameterEnablement();
            }
        }
    }
}
