/*
 * Checks building spaces against free floor space requirements set per space classification, files
 * each failure as a problem in a three-level category tree, and can draw a chosen problem in 3D. A
 * two-column table parameter maps classification patterns to requirement arrays, and accept and
 * requirementsFor use it to pick the spaces and the requirements that apply to each. A check run
 * calls preCheck first, which builds the five handlers, then check for each accepted space, which
 * passes every requirement to the handler for its kind, and finally postCheck. Each handler writes
 * the requirement's parameters into the keys of the problems it creates. visualize later parses
 * such a key back with a matcher to find the table requirement to draw.
 */
package com.renlerex.rules.accessibility;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibleArea;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.LayoutRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.furniture.FurnitureDistanceRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.furniture.FurnitureSideRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.space.FreeCircleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.space.FreeCorridorRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.space.FreeRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.space.FreeSpaceRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.RequirementCellEditor;
import com.renlerex.saf.plugins.accessibilityplugin.visualizations.AreaVisualizationTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationVisualizationTask;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.media.j3d.Transform3D;
import javax.swing.JTable;
import javax.vecmath.Color3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Rule that checks that a required room related free floor space area is available.
 */
@ExtensionInterface
public class FreeFloorSpaceRule extends DefaultRule implements EntityFilterInterface
{
    /**
     * Fixed stream identifier, so saved rules stay readable while the serialized fields keep a
     * compatible layout.
     */
    private static final long serialVersionUID = -4560395512463511376L;

    /**
     * Classification used to name spaces; accept, check, getIrrelevantComment and the category
     * names all read it, and while it has no classification no space is collected or checked.
     */
    private ClassificationParameter rpSpaceClassification =
        new ClassificationParameter(this, "rpSpaceClassification");

    /**
     * Furniture classification parameter; it is handed to every furniture side and distance
     * requirement, and FurnitureFilter reads it to recognise furniture inside a space.
     */
    private ClassificationParameter rpFurnitureClassification =
        new ClassificationParameter(this, "rpFurnitureClassification");

    /**
     * Column 0 holds a classification pattern and column 1 a requirement or an array of
     * requirements; rows are matched against a space's classification string in requirementsFor.
     */
    private TableParameter cpFloorRequirements =
        new TableParameter(this, "cpFloorRequirements", new String[] {"classification", "requirement"});

    // Handlers are created lazily and not serialized
    private transient RequirementHandler[] handlers = null;

    /**
     * Custom deserialization that restores missing parameters and relinks furniture requirements
     * to this rule's furniture classification parameter after reading.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Restores the non-transient fields; handlers stays null here because it is transient, and
        // ensureHandlers rebuilds it on the next preCheck or visualize.
        in.defaultReadObject();
        // A stream that did not hold the space classification parameter leaves the field null, so
        // a fresh one bound to this rule is created.
        if (rpSpaceClassification == null) {
            rpSpaceClassification = new ClassificationParameter(this, "rpSpaceClassification");
        }
        if (rpFurnitureClassification == null) {
            rpFurnitureClassification =
                new ClassificationParameter(this, "rpFurnitureClassification");
        }
        // Each furniture requirement in the table must point at the same furniture classification
        // parameter as the rule, so every row is walked and the reference is set again.
        DefaultTableParameterModel model = cpFloorRequirements.getTableModel();
        for (int row = 0; row < model.getRowCount(); row++) {
            // Rows whose classification cell is an empty string are skipped; a null cell still
            // counts as non-empty here because equals is called on the literal.
            if (!"".equals(model.getValueAt(row, 0))) {
                Object obj = model.getValueAt(row, 1);
                if (obj != null) {
                    // A cell may hold an array or a single requirement, because initUiComponents
                    // only wraps single values later, so both forms are handled.
                    if (obj instanceof Object[]) {
                        Object[] arr = (Object[])obj;
                        for (int i = 0; i < arr.length; i++) {
                            // Only the two furniture requirement kinds hold a classification
                            // reference; free space requirements in the same array are left
                            // untouched.
                            if (arr[i] instanceof FurnitureSideRequirement) {
                                ((FurnitureSideRequirement)arr[i]).
                                    setFurnitureClassificationParameter(rpFurnitureClassification);
                            } else if (arr[i] instanceof FurnitureDistanceRequirement) {
                                ((FurnitureDistanceRequirement)arr[i]).
                                    setFurnitureClassificationParameter(rpFurnitureClassification);
                            }
                        }
                    } else if (obj instanceof FurnitureSideRequirement) {
                        ((FurnitureSideRequirement)obj).
                            setFurnitureClassificationParameter(rpFurnitureClassification);
                    } else if (obj instanceof FurnitureDistanceRequirement) {
                        ((FurnitureDistanceRequirement)obj).
                            setFurnitureClassificationParameter(rpFurnitureClassification);
                    }
                }
            }
        }
    }

    /**
     * Returns the control parameters used by this rule.
     */
    @Override
    public ConstraintParameter[] getControlParameters()
    {
        // The order of this array is the order in which the parameters are returned to callers:
        // space classification, furniture classification, then the requirement table.
        return new ConstraintParameter[] {
            rpSpaceClassification,
            rpFurnitureClassification,
            cpFloorRequirements,
        };
    }

    /**
     * Initializes the editors of the requirement table and wraps single requirements into arrays.
     */
    protected void initUiComponents()
    {
        // Column classes choose which default editor the table uses for each column, so they are
        // set before the editors are registered below.
        DefaultTableParameterModel model = cpFloorRequirements.getTableModel();
        model.setColumnClass(0, Classification.class);
        model.setColumnClass(1, Object[].class);
        JTable table = cpFloorRequirements.getTable();
        // Classification cells are edited with the space classification's own editor, so patterns
        // are picked from that classification's classes.
        table.setDefaultEditor(Classification.class,
                               rpSpaceClassification.getClassificationTableCellEditor());
        // The requirement editor offers one prototype per kind: circle 1500.0, corridor 1000.0,
        // rectangle 2000.0 by 1000.0, and two furniture kinds bound to the furniture
        // classification parameter.
        table.setDefaultEditor(Object[].class,
                           new RequirementCellEditor(new AccessibilityRequirement[] {
                                   new FreeCircleRequirement(1500.0),
                                   new FreeCorridorRequirement(1000.0),
                                   new FreeRectangleRequirement(2000.0, 1000.0),
                                   new FurnitureSideRequirement(rpFurnitureClassification),
                                   new FurnitureDistanceRequirement(rpFurnitureClassification)
                               }));
        // Every non-null single value is wrapped into a one-element array so that findRequirement,
        // which casts column 1 to AccessibilityRequirement[], can read each row.
        for (int row = 0; row < model.getRowCount(); row++) {
            Object obj = model.getValueAt(row, 1);
            // Values that are already arrays and null cells stay as they are; for example a lone
            // FreeCircleRequirement becomes a one-element array in the same cell.
            if (obj != null && !(obj instanceof AccessibilityRequirement[])) {
                model.setValueAt(new AccessibilityRequirement[] {
                                      (AccessibilityRequirement)obj }, row, 1);
            }
        }
    }

    /**
     * Returns the entity filter ({@link EntityFilterInterface}) that is used to decide whether or
     * not a space should be included in the rule.
     */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // The rule serves as its own filter, so collection of spaces goes through accept below.
        return this;
    }

    /**
     * Returns the SEntity class that is checked with this rule.
     */
    protected Class<? extends Entity> getCheckedClass()
    {
        // Only SSpace entities are candidates for this rule; accept narrows them further.
        return SSpace.class;
    }

    /**
     * Accepts spaces that are not space groups and have requirements for their classification.
     */
    @Override
    public boolean accept(Entity entity)
    {
        // Space groups are rejected, so only single spaces are checked.
        if (entity instanceof SSpace && !((SSpace)entity).isSpaceGroup()) {
            Classification classification = rpSpaceClassification.getClassification();
            // Without a space classification no space is accepted; otherwise a space is accepted
            // when at least one table row matches its classification, even if that row's
            // requirement cell is null.
            return (classification != null)
                   ? !requirementsFor(classification.getClassification((SSpace)entity)).isEmpty()
                   : false;
        }
        return false;
    }

    /**
     * Handle the potential null-parameters when space classification is not defined.
     */
    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> entities)
    {
        // Skips collection when no space classification is set, leaving the passed collection
        // unchanged instead of running the filter, which would reject everything anyway.
        if (rpSpaceClassification.getClassification() != null) {
            super.collectComponentsFromModelWithFilter(entities);
        }
    }

    /**
     * Returns a collection of layout requirements.
     *
     * @param classificationName The name of the classification for which the requirements are to be
     *                           fetched.
     * @return The layout requirements for the given space classification.
     */
    private Collection<LayoutRequirement> requirementsFor(String classificationName)
    {
        // Unclassified spaces get an empty list, so accept, check and getIrrelevantComment treat
        // them as having no requirements.
        if (classificationName == null) {
            return Collections.emptyList();
        }
        ArrayList<LayoutRequirement> requirements = new ArrayList<LayoutRequirement>();
        DefaultTableParameterModel tableModel = cpFloorRequirements.getTableModel();
        int rowCount = tableModel.getRowCount();
        // Every matching row contributes, so a classification that matches two patterns gets both
        // rows' requirements, in table order and with duplicates kept.
        for (int i = 0 ; i < rowCount ; ++i) {
            // The cell in column 0 is tested with the MATCHES filter operator against the
            // classification string, so a pattern may cover several classifications.
            if (Operators.MATCHES.accept(classificationName, tableModel.getValueAt(i, 0))) {
                Object requirement = tableModel.getValueAt(i, 1);
                // Arrays from the table editor are declared as AccessibilityRequirement[]; each
                // element is cast to LayoutRequirement, so every entry must also be a layout
                // requirement or a ClassCastException is thrown.
                if (requirement instanceof AccessibilityRequirement[]) {
                    for (AccessibilityRequirement accReq : ((AccessibilityRequirement[])requirement)) {
                        requirements.add((LayoutRequirement)accReq);
                    }
                } else if (requirement instanceof LayoutRequirement[]) {
                    requirements.addAll(
                        Arrays.asList(((LayoutRequirement[])requirement)));
                } else {
                    // A single value is added as is; a null cell adds a null entry, which check
                    // later skips because handlerFor finds no handler for it.
                    requirements.add((LayoutRequirement)requirement);
                }
            }
        }
        return requirements;
    }

    /**
     * Returns true if the rule can be evaluated, i.e. there is no reason why it would be
     * irrelevant with the current rule/classification set-up.
     */
    public boolean isEvaluationPossible()
    {
        // An empty reason string means the rule can be evaluated.
        return getIrrelevantComment().length() == 0;
    }

    /**
     * Returns the reason why the rule is not evaluable. An empty string is returned if the rule can
     * be evaluated.
     */
    public String getIrrelevantComment()
    {
        // Irrelevant if the parameter-table is empty or there are no requirements.
        String result = "";
        // An empty requirement table makes the rule irrelevant with the common comment for that
        // table, and the later steps are skipped.
        if (ConstraintUtils.isEmpty(cpFloorRequirements)) {
            result = ConstraintUtils.getCommonIrrelevantComment(cpFloorRequirements);
        }
        // With no space classification, result stays empty, so the rule counts as evaluable;
        // preCheck then reports the missing classification instead.
        if (result.length() == 0) {   // i.e. if table was not empty.
            Classification classification = rpSpaceClassification.getClassification();
            if (classification != null) {
                Collection<Entity> checkedComponents = getCheckedComponents();
                // With no checked spaces at all, the reason comes from the classification classes
                // instead of from the table.
                if (checkedComponents.size() > 0) {
                    boolean irrelevant = true;
                    for (Iterator<Entity> i = checkedComponents.iterator(); i.hasNext();) {
                        Entity space = i.next();
                        // A single space with at least one requirement is enough to make the rule
                        // relevant, so the loop stops at the first one.
                        if (!(requirementsFor(classification.getClassification(space)).isEmpty())) {
                            irrelevant = false;
                            break;
                        }
                    }
                    if (irrelevant) {
                        // The message key differs depending on whether a checking selection set is
                        // present, so the text can say that only the selected spaces lack
                        // requirements.
                        String key = SelectionPlugin.getInstance().getCheckingSelectionSet()
                                                   .isPresent() ? "irrelevantSelectedComment"
                                                                : "irrelevantComment";
                        result = getString(key);
                    }
                } else {
                    result = ConstraintUtils.getCommonIrrelevantComment(
                            classification.getClassificationClasses());
                }
            }
        }
        return result;
    }

    /**
     * Checks if a suitable classification has been specified if not, an error is displayed.
     */
    @Override
    public void preCheck()
    {
        // A missing space classification is reported as a problem, but the check still proceeds;
        // check and accept then do nothing because the classification is null.
        if (rpSpaceClassification.getClassification() == null) {
            ProblemFactory.createMissingClassificationProblem(this, rpSpaceClassification);
        }
        // Handlers must exist before check runs, since handlerFor reads the array without a null
        // test.
        ensureHandlers();
    }

    private void ensureHandlers()
    {
        // The array is built once per rule instance and reused; its order matters to visualize,
        // which stops at the first handler that finds a requirement.
        if (handlers == null) {
            handlers = new RequirementHandler[] {
            new CorridorHandler(), new CircleHandler(), new RectangleRequirementHandler(),
                    new FurnitureSideHandler(), new FurnitureDistanceHandler()
            };
        }
    }

    /**
     * Checks the space against the layout requirements defined for its classification.
     *
     * @param entity The space currently being handled.
     */
    public void check(Entity entity)
    {
        // The cast holds because accept admits only SSpace entities.
        SSpace space = (SSpace)entity;
        Classification classification = rpSpaceClassification.getClassification();
        // The classification is read again here, so a space reaching check without a
        // classification set is ignored rather than failing.
        if (classification != null) {
            // Gather the space's requirements
            Collection<LayoutRequirement> requirements =
                requirementsFor(classification.getClassification((SSpace)entity));
            // A space may get requirements of several kinds; each is sent to its own handler in
            // the order requirementsFor returned them.
            if (!requirements.isEmpty()) {
                for (LayoutRequirement requirement : requirements) {
                    RequirementHandler handler = handlerFor(requirement);
                    // Requirements without a handler, including null entries from single null
                    // cells, are skipped without a problem.
                    if (handler != null) {
                        handler.checkRequirement(space, requirement);
                    }
                }
            }
        }
    }

    public void postCheck()
    {
        // Runs after every space was checked; the table and the space classification are handed to
        // AccessibilityRuleUtils with this rule.
        AccessibilityRuleUtils.checkTableContent(this, cpFloorRequirements);
        AccessibilityRuleUtils.checkClassification(this, rpSpaceClassification.getClassification());
    }

    private RequirementHandler handlerFor(LayoutRequirement requirement)
    {
        // Maps the requirement's kind to a handler class, then returns the first handler in the
        // array that is an instance of it.
        Class<?> handlerCls = null;
        if (requirement instanceof FreeCorridorRequirement) {
            handlerCls = CorridorHandler.class;
        } else if (requirement instanceof FreeCircleRequirement) {
            handlerCls = CircleHandler.class;
        } else if (requirement instanceof FurnitureSideRequirement) {
            handlerCls = FurnitureSideHandler.class;
        } else if (requirement instanceof FreeRectangleRequirement) {
            handlerCls = RectangleRequirementHandler.class;
        } else if (requirement instanceof FurnitureDistanceRequirement) {
            handlerCls = FurnitureDistanceHandler.class;
        }
        // Unknown kinds leave handlerCls null, so null is returned without reading handlers.
        if (handlerCls != null) {
            for (int i = 0; i < handlers.length; ++i) {
                if (handlerCls.isInstance(handlers[i])) {
                    return handlers[i];
                }
            }
        }
        return null;
    }

    /**
     * Visualizes the problem with the handler whose requirement matches the problem.
     *
     * @param problem The problem to visualize.
     * @param visualizer The visualization interface.
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        // The default visualization of the problem is drawn first; the handler then adds the
        // requirement geometry on top.
        super.visualize(problem, visualizer);
        DefaultTableParameterModel tableModel = cpFloorRequirements.getTableModel();
        // handlers may still be null here, for example after deserialization when no check has run
        // yet.
        ensureHandlers();
        // Handlers are tried in array order; each builds a matcher from the problem key and the
        // first one that finds a table requirement draws it.
        for (int i = 0; i < handlers.length; ++i) {
            AccessibilityRequirement variedReqs = handlers[i].findRequirement(tableModel, problem);
            if (variedReqs != null) {
                handlers[i].visualizeRequirement(problem, variedReqs, visualizer);
                // Only one handler draws, even if a later handler's matcher would also match.
                break;
            }
        }
    }

    /**
     * Base for the per-kind handlers: subclasses check one requirement kind on a space, build
     * problem keys and category names, and draw failures; the shared reportProblem builds the
     * category tree.
     */
    abstract class RequirementHandler
    {
        /**
         * Default drawing colour, pure blue, used by subclasses for areas and polygons they draw
         * without a special colour.
         */
        protected final Color3f color = new Color3f(0f, 0f, 1f);
        /**
         * One area task per handler instance; each visualizeRequirement call adds its shapes to
         * this same task before handing it to the visualizer.
         */
        protected AreaVisualizationTask visualization = new AreaVisualizationTask();

        abstract protected void checkRequirement(SSpace space, LayoutRequirement requirement);

        /**
         * Scans every table row and returns the first requirement the matcher accepts; the key
         * encodes only the requirement's parameters, so two equal requirements in different rows
         * resolve to the first.
         */
        final AccessibilityRequirement findRequirement(DefaultTableParameterModel model, Problem problem)
        {
            // A null matcher means the problem key was not made by this handler, so null is
            // returned and visualize tries the next handler.
            RequirementMatcher matcher = createMatcher(problem);
            if (matcher != null) {
                for (int i = 0; i < model.getRowCount(); ++i) {
                    // Column 1 is cast to an array, so each cell must be null or an array, which
                    // initUiComponents arranges by wrapping single values.
                    AccessibilityRequirement[] requirements =
                        (AccessibilityRequirement[])model.getValueAt(i, 1);
                    if (requirements != null) {
                        for (int j = 0; j < requirements.length; ++j) {
                            if (matcher.matches(requirements[j])) {
                                return requirements[j];
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns a matcher object that tests whether a requirement matches the problem given as
         * argument.
         *
         * @param problem The problem for which a requirement that achieves it is sought.
         * @return The matching object, or <code>null</code> if no matcher can be created for the
         * given problem.
         */
        abstract protected RequirementMatcher createMatcher(Problem problem);

        abstract protected void visualizeRequirement(Problem problem, AccessibilityRequirement requirement,
            VisualizerInterface visualizer);

        /**
         * Reports against every space of the accessible area that contains the checked space,
         * using that area's obstacles as information entities.
         */
        protected void reportViolation(
                SSpace space,
                RequirementViolation violation,
                LayoutRequirement requirement)
        {
            AccessibleArea accessibleArea =
                AccessibilityPlugin.getInstance().getAccessibleArea(space);
            reportProblem(accessibleArea.getSpaces(),
                          accessibleArea.getObstacles(),
                          violation,
                          requirement);
        }

        /**
         * Builds a three-level category path and files one problem under it. Level one is keyed by
         * the classification names of the affected spaces, level two by the handler's key prefix
         * plus that key, and level three adds the space names. The problem key is the level-two
         * key followed by each space id and a comma, so the same spaces failing the same
         * requirement always map to the same key.
         */
        protected Problem reportProblem(
                Collection<SSpace> spaces,
                Collection<SEntity> obstacles,
                RequirementViolation violation,
                LayoutRequirement requirement)
        {
            String generatedComment = violation.toString();
            int violationType = violation.getViolationType();

            // Sets collapse equal names, so two spaces with the same classification give a single
            // level-one name.
            Set<String> usedClassificationNames = new HashSet<String>();
            Set<String> spaceNames = new HashSet<String>();
            StringBuilder firstKey = new StringBuilder();
            // use ids of spaces for keys
            for (SSpace affectedSpace : spaces) {
                // The space classification is read without a null test; reportProblem is reached
                // only from check, which already returned early when it was null.
                String clString = rpSpaceClassification.getClassification()
                                        .getClassification(affectedSpace);
                // Spaces without a classification string are grouped under the UNCLASSIFIED name
                // instead of a null entry.
                if (clString == null) {
                    clString = Classification.UNCLASSIFIED;
                }
                usedClassificationNames.add(clString);
                spaceNames.add(affectedSpace.name.getStringValue());

                // Ids are appended in the iteration order of the spaces collection; for spaces
                // with ids 12 and 15 firstKey becomes "12,15,".
                firstKey.append(affectedSpace.getId()).append(',');
            }

            // First level of category, classification name
            String catLevelOneName = ConstraintUtils.collectionToString(usedClassificationNames, true);
            // Name and key of level one are the same string, so spaces with the same set of
            // classifications share one top category.
            String catLevelOneKey = catLevelOneName;

            ProblemCategory catLevelOne =
                FreeFloorSpaceRule.this.getCategory(catLevelOneKey);
            catLevelOne.setName(catLevelOneName);

            // Second level of hierarchy: Violation reason
            String problemKeyPrefix = problemKeyPrefix(requirement, violationType);
            // Appending the level-one key keeps level-two categories apart when the same
            // requirement fails for spaces of different classifications.
            String catLevelTwoKey = problemKeyPrefix + catLevelOneKey;
            ProblemCategory catLevelTwo = FreeFloorSpaceRule.this.getSubCategory(catLevelTwoKey, catLevelOne);
            String categoryName = categoryName(requirement, violationType);
            catLevelTwo.setName(categoryName);

            // Third level of hierarchy: Space name
            String catLevelThreeName = ConstraintUtils.collectionToString(spaceNames, true);
            String catLevelThreeKey = catLevelTwoKey + catLevelThreeName;
            ProblemCategory catLevelThree = FreeFloorSpaceRule.this.getSubCategory(catLevelThreeKey, catLevelTwo);
            catLevelThree.setName(catLevelThreeName);

            // Built from the level-two key rather than the level-three key, so the space ids alone
            // make problems under one reason distinct.
            String problemKey = catLevelTwoKey + firstKey;
            Problem problem = FreeFloorSpaceRule.this.createProblem(problemKey, IssueSeverity.NORMAL);
            problem.setName(ConstraintUtils.collectionToString(spaces, false));
            problem.setGeneratedComment(generatedComment);
            // Violating components are marked UNDEFINED, while info components and obstacles are
            // added as INFORMATION; visualizeRequirement later separates them through
            // getForInformationEntities.
            problem.addInvolvedEntities(Arrays.asList(violation.getComponents()),
                                        DecisionState.UNDEFINED);
            problem.addInvolvedEntities(
                Arrays.asList(violation.getInfoComponents()), DecisionState.INFORMATION);
            problem.addInvolvedEntities(obstacles, DecisionState.INFORMATION);
            // The sorter key is set only when the violation supplies one, so the problem keeps its
            // default order otherwise.
            if (violation.getSorterKey() != null) {
                problem.setSorterKey(violation.getSorterKey());
            }
            catLevelThree.addIssue(problem);
            return problem;
        }

        /**
         * Returns the start of the level-two key; it must begin with the text the same handler's
         * createMatcher tests, so visualize can find the requirement again.
         */
        abstract protected String problemKeyPrefix(LayoutRequirement requirement, int violationType);

        /**
         * Returns the display name of the level-two category for the given violation type.
         */
        abstract protected String categoryName(LayoutRequirement requirement, int violationType);
    }

    /**
     * Handles free corridor requirements: checks the whole space, reports against every space of
     * its accessible area, and draws the corridor area with its separated parts.
     */
    private class CorridorHandler extends RequirementHandler
                                  {
        @Override
        protected void checkRequirement(SSpace space, LayoutRequirement requirement)
        {
            // A null violation means the space passes and nothing is reported.
            RequirementViolation violation = requirement.check(space);
            if (violation != null) {
                reportViolation(space, violation, requirement);
            }
        }

        @Override
        protected String categoryName(LayoutRequirement requirement, int violationType)
        {
            // The violation type is read as bit flags 1, 2, 4 and 8, one message each; for example
            // type 5 lists the no-free-floor-space text with the formatted dimension and the
            // many-spaces narrow passage text.
            ArrayList<Object> violationTypes = new ArrayList<Object>();
            if ((violationType & 1) != 0) {
                FreeSpaceRequirement sr = (FreeSpaceRequirement)requirement;
                String text = UnitSettingPlugin.getInstance().getLengthFormat().format(sr.getDimension());
                violationTypes.add(MessageFormat.format(
                        getString("CorridorRequirement.NO_FREE_FLOOR_SPACE_FOR_CORRIDOR"), text));
            }
            if ((violationType & 2) != 0) {
                violationTypes.add(getString("CorridorRequirement.TOO_NARROW_PASSAGE"));
            }
            if ((violationType & 4) != 0) {
                violationTypes.add(getString("CorridorRequirement.TOO_NARROW_PASSAGE_MANY_SPACES"));
            }
            if ((violationType & 8) != 0) {
                violationTypes.add(getString("CorridorRequirement.INACCESSIBLE_DOORS"));
            }
            // A type with none of the four bits set still gets a name so the category is never
            // blank.
            if (violationTypes.size() == 0) {
                violationTypes.add("UNKNOW_CATEGORY");
            }

            // Multiple reasons are joined into one category name, so each combination of bits
            // forms its own category.
            return ConstraintUtils.collectionToString(violationTypes, false);
        }

        @Override
        protected String problemKeyPrefix(LayoutRequirement requirement, int violationType)
        {
            // Key prefix example: dimension 1000.0 and type 3 give "CorridorRequirement,1000.0,3";
            // no comma follows the type, so the level-one key is appended right after it, and the
            // matcher reads only the first two tokens.
            FreeSpaceRequirement sr = (FreeSpaceRequirement)requirement;
            return "CorridorRequirement," + Double.toString(sr.getDimension()) + ','
                    + violationType;
        }

        /**
         * Visualizes the accessible area of the problem space. Offending components and
         * separated parts of the corridor area are drawn in red.
         *
         * @param problem The problem for which the requirement failed.
         * @param requirement The failed requirement.
         * @param visualizer the visualizer used to draw the 3d visualization.
         */
        @Override
        protected void visualizeRequirement(Problem problem,
                                            AccessibilityRequirement requirement,
                                            VisualizerInterface visualizer)
        {
            // Splits the problem's entities: non-information spaces give the main space and the
            // floor height, and other non-information entities are the offending components drawn
            // in red.
            double height = 0.0;
            Set<SSpace> properSpaces = new HashSet<SSpace>();
            Set<Entity> forInformation = problem.getForInformationEntities();
            Set nonspaces = new HashSet();
            SSpace mainSpace = null;
            // When several spaces are involved, mainSpace and height end up taken from the last
            // one iterated.
            for (Object obj : problem.getAllInvolvedEntities()) {
                if (!forInformation.contains(obj)) {
                    if (obj instanceof SSpace) {
                        SSpace space = (SSpace)obj;
                        mainSpace = space;
                        height = QtoUtils.getBottomElevation(space, false);
                        properSpaces.add(space);
                    } else {
                        nonspaces.add(obj);
                    }
                }
            }

            // Offending components are drawn in red, then information entities with the default
            // colours of the component task.
            visualizer.visualize(
                    new ComponentVisualizationTask(nonspaces, new Color3f(1f, 0f, 0f)));

            // visualize information entities too
            visualizer.visualize(new ComponentVisualizationTask(forInformation));
            // Spaces are coloured by classification only when a space classification is set.
            Classification classification = rpSpaceClassification.getClassification();
            if (classification != null) {
                visualizer.visualize(new ClassificationVisualizationTask(classification, properSpaces, false));
            }

            FreeCorridorRequirement corridor = (FreeCorridorRequirement)requirement;
            AccessibleArea accessibleArea =
                AccessibilityPlugin.getInstance().getAccessibleArea(mainSpace);

            // The merged accessible area is copied into a new Area because subtract below modifies
            // it in place.
            Area allSpace = new Area(accessibleArea.getMergedArea());
            // The corridor requirement's own accessible area for the main space; the part of the
            // merged area outside it is drawn blue, and its separate pieces are drawn red below.
            Area tooSmall = corridor.getAccessibleArea(mainSpace);

            HashSet<Point []> polygons = new HashSet<Point []>();
            // Splits the corridor area into polygons so the largest piece can be told apart from
            // the smaller separated ones.
            LayoutPlugin.areaToPolygons(tooSmall, polygons, null);

            Point[] max = null;
            double height2 = height + 10;
            // Only pieces larger than 10000 square model units, for example 100 by 100, can count
            // as the main piece; if none is larger, max stays null and every piece is drawn red.
            double maxArea = 10000;
            for (Point[] polygon : polygons) {
                double area = GeomUtils2D.polygonArea(polygon);
                // Keeps the largest polygon found so far; every polygon, including the largest, is
                // lifted to height2 so it draws 10 units above the floor.
                if (area > maxArea) {
                    maxArea = area;
                    max = polygon;
                }
                for (int i = 0; i < polygon.length; i++) {
                    polygon[i].z = height2;
                }
            }
            // The largest piece is removed so only the smaller, separated pieces remain for the
            // red overlay; removing null leaves the set unchanged.
            polygons.remove(max);

            // What remains of the merged area after removing the corridor area is drawn in the
            // handler colour at the raised height.
            allSpace.subtract(tooSmall);
            visualization.setElevation(height2);
            visualization.addAreaAndColor(allSpace, color);
            visualizer.visualize(visualization);

            // The red polygon task is added only when separated pieces exist.
            if (!polygons.isEmpty()) {
                visualizer.visualize(new PolygonVisualizationTask(polygons, new Color3f(1f, 0f, 0f)));
            }
        }

        @Override
        protected RequirementMatcher createMatcher(Problem problem)
        {
            // Keys made by problemKeyPrefix start with "CorridorRequirement"; any other key gets
            // no matcher, so visualize moves to the next handler.
            String name = problem.getKey().toString();
            if (name.startsWith("CorridorRequirement")) {
                return new CorridorKeyMatcher(name);
            }
            return null;
        }

        /**
         * Matches corridor requirements whose dimension equals the one stored in the second
         * comma-separated token of the key.
         */
        private class CorridorKeyMatcher implements RequirementMatcher
        {
            private final double dimension;

            private CorridorKeyMatcher(String key)
            {
                // With key "CorridorRequirement,1000.0,3..." the first token is the prefix, which
                // is skipped, and the second is "1000.0".
                StringTokenizer st = new StringTokenizer(key, ",", false);
                st.nextToken();
                dimension = Double.parseDouble(st.nextToken());
            }

            @Override
            public boolean matches(AccessibilityRequirement requirement)
            {
                if (requirement instanceof FreeCorridorRequirement) {
                    FreeCorridorRequirement corridorRequirement =
                        (FreeCorridorRequirement)requirement;
                    // Exact equality works because Double.toString and Double.parseDouble return
                    // the same value for a dimension written into the key.
                    return dimension == corridorRequirement.getDimension();
                }
                return false;
            }
        }
    }

    /**
     * Handles free circle requirements: reports against the checked space alone and draws the
     * largest free circle next to the required one.
     */
    private class CircleHandler extends RequirementHandler
                                {
        /**
         * Start of every circle problem key; createMatcher tests for this same text, so both must
         * stay equal.
         */
        private final String keyPrefix = "CirleRequirement";
        private final Color3f accessibleAreaColor = new Color3f(0f, 1f, 1f);
        private final float lineWidth = 2.0f;
        private final Color3f largestAreaColor = new Color3f(0f, 1f, 0f);
        private final Color3f requirementColor = new Color3f(1f, 0f, 0f);

        @Override
        protected void checkRequirement(SSpace space, LayoutRequirement requirement)
        {
            // Unlike the corridor and rectangle handlers, only the checked space is named in the
            // problem, while the obstacles still come from its whole accessible area.
            RequirementViolation violation = requirement.check(space);
            if (violation != null) {
                AccessibleArea accessibility =
                    AccessibilityPlugin.getInstance().getAccessibleArea(space);
                reportProblem(Arrays.asList(space), accessibility.getObstacles(), violation, requirement);
            }
        }

        @Override
        protected String categoryName(LayoutRequirement requirement, int violationType)
        {
            FreeSpaceRequirement sr = (FreeSpaceRequirement)requirement;
            // Category name is the message text followed by a diameter sign and the formatted
            // dimension.
            String result = getString("CircleRequirement.NO_FREE_FLOOR_SPACE_FOR_CIRCLE") + " \u00F8"
                    + UnitSettingPlugin.getInstance().getLengthFormat().format(sr.getDimension());
            return result;
        }

        @Override
        protected String problemKeyPrefix(LayoutRequirement requirement, int violationType)
        {
            FreeSpaceRequirement sr = (FreeSpaceRequirement)requirement;
            // Example: dimension 1500.0 gives "CirleRequirement,1500.0,", to which reportProblem
            // appends the level-one key and space ids.
            return keyPrefix + ',' + Double.toString(sr.getDimension()) + ',';
        }

        @Override
        protected RequirementMatcher createMatcher(Problem problem)
        {
            String name = problem.getKey().toString();
            // Any key that does not start with the circle prefix gets no matcher.
            if (name.startsWith("CirleRequirement")) {
                return new CircleKeyMatcher(name);
            }
            return null;
        }

        @Override
        protected void visualizeRequirement(Problem problem, AccessibilityRequirement requirement,
            VisualizerInterface visualizer)
        {
            double heigth = 0.0;
            Set<SSpace> spaces = new HashSet<SSpace>();
            SSpace space = null;
            // Every involved space is coloured, and the last space iterated decides the height and
            // which accessible area is used.
            for (Object obj : problem.getAllInvolvedEntities()) {
                if (obj instanceof SSpace) {
                    space = (SSpace)obj;
                    heigth = QtoUtils.getBottomElevation(space, false);
                    spaces.add(space);
                }
            }

            Classification classification = rpSpaceClassification.getClassification();
            if (classification != null) {
                visualizer.visualize(new ClassificationVisualizationTask(classification, spaces, false));
            }

            // Without any space there is no accessible area to query, so only the classification
            // colouring is drawn.
            if (space == null) {
                return;
            }

            // The largest circle found in the space's accessible area supplies both the green
            // outline and the centre for the required circle.
            AccessibleArea.Circle circle =
                AccessibilityPlugin.getInstance().getAccessibleArea(space).getLargestCircle(space);

            // Polygon for the largest area that fits
            Point[] out = LayoutPlugin.getLargestPolygon(circle.area, 1.0);
            // The largest polygon of the circle's area, found with tolerance 1.0, is outlined in
            // green.
            visualization.addPolygonAndColor(out, largestAreaColor, lineWidth);

            Point p = circle.center;
            // The required circle is drawn around the same centre with half the dimension as
            // radius; a dimension of 1500.0 gives a radius of 750.0.
            Point[] points = GeomUtils.getCirclePoints(p.x, p.y,
                ((FreeCircleRequirement)requirement).getDimension() / 2);

            visualization.addPolygonAndColor(points, requirementColor, lineWidth);
            // Elevation is set before the accessible area is added, and everything in the task is
            // drawn at the space's bottom elevation.
            visualization.setElevation(heigth);
            ImmutableArea accessibleArea =
                AccessibilityPlugin.getInstance().getAccessibleArea(space).getAccessibleArea();
            // The accessible area is filled in cyan beneath the two outlines.
            visualization.addAreaAndColor(accessibleArea, accessibleAreaColor);
            visualizer.visualize(visualization);
        }

        /**
         * Matches circle requirements whose dimension equals the value in the second
         * comma-separated token of the key.
         */
        private class CircleKeyMatcher implements RequirementMatcher
        {
            private final double dimension;

            CircleKeyMatcher(String key)
            {
                StringTokenizer st = new StringTokenizer(key, ",", false);
                st.nextToken();
                // From "CirleRequirement,1500.0,..." the prefix token is dropped and "1500.0" is
                // parsed.
                dimension = Double.parseDouble(st.nextToken());
            }

            @Override
            public boolean matches(AccessibilityRequirement requirement)
            {
                if (requirement instanceof FreeCircleRequirement) {
                    FreeCircleRequirement circleRequirement = (FreeCircleRequirement)requirement;
                    return dimension == circleRequirement.getDimension();
                }
                return false;
            }
        }
    }

    /**
     * Handles free rectangle requirements: reports like the corridor handler, records where each
     * violating rectangle was placed, and draws the tested rectangle at that placement with its
     * two side lengths.
     */
    private class RectangleRequirementHandler extends RequirementHandler
                {
        /**
         * Transform of the tested rectangle per violating component, filled by reportProblem and
         * read by visualizeRequirement; weak keys let entries go once the components are no longer
         * referenced elsewhere.
         */
        WeakHashMap<IComponent, Transform3D> transformations =
            new WeakHashMap<IComponent, Transform3D>();

        @Override
        protected void checkRequirement(SSpace space, LayoutRequirement requirement)
        {
            RequirementViolation violation = requirement.check(space);
            if (violation != null) {
                reportViolation(space, violation, requirement);
            }
        }

        @Override
        protected RequirementMatcher createMatcher(Problem problem)
        {
            // A matcher is always returned; for keys without the rectangle prefix it holds -1 for
            // both sizes and matches only requirements with exactly those values.
            return new RectangleKeyMatcher(problem.getKey().toString());
        }

        @Override
        protected Problem reportProblem(Collection<SSpace> spaces,
                Collection<SEntity> obstacles,
                RequirementViolation violation,
                LayoutRequirement requirement)
        {
            // reportViolation in the base class calls this override, so rectangle problems also
            // get their transforms recorded.
            Problem problem = super.reportProblem(spaces, obstacles, violation, requirement);
            ViolatingComponent[] components = violation.getViolations();
            // Each violation component is cast to the rectangle violation type, so rectangle
            // violations must hold only that type.
            for (int i = 0; i < components.length; ++i) {
                FreeRectangleRequirement.ViolatingRectangleComponent rect =
                    (FreeRectangleRequirement.ViolatingRectangleComponent)(Object)components[i];
                Transform3D transform = rect.getTransformation();
                // The map is keyed by the violating component; a later problem for the same
                // component replaces the earlier transform.
                transformations.put(components[i].getComponent(), transform);
                // The sorter key is overwritten for each component, so it ends as the cost of the
                // last one; with no components the key set by the base class stays.
                problem.setSorterKey(new Double(rect.getCost()));
            }
            return problem;
        }

        @Override
        protected String problemKeyPrefix(LayoutRequirement requirement, int violationType)
        {
            // Example: type 2, dimension 2000.0 and width 1000.0 give
            // "RectangleRequirement,2,2000.0,1000.0,".
            FreeRectangleRequirement rectReq = (FreeRectangleRequirement)requirement;
            String result = "RectangleRequirement" + ',' + violationType + ','
                + Double.toString(rectReq.getDimension()) + ','
                + Double.toString(rectReq.getWidth()) + ',';
            return result;
        }

        @Override
        protected String categoryName(LayoutRequirement requirement, int violationType)
        {
            // The violation type is turned into a result value whose string form is the category
            // name.
            return FreeRectangleRequirement.Result.getResult(violationType).toString();
        }

        @Override
        protected void visualizeRequirement(Problem problem, AccessibilityRequirement requirement,
            VisualizerInterface visualizer)
        {
            SSpace space = null;
            // The last space among the involved entities is used; with none, space stays null and
            // no transform is found.
            for (Object obj : problem.getInvolvedEntities()) {
                if (obj instanceof SSpace) {
                    space = (SSpace)obj;
                }
            }

            // Drawing happens only when the space itself was recorded as a violating component in
            // reportProblem.
            Transform3D transformation = transformations.get(space);

            if (transformation != null) {
                FreeRectangleRequirement freeRectangleRequirement =
                    (FreeRectangleRequirement)requirement;
                // The requirement polygon is moved point by point with the stored transform to
                // where the rectangle was tested.
                Point[] points = freeRectangleRequirement.getRequirementPolygon();

                for (int i = 0; i < points.length; i++) {
                    transformation.transform(points[i]);
                }

                // the global bottom elevation of the space is used as visualization height
                double height = ((Double)IdentificationType.GLOBAL_BOTTOM_ELEVATION.
                                                            getValue(space)).doubleValue();
                visualization.setElevation(height);
                visualization.addPolygonAndColor(points, color, 2f);
                // Dimensions need at least four corners and both sizes positive; otherwise only
                // the outline is drawn.
                if (points.length > 3
                    && freeRectangleRequirement.getDimension() > 0.0
                        && freeRectangleRequirement.getWidth() > 0.0) {
                    // draw the dimensions of the tested rectangle
                    Point baseP = new Point();
                    // The z of the point filled by getBounds is used as the height of the
                    // dimension lines.
                    ModelSearchTreePlugin.getInstance().getBounds(space, baseP, null);
                    drawDimensions(visualizer, baseP.z, points);
                }
                visualizer.visualize(visualization);
            }
        }

        /**
         * Draws the dimensions of the first two edges of the polygon at the given height.
         */
        private void drawDimensions(VisualizerInterface vi, double ceiling, Point[] points)
        {

            // Only the first three corners are read, so callers must pass at least three points.
            Point p0 = new Point(points[0]);
            Point p1 = new Point(points[1]);
            Point p3 = new Point(points[2]);

            // All three points are placed at the given height so the dimension lines lie in one
            // horizontal plane.
            p0.z = p1.z = p3.z = ceiling;
            Vector3d side = new Vector3d();

            // The first edge's dimension is offset along the unit vector from the third corner to
            // the second, which is the direction of the second edge.
            side.sub(p1, p3);
            side.normalize();

            // draw the dimension of the first edge
            vi.visualize(new DimensionVisualizationTask(p0, p1,
                new Vector3d(0, 0, 1), side));

            // The second edge's dimension is offset along the unit direction of the first edge,
            // from corner 0 to corner 1.
            Vector3d otherSide = new Vector3d();
            otherSide.sub(p1, p0);
            otherSide.normalize();

            // draw the dimension of the second edge
            vi.visualize(new DimensionVisualizationTask(p1, p3,
                new Vector3d(0, 0, 1), otherSide));
        }

        /**
         * Matches rectangle requirements by dimension and width, ignoring the violation type
         * stored in the key.
         */
        private class RectangleKeyMatcher implements RequirementMatcher
        {
            private final double dimension;
            private final double width;

            RectangleKeyMatcher(String key)
            {
                // Keys with the rectangle prefix hold the type in the second token, and the
                // dimension and width in the third and fourth.
                if (key.startsWith(PREFIX)) {
                    StringTokenizer st = new StringTokenizer(key, ",", false);
                    st.nextToken(); // throw away the first two tokens as we
                    st.nextToken(); // don't want to match any specific violation type
                    dimension = Double.parseDouble(st.nextToken());
                    width = Double.parseDouble(st.nextToken());
                } else {
                    // Non-rectangle keys get -1 for both sizes, so they only match a requirement
                    // with exactly those values.
                    dimension = -1;
                    width = -1;
                }
            }

            @Override
            public boolean matches(AccessibilityRequirement requirement)
            {
                if (requirement instanceof FreeRectangleRequirement) {
                    FreeRectangleRequirement freeRectReq = (FreeRectangleRequirement)requirement;
                    // Both values must be equal; Double.toString in the key and parseDouble here
                    // give back the same doubles.
                    return dimension == freeRectReq.getDimension()
                        && width == freeRectReq.getWidth();
                }
                return false;
            }
        }

        /**
         * Shared by the matcher's prefix test; it must equal the literal used in problemKeyPrefix.
         */
        private final static String PREFIX = "RectangleRequirement";
    }

    /**
     * Handles requirements for free floor next to furniture: finds matching furniture inside the
     * space, checks each piece, and files one problem per violating piece.
     */
    private class FurnitureSideHandler extends RequirementHandler
                                       {
        /**
         * Reused between calls and cleared at the start of each check, so it holds only the
         * furniture of the space being checked.
         */
        private final HashSet<IComponent> furnitures = new HashSet<IComponent>();
        private final String keyPrefix = "FurnitureRequirement";
        private final Color3f violationColor = new Color3f(1f, 0f, 0f);

        @Override
        protected void checkRequirement(SSpace space, LayoutRequirement requirement)
        {
            // Clearing first keeps furniture found in an earlier space from being checked again.
            furnitures.clear();
            FurnitureSideRequirement furSideReq = (FurnitureSideRequirement)requirement;

            // Collects components inside the space whose furniture classification equals the
            // requirement's classification name.
            ConstructionUtils.findComponentsInsideComponent(
                    space,
                    new FurnitureFilter(furSideReq.getClassificationName()),
                    furnitures);

            AccessibleArea accessibleArea =
                AccessibilityPlugin.getInstance().getAccessibleArea(space);
            // Each piece of furniture is checked on its own, and a violation yields its own
            // problem.
            Iterator<IComponent> compIt = furnitures.iterator();
            while (compIt.hasNext()) {
                IComponent comp = compIt.next();
                // The requirement is checked against the furniture, not the space; a null result
                // means that piece passes.
                RequirementViolation violation = requirement.check(comp);
                if (violation != null) {
                    reportFurnitureViolation(accessibleArea, comp, requirement, violation);
                }
            }
        }

        /**
         * Same three-level category path as reportProblem, but the problem key also ends with the
         * furniture id, so two failing pieces in one space give two problems.
         */
        private void reportFurnitureViolation(AccessibleArea accessibleArea,
                                              IComponent furniture,
                                              LayoutRequirement requirement,
                                              RequirementViolation violation)
        {
            Collection<SSpace> spaces = accessibleArea.getSpaces();
            String generatedComment = violation.toString();
            int violationType = violation.getViolationType();

            Set<String> usedClassificationNames = new HashSet<String>();
            Set<String> spaceNames = new HashSet<String>();
            StringBuilder firstKey = new StringBuilder();
            // use ids of spaces and the furniture for keys
            for (SSpace affectedSpace : spaces) {
                String clString = rpSpaceClassification.getClassification()
                            .getClassification(affectedSpace);
                if (clString == null) {
                    clString = Classification.UNCLASSIFIED;
                }
                usedClassificationNames.add(clString);
                spaceNames.add(affectedSpace.name.getStringValue());

                firstKey.append(affectedSpace.getId()).append(',');
            }

            // Example: spaces 12 and 15 with furniture 40 give firstKey "12,15,40".
            firstKey.append(((SEntity)furniture).getId());

            // First level of category, classification name
            String catLevelOneName = ConstraintUtils.collectionToString(usedClassificationNames, true);
            String catLevelOneKey = catLevelOneName;

            ProblemCategory catLevelOne =
                FreeFloorSpaceRule.this.getCategory(catLevelOneKey);
            catLevelOne.setName(catLevelOneName);

            // Second level of hierarchy: Violation reason
            String problemKeyPrefix = problemKeyPrefix(requirement, violationType);
            String catLevelTwoKey = problemKeyPrefix + catLevelOneKey;
            ProblemCategory catLevelTwo = FreeFloorSpaceRule.this.getSubCategory(
                catLevelTwoKey, catLevelOne);
            String categoryName = categoryName(requirement, violationType);
            catLevelTwo.setName(categoryName);

            // Third level of hierarchy: Space name
            String catLevelThreeName =
                ConstraintUtils.collectionToString(spaceNames, true);
            String catLevelThreeKey = catLevelTwoKey + catLevelThreeName;
            ProblemCategory catLevelThree =
                FreeFloorSpaceRule.this.getSubCategory(catLevelThreeKey, catLevelTwo);
            catLevelThree.setName(catLevelThreeName);

            // The furniture id at the end of the key keeps problems for different pieces apart
            // under the same category.
            String problemKey = catLevelTwoKey + firstKey;
            Problem problem =
                FreeFloorSpaceRule.this.createProblem(problemKey, IssueSeverity.NORMAL);
            problem.setName(ConstraintUtils.collectionToString(spaces, false));
            problem.setGeneratedComment(generatedComment);
            // The accessible area's spaces and the violation components are marked UNDEFINED;
            // obstacles are not added here, unlike in reportProblem.
            problem.addInvolvedEntities(accessibleArea.getSpaces(), DecisionState.UNDEFINED);

            problem.addInvolvedEntities(Arrays.asList(violation.getComponents()),
                                        DecisionState.UNDEFINED);
            problem.addInvolvedEntities(
                    Arrays.asList(violation.getInfoComponents()), DecisionState.INFORMATION);
            if (violation.getSorterKey() != null) {
                problem.setSorterKey(violation.getSorterKey());
            }
            catLevelThree.addIssue(problem);
        }

        @Override
        protected RequirementMatcher createMatcher(Problem problem)
        {
            final String name = problem.getKey().toString();
            // Keys from problemKeyPrefix start with "FurnitureRequirement", which the distance
            // handler's prefix does not begin with, so the two never share a matcher.
            if (name.startsWith(keyPrefix)) {
                return new FurnitureSideKeyMatcher(name);
            }
            return null;
        }

        @Override
        protected String problemKeyPrefix(LayoutRequirement requirement, int violationType)
        {
            final FurnitureSideRequirement furSideReq = (FurnitureSideRequirement)requirement;
            // Fields are joined with $, for example
            // "FurnitureRequirement$Bed$900.0$1200.0$false$"; the classification name must not
            // contain $ for the matcher's tokens to line up.
            String result = keyPrefix + '$' + furSideReq.getClassificationName()
                            + "$" + furSideReq.getWidth() + "$" + furSideReq.getDepth() + "$"
                            + furSideReq.isFreeDepth() + "$";
            return result;
        }

        @Override
        protected String categoryName(LayoutRequirement requirement, int violationType)
        {
            final FurnitureSideRequirement furSideReq = (FurnitureSideRequirement)requirement;
            // The furniture classification name is passed as the message argument for the category
            // text.
            String result = getString("FurnitureRequirement.NO_FREE_FLOOR_NEXT_TO",
                    new Object[] {furSideReq.getClassificationName()});
            return result;
        }


        /**
         * Visualizes the required free areas next to the furniture. Parts of the areas that are
         * occupied by violating components are drawn in red.
         */
        @Override
        protected void visualizeRequirement(Problem problem, AccessibilityRequirement requirement,
            VisualizerInterface visualizer)
        {
            // Finds the furniture among the non-information entities with the requirement's
            // filter, draws each required footprint, and overlays in red the parts that violating
            // entities occupy.
            FurnitureSideRequirement furSideReq = (FurnitureSideRequirement)requirement;
            SEntity furniture = null;
            FurnitureFilter filter = new FurnitureFilter(
                    ((FurnitureSideRequirement)requirement).getClassificationName());

            Collection entities = problem.getAllInvolvedEntities();
            Set<Entity> forInformation = problem.getForInformationEntities();
            Collection<SSpace> spaces = new ArrayList<SSpace>(2);
            // All involved entities are cast to SEntity; a non-information entity that passes the
            // filter becomes the furniture, and the last such one wins.
            for (SEntity entity : (Collection<SEntity>)entities) {
                if (entity != null && !forInformation.contains(entity)) {
                    if (filter.accept(entity)) {
                        furniture = entity;
                    }
                }
                // Spaces are collected whether or not they are information entities, so all of
                // them get coloured by classification.
                if (entity instanceof SSpace) {
                    spaces.add((SSpace)entity);
                }
            }
            Classification classification = rpSpaceClassification.getClassification();

            if (classification != null) {
                visualizer.visualize(new ClassificationVisualizationTask(classification, spaces, false));
            }

            // Without a recognised furniture piece only the classification colouring is drawn.
            if (furniture != null) {
                double height = QtoUtils.getBottomElevation(furniture, false);
                // One footprint polygon per required free area next to the furniture, all drawn at
                // the furniture's bottom elevation.
                Point[][] areas = furSideReq.getRequirementFootprints(furniture);

                for (int i = 0; i < areas.length; ++i) {
                    Area footprint = LayoutPlugin.polygonToArea(areas[i]);
                    // The elevation is set again for every footprint, but the task keeps one
                    // elevation, so the last value applies to all its shapes.
                    visualization.setElevation(height);
                    visualization.addAreaAndColor(footprint, color);
                    ArrayList<Area> violatingareas = new ArrayList<Area>();
                    // Every involved entity is tested as a possible violator, and the overlap of
                    // each violator with the footprint is drawn in red.
                    for (IComponent potentialViolator : (Collection<IComponent>)entities) {
                        if (furSideReq.isViolatingComponent(furniture, potentialViolator)) {
                            Area intersection =
                                furSideReq.getIntersectionArea(furniture, potentialViolator, footprint);
                            if (!intersection.isEmpty()) {
                                visualization.addAreaAndColor(intersection, violationColor);
                                violatingareas.add(intersection);
                            }
                        }
                    }

                    // Measures are added only for footprints that some component actually
                    // overlaps, and are drawn 10 units above the furniture's base.
                    if(!violatingareas.isEmpty()) {
                        Point[][] baselines = furSideReq.getMeasurementBaselines(furniture);
                        // Draw the measures for distances between violating
                        // components and the furniture.
                        visualization.addMeasuresToAreas(footprint, baselines, visualizer, height + 10);
                    }
                }
                // The task is handed to the visualizer once, after all footprints and overlaps
                // were added.
                visualizer.visualize(visualization);
            }
        }

        /**
         * Matches furniture side requirements against the classification name, width, depth and
         * free depth flag stored in the key.
         */
        private class FurnitureSideKeyMatcher implements RequirementMatcher
                               {
            private final String classificationName;
            private final double width;
            private final double depth;
            private final boolean freeDepth;

            /**
             * Initializes the matcher from a problem key.
             */
            private FurnitureSideKeyMatcher(String name)
            {
                // $ is the only delimiter and empty tokens are skipped, so the prefix is the first
                // token and the fields follow in key order.
                final StringTokenizer st = new StringTokenizer(name, "$");
                st.nextToken();
                classificationName = st.nextToken();
                width = Double.parseDouble(st.nextToken());
                depth = Double.parseDouble(st.nextToken());
                // Boolean.valueOf gives true only for the text "true", ignoring case, and false
                // for any other text.
                freeDepth = Boolean.valueOf(st.nextToken());
            }

            /**
             * Returns <code>true</code> if the free depth flag, width, depth and classification
             * name match.
             */
            @Override
            public boolean matches(AccessibilityRequirement requirement)
            {
                if (requirement instanceof FurnitureSideRequirement) {
                    final FurnitureSideRequirement furSideReq = (FurnitureSideRequirement)requirement;
                    final String furClassName = furSideReq.getClassificationName();
                    return furSideReq.isFreeDepth() == freeDepth
                            && furSideReq.getWidth() == width
                            && furSideReq.getDepth() == depth && furClassName != null
                                                                    ? furClassName.equals(classificationName)
                                                                    : furClassName == classificationName;
                }
                return false;
            }
        }
    }

    /**
     * Accepts an entity when its furniture classification string equals the given name; it reads
     * the rule's furniture classification on every call, so later changes to that parameter apply.
     */
    private class FurnitureFilter implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;
        private final String classification;

        /**
         * The name must not be null, because accept calls equals on it.
         */
        FurnitureFilter(String classification)
        {
            this.classification = classification;
        }

        @Override
        public boolean accept(Entity entity)
        {
            Classification classification =
                rpFurnitureClassification.getClassification();
            // Without a furniture classification no entity is accepted, so no furniture is found
            // and no furniture problems arise.
            if (classification != null) {
                String classificationString = classification.getClassification(entity);
                // A null classification string never equals the name, so unclassified entities are
                // rejected.
                return (this.classification.equals(classificationString));
            }
            return false;
        }
    }

    /**
     * Handles requirements for furniture distance to walls: reports per furniture piece like the
     * side handler and draws dimension lines from the furniture's centre segment to the closest
     * walls.
     */
    private class FurnitureDistanceHandler extends RequirementHandler
                                           {
        /**
         * Vertical axis passed to every dimension task so the lines are drawn in the horizontal
         * plane.
         */
        private final Tuple3d up = new Vector3d(0.0, 0.0, 1.0);
        /**
         * Reused between calls and cleared at the start of each check, like the set in the side
         * handler.
         */
        private final HashSet<IComponent> furnitures = new HashSet<IComponent>();
        private final String keyPrefix = "FurnitureDistanceRequirement";

        @Override
        protected RequirementMatcher createMatcher(Problem problem)
        {
            String name = problem.getKey().toString();
            // Keys from problemKeyPrefix start with this prefix immediately followed by the
            // violation type digits.
            if (name.startsWith(keyPrefix)) {
                return new FurnitureDistanceKeyMatcher(name);
            }
            return null;
        }

        @Override
        protected void checkRequirement(SSpace space, LayoutRequirement requirement)
        {
            // Clearing keeps furniture from an earlier space out of this check.
            furnitures.clear();
            FurnitureDistanceRequirement furSideReq = (FurnitureDistanceRequirement)requirement;

            // Only furniture whose classification equals the requirement's name is checked.
            ConstructionUtils.findComponentsInsideComponent(
                    space,
                    new FurnitureFilter(furSideReq.getClassificationName()),
                    furnitures);

            AccessibleArea accessibleArea =
                AccessibilityPlugin.getInstance().getAccessibleArea(space);
            Iterator<IComponent> compIt = furnitures.iterator();
            while (compIt.hasNext()) {
                IComponent comp = compIt.next();
                RequirementViolation violation = requirement.check(comp);
                if (violation != null) {
                    reportFurnitureViolation(accessibleArea, comp, requirement, violation);
                }
            }
        }

        /**
         * Same category path as the side handler: reason and space names, with the furniture id at
         * the end of the problem key.
         */
        private void reportFurnitureViolation(AccessibleArea accessibleArea,
                                              IComponent furniture,
                                              LayoutRequirement requirement,
                                              RequirementViolation violation)
        {
            Collection<SSpace> spaces = accessibleArea.getSpaces();
            String generatedComment = violation.toString();
            int violationType = violation.getViolationType();

            Set<String> usedClassificationNames = new HashSet<String>();
            Set<String> spaceNames = new HashSet<String>();
            StringBuilder firstKey = new StringBuilder();
            // use ids of spaces and the furniture for keys
            for (SSpace affectedSpace : spaces) {
                String clString = rpSpaceClassification.getClassification()
                            .getClassification(affectedSpace);
                if (clString == null) {
                    clString = Classification.UNCLASSIFIED;
                }
                usedClassificationNames.add(clString);
                spaceNames.add(affectedSpace.name.getStringValue());

                firstKey.append(affectedSpace.getId()).append(',');
            }

            // The furniture id ends the key, so each piece in a group of spaces gets its own
            // problem.
            firstKey.append(((SEntity)furniture).getId());

            // First level of category, classification name
            String catLevelOneName = ConstraintUtils.collectionToString(usedClassificationNames, true);
            String catLevelOneKey = catLevelOneName;

            ProblemCategory catLevelOne =
                FreeFloorSpaceRule.this.getCategory(catLevelOneKey);
            catLevelOne.setName(catLevelOneName);

            // Second level of hierarchy: Violation reason
            String problemKeyPrefix = problemKeyPrefix(requirement, violationType);
            String catLevelTwoKey = problemKeyPrefix + catLevelOneKey;
            ProblemCategory catLevelTwo = FreeFloorSpaceRule.this.getSubCategory(
                catLevelTwoKey, catLevelOne);
            String categoryName = categoryName(requirement, violationType);
            catLevelTwo.setName(categoryName);

            // Third level of hierarchy: Space name
            String catLevelThreeName = ConstraintUtils.collectionToString(spaceNames, true);
            String catLevelThreeKey = catLevelTwoKey + catLevelThreeName;
            ProblemCategory catLevelThree =
                FreeFloorSpaceRule.this.getSubCategory(catLevelThreeKey, catLevelTwo);
            catLevelThree.setName(catLevelThreeName);

            String problemKey = catLevelTwoKey + firstKey;
            Problem problem =
                FreeFloorSpaceRule.this.createProblem(problemKey, IssueSeverity.NORMAL);
            problem.setName(ConstraintUtils.collectionToString(spaces, false));
            problem.setGeneratedComment(generatedComment);
            problem.addInvolvedEntities(accessibleArea.getSpaces(), DecisionState.UNDEFINED);

            problem.addInvolvedEntities(Arrays.asList(violation.getComponents()),
                                        DecisionState.UNDEFINED);
            problem.addInvolvedEntities(
                    Arrays.asList(violation.getInfoComponents()), DecisionState.INFORMATION);
            if (violation.getSorterKey() != null) {
                problem.setSorterKey(violation.getSorterKey());
            }
            catLevelThree.addIssue(problem);
        }

        @Override
        protected String problemKeyPrefix(LayoutRequirement requirement, int violationType)
        {
            final FurnitureDistanceRequirement furSideReq = (FurnitureDistanceRequirement)requirement;
            // The type follows the prefix with no delimiter, for example
            // "FurnitureDistanceRequirement4$Bed$300.0$600.0$true$", so the matcher drops prefix
            // and type together as its first token.
            return keyPrefix + violationType + "$" + furSideReq.getClassificationName() + "$"
                    + furSideReq.getMinDistance() + "$" + furSideReq.getMaxDistance() + "$"
                    + furSideReq.isDoubleSided() + "$";
        }

        /**
         * Constructs the name for the problem category.
         *
         * @param requirement the used requirement
         * @param violationType type of the detected furniture distance violation
         *
         * @return name of the furniture distance category.
         */
        @Override
        protected String categoryName(LayoutRequirement requirement,
                                      int violationType)
        {
            final FurnitureDistanceRequirement furSideReq = (FurnitureDistanceRequirement)requirement;
            // Types 0 to 8 each map to one message with the furniture classification name; any
            // other value keeps this fallback text.
            String result = "UNKNOWN SUBCATEGORY NAME";
            switch(violationType)
            {
                case 0:
                    result = getString("FurnitureDistRequirement.NO_WALLS_NEXT_TO",
                                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 1:
                    result = getString("FurnitureDistRequirement.WALLS_TOO_CLOSE_BOTH_SIDES",
                                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 2:
                    result = getString("FurnitureDistRequirement.WALLS_TOO_FAR_BOTH_SIDES",
                                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 3:
                    result = getString("FurnitureDistRequirement.ONE_WALL_TOO_CLOSE_OTHER_TOO_FAR",
                                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 4:
                    result = getString("FurnitureDistRequirement.WALL_TOO_CLOSE_ONE_SIDE",
                                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 5:
                    result = getString("FurnitureDistRequirement.WALL_TOO_FAR_ONE_SIDE",
                                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 6:
                    result = getString(
                        "FurnitureDistRequirement.WALL_OK_ONE_SIDE_NO_WALL_ON_OTHER_SIDE",
                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 7:
                    result = getString(
                        "FurnitureDistRequirement.WALL_TOO_CLOSE_ONE_SIDE_NO_WALL_ON_OTHER_SIDE",
                        new Object[] {furSideReq.getClassificationName()});
                    break;
                case 8:
                    result = getString(
                        "FurnitureDistRequirement.WALL_TOO_FAR_ONE_SIDE_NO_WALL_ON_OTHER_SIDE",
                        new Object[] {furSideReq.getClassificationName()});
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        protected void visualizeRequirement(Problem problem, AccessibilityRequirement requirement,
                                            VisualizerInterface visualizer)
        {
            FurnitureDistanceRequirement furDistReq = (FurnitureDistanceRequirement)requirement;
            FurnitureFilter furnitureFilter = new FurnitureFilter(
                    furDistReq.getClassificationName());
            // The first involved entity that passes the filter is used, and it is cast to
            // SProduct, so accepted furniture must be of that type.
            SProduct furniture = null;
            Iterator<Entity> involvedIt =
                ((Collection<Entity>)(Collection)problem.getAllInvolvedEntities()).iterator();
            while (involvedIt.hasNext()) {
                Entity violate = involvedIt.next();
                if (furnitureFilter.accept(violate)) {
                    furniture = (SProduct)violate;
                    break;
                }
            }

            if (furniture != null) {
                // The furniture's centre segment gives the dimension start point, its second
                // point, and the alignment direction.
                Point[] segment = furDistReq.getCenterSegment(furniture);

                final double height = QtoUtils.getBottomElevation(furniture, false);
                // alignment normal along the center line, from point index 0 to 1
                Vector3d alignmentNormal = new Vector3d();
                // Unit vector from the segment's first point to its second; the dimension tasks
                // use it as their offset direction.
                alignmentNormal.sub(segment[1], segment[0]);
                alignmentNormal.normalize();

                // Walls are searched within four times the larger of the tolerance and the maximum
                // distance; tolerance 50.0 and maximum 300.0 give a radius of 1200.0.
                double radius = Math.max(furDistReq.getHorizontalTolerance(),
                                         furDistReq.getMaxDistance());
                radius *= 4;
                Point[][] walls = furDistReq.getClosestWallSegments(furniture, radius);
                Point pw = new Point();

                // When double sided, all closest wall segments are visualized, otherwise only the first
                int wallSegments = furDistReq.isDoubleSided()
                                        ? walls.length : Math.min(walls.length, 1);
                // Single-sided requirements draw at most the first wall segment; with no wall
                // segments nothing is drawn.
                for (int i = 0; i < wallSegments; ++i) {
                    // A segment whose first point is null is skipped.
                    if (walls[i][0] != null) {
                        // pw becomes the point on the wall segment's line nearest to the centre
                        // segment's end, so the dimension spans furniture to wall.
                        GeomUtils.dropPointOnLine(walls[i][0], walls[i][1], segment[1], pw, true);
                        pw.z = height;
                        segment[1].z = height;
                        // Both ends are moved to the furniture's bottom elevation before the
                        // dimension task is created.
                        visualizer.visualize(new DimensionVisualizationTask(
                            segment[1], pw, up, alignmentNormal));
                    }
                }
            }
        }

        /**
         * Matches furniture distance requirements by classification name, minimum and maximum
         * distance and the double-sided flag; the violation type is not compared.
         */
        private class FurnitureDistanceKeyMatcher implements RequirementMatcher
        {
            private final String classificationName;
            private final double minDistance;
            private final double maxDistance;
            private final boolean doubleSided;

            private FurnitureDistanceKeyMatcher(String key)
            {
                final StringTokenizer st = new StringTokenizer(key, "$");
                // The first token holds both the prefix and the violation type, so dropping it
                // ignores the type.
                st.nextToken();
                classificationName = st.nextToken();
                minDistance = Double.parseDouble(st.nextToken());
                maxDistance = Double.parseDouble(st.nextToken());
                doubleSided = Boolean.valueOf(st.nextToken());
            }

            @Override
            public boolean matches(AccessibilityRequirement requirement)
            {
                if (requirement instanceof FurnitureDistanceRequirement) {
                    final FurnitureDistanceRequirement furDistReq = (FurnitureDistanceRequirement)requirement;
                    // All four values must match exactly; distances are written with string
                    // concatenation and parsed back with parseDouble, so they compare equal.
                    return furDistReq.isDoubleSided() == doubleSided
                        && furDistReq.getMinDistance() == minDistance
                        && furDistReq.getMaxDistance() == maxDistance
                        && furDistReq.getClassificationName().equals(classificationName);
                }
                return false;
            }
        }
    }

    /**
     * Built by a handler from a problem key to find the table requirement whose parameters
     * produced that key.
     */
    private interface RequirementMatcher
    {
        boolean matches(AccessibilityRequirement requirement);
    }

    /**
     * Visualization task for displaying a collection of polygons (<code>Point[]</code>) in 3D.
     */
    private static class PolygonVisualizationTask extends VisualizationTask
    {
        /**
         * Raw collection; each element must be a Point[] because visualize casts every element.
         */
        private final Collection polygons;
        private final Color3f color;

        /**
         * The collection is stored without copying, so later changes to it show up when the task
         * draws.
         */
        private PolygonVisualizationTask(Collection polygons, Color3f color)
        {
            this.polygons = polygons;
            this.color = color;
        }

        /**
         * Adds every polygon in the collection with the same colour and the fixed numeric
         * arguments given below.
         */
        public void visualize(VisualizationInterface visualizationInterface)
        {
            for (Iterator i = polygons.iterator(); i.hasNext();) {
                Point[] polygon = (Point[])i.next();
                visualizationInterface.addPolygon(polygon, color, 0f, 2f);
            }
        }
    }
}
