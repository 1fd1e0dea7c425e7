/*
 * Checks that walls bounding fire compartments, and the doors and windows filling their openings,
 * have types listed in a user table of fire resisting component types, with one column each for
 * walls, doors and windows. preCheck records whether the model has any fire compartments, and
 * accept uses that flag to pick the storeys containing walls that check then walks wall by wall.
 * Fire walls with unlisted types, their unlisted fills and their unfilled openings are reported as
 * major. When checkOthers is set, listed types on ordinary walls and their fills are reported as
 * minor needless components. collectComponentsFromModelWithFilter widens the checked set with
 * walls, openings and fills, and visualize shows the walls hosting problem doors and windows as
 * transparent.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

@ExtensionInterface
public class FireWallsDoorsWindowsConstraint extends DefaultRule implements EntityFilterInterface {
    static final long serialVersionUID = 272817458230486497L;

    /**
     * Table of accepted fire resisting type names; its column order must match wallColumn,
     * doorColumn and windowColumn, since isTypeListed reads cells by those indices. With zero rows
     * no type is ever listed, so every fire wall and each of its fills is reported missing.
     */
    TableParameter cpFireComponents = new TableParameter(this, "fireComponents", new String[] {
                                                             "wall", "door", "window"
                                                         });

    /**
     * When true, walls that are not fire walls are also checked for needless listed components,
     * and every wall is gathered in collectComponentsFromModelWithFilter.
     */
    BooleanParameter cpCheckOthers = new BooleanParameter(this, "checkOthers");

    /**
     * Written only by preCheck and read by accept, so preCheck must run before storeys are
     * filtered for the flag to match the model. Being transient, it is false after deserialization
     * until preCheck runs again.
     */
    transient boolean hasFireCompartments;

    /**
     * Column indices into cpFireComponents, in the same order as its column names.
     */
    private static int wallColumn = 0, doorColumn = 1, windowColumn = 2;

    public FireWallsDoorsWindowsConstraint() {
        // Add constraint specific requirements
        cpFireComponents.setDataSourceRequirement(DataSourceRequirements.FIRE_RESISTING_COMPONENT_TYPES);
    }

    /**
     * Java serialization calls this private hook; defaultReadObject restores the non-transient
     * fields, and hasFireCompartments comes back false.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Always add the requirement again after loading, since the
        // constructor is not run on deserialization.
        cpFireComponents.setDataSourceRequirement(DataSourceRequirements.FIRE_RESISTING_COMPONENT_TYPES);
    }

    /**
     * The structure of this check is a bit unusual compared to the normal
     * entity-by-entity check since here we actually need to check if there are
     * fire compartments in the model. Hence, we select all instances of the
     * building storey class and then using a cached variable, check whether the
     * building storey contains any fire compartments or not.
     */
    protected Class<SBuildingStorey> getCheckedClass() {
        return SBuildingStorey.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter() {
        // The rule is its own filter, so accept decides which storeys reach check.
        return this;
    }

    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> tasks) {
        super.getDefaultPluginTasks(tasks);
        // Adds a fire-compartment compartmentation task to the inherited defaults; preCheck, check
        // and isFireWall all depend on fire compartments being present in the model.
        tasks.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.FireCompartment));
    }

    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> components) {
        // The inherited collection runs first; each collected entity is then treated as a
        // container whose contained walls are examined.
        super.collectComponentsFromModelWithFilter(components);

        // We will include walls, empty openings in fire walls, doors, and windows
        Set<SEntity> set = new HashSet<SEntity>();

        // Example: an empty table, or checkOthers on, gathers every wall; a table with rows and
        // checkOthers off gathers only fire walls and what fills them.
        boolean checkAllWalls =
            cpFireComponents.getTableModel().getRowCount() == 0 || cpCheckOthers.getBooleanValue();
        Iterator<Entity> iter = components.iterator();
        while (iter.hasNext()) {
            // getRelated returns an untyped sorted set, so it is cast through SortedSet<?>; the
            // SWall filter argument keeps only walls.
            SortedSet<SWall> swalls = (SortedSet<SWall>) (SortedSet<?>) (iter.next()).getRelated(
                    SContains.class, true, SWall.class);
            for (SWall swall : swalls) {
                boolean fireWall = isFireWall(swall);
                if (!checkAllWalls && !fireWall) {
                    continue;
                }
                // A fire wall is always gathered, listed or not; other walls reach this point only
                // when every wall is being gathered.
                set.add(swall);

                SortedSet<SOpening> openings =
                    (SortedSet<SOpening>) (SortedSet<?>) swall.getRelated(SVoids.class, false, SOpening.class);
                for (SOpening opening : openings) {
                    SortedSet<?> fills = opening.getRelated(SFills.class, false);

                    // Unfilled openings are gathered only for fire walls, matching checkFireWall,
                    // which reports them only there.
                    if (fills.size() == 0) {
                        if (fireWall) {
                            set.add(opening);
                        }
                    } else {
                        // Only the first fill of an opening is looked at; fills that are neither
                        // doors nor windows are not gathered.
                        SEntity fill = (SEntity) fills.first();
                        if (fill instanceof SDoor) {
                            set.add((SDoor) fill);
                        } else if (fill instanceof SWindow) {
                            set.add((SWindow) fill);
                        }
                    }
                }
            }
        }
        // The set removes duplicates among the added walls, openings and fills before they join
        // the components.
        components.addAll(set);
    }

    /**
     * Column classes make the table pick a per-class editor, so each column gets a combo box
     * listing the model's wall, door or window types.
     */
    protected void initUiComponents() {
        DefaultTableParameterModel uiModel = cpFireComponents.getTableModel();
        uiModel.setColumnClass(wallColumn, SWallType.class);
        uiModel.setColumnClass(doorColumn, SDoorType.class);
        uiModel.setColumnClass(windowColumn, SWindowType.class);
        AbstractComboBoxPanelModel wallTypeModel =
            ConstraintUtils.getTypeListModel(SWallType.class);
        AbstractComboBoxPanelModel doorTypeModel =
            ConstraintUtils.getTypeListModel(SDoorType.class);
        AbstractComboBoxPanelModel windowTypeModel =
            ConstraintUtils.getTypeListModel(SWindowType.class);

        // The custom panel's addRow inserts a row whose wall cell is preset.
        cpFireComponents.setSettingParameterPanel(new FireComponentsSettingPanel(cpFireComponents));
        cpFireComponents.getTable().setDefaultEditor(
                SWallType.class,
                new ComboBoxPanelCellEditor(wallTypeModel, wallTypeModel, true));
        cpFireComponents.getTable().setDefaultEditor(
                SDoorType.class,
                new ComboBoxPanelCellEditor(doorTypeModel, doorTypeModel, true));
        cpFireComponents.getTable().setDefaultEditor(
                SWindowType.class,
                new ComboBoxPanelCellEditor(windowTypeModel, windowTypeModel, true));
    }

    /**
     * Replaces every row of t with the first three columns of each row of the data source table.
     * Each cell is cast to String, so a non-String cell throws ClassCastException.
     */
    public void convertDataSourceSolution(DataSourceSolution data, TableParameter t) {
        DefaultTableParameterModel fromModel = data.getTableModel();
        DefaultTableParameterModel toModel = t.getTableModel();
        toModel.setRowCount(0);
        for (int row = 0; row < fromModel.getRowCount(); row++) {
            Vector<Object> vector = new Vector<>();
            for (int col = 0; col < 3; col++) {
                String value = (String) fromModel.getValueAt(row, col);
                // col always equals the vector's size here, so this inserts at the end.
                vector.add(col, value);
            }
            toModel.addRow(vector);
        }
    }

    @Override
    public boolean isEvaluationPossible() {
        // Evaluation needs at least one wall in the target model; otherwise getIrrelevantComment
        // explains why the rule does not apply.
        if (getTargetModel().getComponentCount(SWall.class, true) > 0) {
            return true;
        }
        return false;
    }

    public String getIrrelevantComment() {
        return ConstraintUtils.getCommonIrrelevantComment(false, new Class[] {SWall.class});
    }

    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public void preCheck() {
        // With no fire compartments anywhere, a single model-wide problem is raised and the flag
        // stays false, so accept rejects every storey and check never runs.
        if (getTargetModel().getComponentCount(SFireCompartment.class, true) == 0) {
            reportNoFireZones(null);
            hasFireCompartments = false;
        } else {
            hasFireCompartments = true;
        }
    }

    @Override
    public Collection<Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity) {
        // A problem is skipped when a severity is given and differs. With a null state, entities
        // not marked INFORMATION are taken; otherwise only entities in that state.
        Collection<Problem> problems = this.getProblems();
        HashSet<Entity> componentsWithProblems = new HashSet<Entity>();

        for (Problem problem : problems) {
            if (severity != null && severity != problem.getSeverity()) {
                continue;
            }
            Collection<Entity> entities;
            if (state != null) {
                entities = problem.getEntitiesWithState(state);
            } else {
                entities = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
            }
            for (Entity entity : entities) {
                // Buildings are left out because the no-fire-compartment problem attaches the
                // building, which is not a component of its own.
                if (!(entity instanceof SBuilding)) {
                    componentsWithProblems.add(entity);
                }
            }
        }
        return componentsWithProblems;
    }

    @Override
    public boolean accept(Entity e) {
        // Storeys without contained walls are skipped, as are all storeys when preCheck found no
        // fire compartments.
        return hasFireCompartments
                && ((SBuildingStorey) e).getRelated(SContains.class, true, SWall.class).size() > 0;
    }

    /**
     * Checks the fire walls of a storey (see
     * {@link SFireCompartment#isFireWall(SWall)}). A storey without fire
     * compartments is reported.
     * 
     * A fire wall whose type is not listed as a fire resisting component is
     * reported, as are the doors and windows filling its openings whose types
     * are not listed. Openings in a fire wall that have no filling are
     * reported as well.
     * 
     * If checking other walls is enabled, listed fire resisting components in
     * walls that are not fire walls are reported as needless.
     */
    public void check(Entity e) {
        // The cast holds because the checked class is SBuildingStorey and accept casts the same
        // way.
        SBuildingStorey storey = (SBuildingStorey) e;
        SortedSet<?> fires =
            storey.getRelated(SContains.class, true, SFireCompartment.class);
        // A storey with no fire compartments of its own is reported and its walls are not checked,
        // even when other storeys have compartments.
        if (fires.size() == 0) {
            reportNoFireZones(storey);
            return;
        }
        SortedSet<SWall> walls =
            (SortedSet<SWall>) (SortedSet<?>) storey.getRelated(SContains.class, true, SWall.class);

        for (SWall w : walls) {
            checkFireWall(w);
        }
    }

    /**
     * A fire wall is checked for unlisted types in itself and its fills; an ordinary wall is
     * checked only when checkOthers is on.
     */
    private void checkFireWall(SWall w) {
        if (isFireWall(w)) {
            if (!isTypeListed(w.getType(true), wallColumn)) {
                reportMissingFireComponent(w);
            }

            SortedSet<SOpening> openings =
                (SortedSet<SOpening>) (SortedSet<?>) w.getRelated(SVoids.class, false, SOpening.class);
            for (SOpening opening : openings) {
                SortedSet<?> fills = opening.getRelated(SFills.class, false);
                if (fills.size() == 0) {
                    reportOpeningInFireWall(w, opening);
                } else {
                    SEntity fill = (SEntity) fills.first();
                    String typeName = fill.getType(true);
                    // Any fill that is not a window is matched against the door column, so another
                    // fill class is looked up among door types.
                    int typeColumn = fill instanceof SWindow ? windowColumn : doorColumn;
                    if (!isTypeListed(typeName, typeColumn)) {
                        reportMissingFireComponent(fill);
                    }
                }
            }
        } else if (cpCheckOthers.getBooleanValue()) {
            checkNonFireWall(w);
        }
    }

    /**
     * Returns {@code true} if type name {@code typeName} is in column
     * {@code column} in fire resisting components list.
     */
    boolean isTypeListed(String typeName, int column) {
        // Each row's cell in the given column is matched against the type name with
        // ConstraintUtils.isValueIncluded; null cells are skipped, and an empty table returns
        // false.
        DefaultTableParameterModel model = this.cpFireComponents.getTableModel();
        for (int row = 0; row < model.getRowCount(); ++row) {
            if (model.getValueAt(row, column) != null
                    && ConstraintUtils.isValueIncluded(
                            (String) model.getValueAt(row, column), typeName, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike checkFireWall, unfilled openings are not reported here; only listed types on the wall
     * and on the first fill of each opening count as needless.
     */
    private void checkNonFireWall(SWall w) {
        if (isTypeListed(w.getType(true), wallColumn)) {
            reportNeedlessFireComponent(w);
        }

        for (SOpening opening : (SortedSet<SOpening>) (SortedSet<?>) w.getRelated(SVoids.class, false, SOpening.class)) {
            if (opening.getRelated(SFills.class, false).size() > 0) {
                SEntity fill = (SEntity) opening.getRelated(SFills.class, false).first();
                String typeName = fill.getType(true);
                int typeColumn = fill instanceof SWindow ? windowColumn : doorColumn;
                if (isTypeListed(typeName, typeColumn)) {
                    reportNeedlessFireComponent(fill);
                }
            }
        }
    }

    private boolean isFireWall(SWall wall) {
        return SFireCompartment.isFireWall(wall);
    }

    private void reportMissingFireComponent(SEntity entity) {
        String typeName = entity.getType(true);
        // The key carries the type name, for example a type named W1 gives NOT_FIRE_COMPONENT_W1,
        // so each type gets its own key.
        Problem p = createProblem("NOT_FIRE_COMPONENT_" + typeName, IssueSeverity.MAJOR);
        Object name = SEntity.getLocalizedClassName(entity.getClass());
        Object[] names = new Object[] {
                name, typeName
        };
        p.setName(getString("issueNoFireComponentsName", names));
        p.addEntity(entity);
        p.setGeneratedComment(getString("issueNoFireComponentsDesc", names));
        // The category key joins the prefix with the localized class name, giving one category per
        // entity class such as walls or doors.
        ProblemCategory cat = getCategory("NOT_FIRE_COMPONENT" + names[0]);
        cat.addIssue(p);
        cat.setName(getString("catNoFireComponents", names));
    }

    private void reportNeedlessFireComponent(SEntity e) {
        String typeName = e.getType(true);
        // Needless components are only minor, while missing ones are major.
        Problem p = createProblem("NEEDLES_FIRE_COMPONENT_" + typeName, IssueSeverity.MINOR);
        Object name = SEntity.getLocalizedClassName(e.getClass());
        Object[] names = new Object[] {
                name, typeName
        };
        p.setName(getString("issueFireComponentsName", names));
        p.addEntity(e);
        p.setGeneratedComment(getString("issueFireComponentsDesc", names));
        ProblemCategory cat = getCategory("NEEDLES_FIRE_COMPONENT" + names[0]);
        cat.addIssue(p);
        cat.setName(getString("catFireComponents", names));
    }

    private void reportOpeningInFireWall(SWall wall, SOpening o) {
        // The key uses the wall's toString, giving one problem key per wall; both the wall and the
        // unfilled opening are attached.
        Problem p = createProblem("OPENINGS_IN_FIRE_WALL_" + wall.toString(), IssueSeverity.MAJOR);
        p.setName(getString("issueEmptyOpeningsName", new Object[] {wall.getDisplayName()}));
        p.addEntity(wall);
        p.addEntity(o);
        p.setGeneratedComment(getString("issueEmptyOpeningsDesc"));
        ProblemCategory cat = getCategory("OPENINGS_IN_FIRE_WALL");
        cat.addIssue(p);
        cat.setName(getString("catOpenings"));
    }

    private void reportNoFireZones(final SBuildingStorey storey) {
        // Without a storey the key is NO_WALL_ENCLOSURES, the model-wide case from preCheck; with
        // one, the storey's toString is appended so each storey has its own key.
        String problemKey = "NO_WALL_ENCLOSURES";
        if (storey != null) {
            problemKey += storey.toString();
        }

        Problem p = createProblem(problemKey, IssueSeverity.NORMAL);

        if (storey == null) {
            p.setName(getString("issueNoFireZonesName"));
            // The model's building is attached in the model-wide case, which
            // getComponentsWithProblems later leaves out.
            p.addEntity(this.getTargetModel().find(SBuilding.class));
            p.setGeneratedComment(getString("issueNoFireZonesDesc"));
        } else {
            Object[] names = new Object[] {storey.getDisplayName()};
            p.setName(getString("issueNoFireZonesInStoreyName", names));
            p.addEntity(storey);
            p.setGeneratedComment(getString("issueNoFireZonesInStoreyDesc", names));
        }
        String parentKey = "INADEQUATE_INFO";
        String catKey = "NO_FIRE_ZONES_CAT";
        ProblemCategory parent = getCategory(parentKey);
        // The category is nested under an inadequate-information parent, and both get their
        // display names here.
        ProblemCategory cat = getSubCategory(catKey, parent);
        cat.addIssue(p);
        cat.setName(getString("catNoFireZones"));
        parent.setName(getString("catInadequateInfo"));
    }

    private final class FireComponentsSettingPanel extends TableParameterSettingPanel {

        private FireComponentsSettingPanel(TableParameter parameter) {
            super(parameter);
        }

        public void addRow() {
            // A new row has only its first cell, the wall column, set to this value.
            String defaultCheckedCellValue = "*";
            DefaultTableParameterModel tableModel = cpFireComponents.getTableModel();
            Vector<Object> vector = new Vector<>(1);
            vector.add(defaultCheckedCellValue);
            tableModel.addRow(vector);
            // Lets listeners of the parameter see the added row.
            notifyParameterChange();
        }
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer) {
        // The inherited visualization runs first; this method then adds the host walls.
        super.visualize(problem, visualizer);

        Set<?> involvedEntities = problem.getInvolvedEntities();
        Set<SEntity> fills = new HashSet<>(101);

        for (Object involvedEntity : involvedEntities) {
            // Only doors and windows are collected, since only they have host walls to find.
            if (involvedEntity instanceof SWindow || involvedEntity instanceof SDoor) {
                fills.add((SEntity) involvedEntity);
            }
        }

        Set<SWall> usedWalls = new HashSet<>(101);
        // Fills the usedWalls set with the walls that host the collected doors and windows.
        ConstructionUtils.getWallsFromFills(fills, usedWalls);
        // Walls already in the problem are removed, so only host walls not part of the problem are
        // drawn transparent.
        usedWalls.removeAll(involvedEntities);

        if (!usedWalls.isEmpty()) {
            visualizer.visualize(new TransparentVisualizationTask(usedWalls));
        }
    }
}
