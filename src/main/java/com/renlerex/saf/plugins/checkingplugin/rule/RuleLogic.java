package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.greenox.AreaMeasureParameter;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.RatioParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.VolumeMeasureParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Base class for rule extensions. To create a new rule, implement
 * this class in your new rule class. The method
 * {@link #initialize()} is called when the rule is created.
 * This method can be used to initialize the rule
 * parameters.
 *
 * Following methods are called during the checking processs:
 * <ol>
 * <li>{@link #preCheck()}</li>
 * <li>{@link #check(Entity)} (for all entities)</li>
 * <li>{@link #postCheck()}</li>
 * </ol>
 *
 */
@ExtensionInterface
public abstract class RuleLogic implements Rule {
    /**
     * Null until setRule runs. Methods that call through this field without a null check need a
     * rule already attached. isDeleted, getIcon and getResourceBundle tolerate null.
     */
    protected RuleSerializedState rule;

    /**
     * Set the associated rule instance.
     *
     * @param rule the rule instance
     */
    void setRule(RuleSerializedState rule) {
        // RuleSerializedState calls this before initialize(), because the create* methods pass
        // this field to the parameter constructors.
        this.rule = rule;
    }

    /**
     * @param id the control parameter ID to get
     * @return the control parameter with the given id
     */
    public ConstraintParameter getControlParameter(String id) {
        // isControlParameter relies on a null result here meaning that no parameter has this id.
        return this.rule.getControlParameter(id);
    }

    /**
     * Check if provided parameter is a control parameter of the rule.
     *
     * @param parameter Control parameter to be checked
     * @return True if and only if the provided parameter is a control parameter of the rule, false
     *         otherwise
     */
    public boolean isControlParameter(String parameter) {
        return getControlParameter(parameter) != null;
    }

    /**
     * @param id parameter id
     * @return new BooleanParameter with given id
     */
    public BooleanParameter createBooleanParameter(String id) {
        // Each create* method binds the new parameter to the attached serialized state, not to
        // this logic object, so it can only be called after setRule.
        return new BooleanParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new ClassificationParameter with given id
     */
    public ClassificationParameter createClassificationParameter(String id) {
        return new ClassificationParameter(this.rule, id);
    }

    /**
     * @param id             parameter id
     * @param options        parameter options from which one can be selected
     * @param derivedEnabled Determines whether checking plugin will derive Enumeration parameter
     *                       value such that it is either true or false instead of outputting just
     *                       the parameter option.
     * @return new EnumerationParameter with given id and options
     */
    public EnumerationParameter createEnumerationParameter(String id, String[] options,
            boolean derivedEnabled) {
        // derivedEnabled is passed through unchanged; this class does not interpret it.
        return new EnumerationParameter(this.rule, id, options, derivedEnabled);
    }

    /**
     * @param id parameter id
     * @param options parameter options from which one can be selected
     * @return new EnumerationParameter with given id and options
     * @deprecated use {@link #createEnumerationParameter(String, String[], boolean)} instead
     */
    @Deprecated
    public EnumerationParameter createEnumerationParameter(String id, String[] options) {
        // Same as the three-argument overload with derivedEnabled set to false.
        return new EnumerationParameter(this.rule, id, options, false);
    }

    /**
     * @param id parameter id
     * @return new IntegerParameter with given id
     */
    public IntegerParameter createIntegerParameter(String id) {
        return new IntegerParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new MaterialParameter with given id
     */
    public MaterialParameter createMaterialParameter(String id) {
        return new MaterialParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new RealParameter with given id
     */
    public RealParameter createRealParameter(String id) {
        return new RealParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new RatioParameter with given id
     */
    public RatioParameter createRatioParameter(String id) {
        return new RatioParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new StringParameter with given id
     */
    public StringParameter createStringParameter(String id) {
        return new StringParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new PropertyParameter with given id
     */
    public PropertyParameter createPropertyParameter(String id) {
        return new PropertyParameter(this.rule, id);
    }

    /**
     * @param id        parameter id
     * @param columnIDs array with column identifiers
     * @return new TableParameter with give id and column identifiers
     */
    public TableParameter createTableParameter(String id, String[] columnIDs) {
        // Rejected here before the state is touched. A table needs at least one column, and the
        // synchronizer likewise skips tables with no columns.
        if (columnIDs == null || columnIDs.length == 0) {
            throw new IllegalArgumentException("columnIDs cannot be null or empty");
        }
        return new TableParameter(this.rule, id, columnIDs);
    }

    /**
     * @param id parameter id
     * @return new AreaMeasureParameter with given id
     */
    public AreaMeasureParameter createAreaMeasureParameter(String id) {
        return new AreaMeasureParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new FilterParameter instance with the given ID
     */
    public FilterParameter createFilterParameter(String id) {
        return new FilterParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new LengthMeasureParameter with given id
     */
    public LengthMeasureParameter createLengthMeasureParameter(String id) {
        return new LengthMeasureParameter(this.rule, id);
    }

    /**
     * @param id parameter id
     * @return new VolumeMeasureParameter with given id
     */
    public VolumeMeasureParameter createVolumeMeasureParameter(String id) {
        return new VolumeMeasureParameter(this.rule, id);
    }

    /**
     * Remove rule parameter with given id.
     *
     * @param id id of the parameter to remove
     */
    public void removeParameter(String id) {
        // An unknown id is a no-op rather than an error.
        ConstraintParameter param = this.rule.getControlParameter(id);
        if (param != null) {
            rule.removeControlParameter(param);
        }
    }

    /**
     * Get underlying Rule.
     *
     * @return the underlying Rule instance
     */
    public Rule getSerializedState() {
        // Returns the serialized state object that holds parameters and results, not this logic
        // instance.
        return rule;
    }

    /**
     * Initializes the rule. This is where control parameters are created. Called when rule is
     * created.
     */
    public abstract void initialize();

    /**
     * Get the class that should be checked by the rule.
     *
     * @return The class of those entity objects which the rule should be checked against.
     */
    public abstract Class<? extends Entity> getCheckedClass();

    /**
     * Get the entity filter.
     *
     * @return entity filter object, which can be Built-In or custom.
     */
    public EntityFilterInterface getEntityFilter() {
        // When a RuleLogic is attached, RuleSerializedState returns this value as is. A null here
        // is never replaced by a filter from a RuleInterface.
        return null;
    }

    /**
     * This method is called by the Check Engine for each entity matched to the entity filter of the
     * rule. The rule logic is implemented here.
     * <p>
     * If there are problems in the instance a new problem to be added in the rule's issue
     * containers (entity, rule problems etc). Severity of the problem has to be specified by giving
     * an appropriate ISSUE_TYPE in the creation method. An appropriate comment also has to be given
     * in the creation call.
     *
     * @param context The Entity that is being checked
     */
    public abstract void check(Entity context);

    /**
     * Checks whether rule evaluation is possible. If the evaluation is not possible (e.g. required
     * presence filter was not satisfied), IrrelevantInstance problem is shown in the results.
     *
     * @return An {@link EvaluationPossibleState} object, specifying whether evaluation is possible
     *         or not
     */
    public abstract EvaluationPossibleState isEvaluationPossible();

    /**
     * This method is called prior to any checking performed by the Check engine. This will be
     * called when the rule is assigned into the model.
     * <p>
     * It is recommended that this method is overridden when a data structure is used in check
     * method. The data structure (for example HashSet) can then be properly cleaned before the
     * checking loop.
     */
    public abstract void preCheck();

    /**
     * This method is called after check method has been called for all the Entities in the model.
     * Implementation of this method is optional and we do not recommend using it on IFC data, which
     * is typically fragmented.
     * <p>
     * This will be called even when there's no building in the model.
     * <p>
     * In this method we can also finalise any temporary data structure that is created to have
     * values for writing to reports.
     */
    public abstract void postCheck();

    /**
     * This method is used to create a user interface for setting the rule parameters in the Model
     * Checker ICE. There is a possibility to write your own customized settings panel. To get a
     * quick start, you can use the DefaultConstraintSettingsPanel.
     *
     * @return A constraint GUI component to control rule parameters
     */
    public ConstraintSettingsPanel getSettingsPanel() {
        // The default panel is built from the serialized state, so it shows the control parameters
        // registered there.
        return new DefaultConstraintSettingsPanel(this.rule);
    }

    /**
     * Convert DataSourceSolution to Parameter.
     *
     * @param dataSourceSolution DataSourceSolution to convert.
     * @param tableParameter TableParameter to put values to
     */
    public void convertDataSourceSolution(DataSourceSolution dataSourceSolution,
            TableParameter tableParameter) {
        //At present just deepcopy.
        //Override in rule implementation when necessary.
        DefaultTableParameterModel originTableModel = dataSourceSolution.getTableModel();
        // Clearing rows and columns first means the target ends up with exactly the source's
        // shape, whatever it held before. For example, a 3x2 source into a 5x4 target leaves the
        // target at 3x2.
        DefaultTableParameterModel parameterTableModel = tableParameter.getTableModel();
        parameterTableModel.setRowCount(0);
        parameterTableModel.setColumnCount(0);
        parameterTableModel.setColumnIdentifiers(originTableModel.getColumnIdentifiers());
        // Raw Vector types follow the data vector of the table model.
        Vector opData = originTableModel.getDataVector();
        for (int i = 0; i < originTableModel.getRowCount(); i++) {
            // Each row is copied into a new Vector, so adding or removing cells in the target row
            // does not change the source row. The cell objects themselves are shared, not copied.
            Vector row = new Vector((Vector) opData.get(i));
            parameterTableModel.addRow(row);
        }
    }

    @Override
    public boolean isDeleted() {
        // A logic with no attached state counts as deleted.
        return this.rule != null ? this.rule.isDeleted() : true;
    }

    /**
     * Create a problem. The problem is automatically added to rule extension object and thus it is
     * kept in the results structure.
     *
     * @param ref  reference for the problem
     * @param type problem type
     * @return Problem object (that is already added to results)
     */
    public Problem createProblem(Serializable ref, IssueSeverity type) {
        // The problem is already part of the results when it is returned. Callers must not add it
        // again.
        return this.rule.createProblem(ref, type);
    }

    /**
     * Create a problem. The problem is automatically added to rule extension object and thus it is
     * kept in the results structure.
     *
     * @param ref  reference for the problem
     * @param type problem type
     * @param name problem name
     * @param comment problem comment
     * @return Problem object (that is already added to results)
     */
    public Problem createProblem(Serializable ref, IssueSeverity type, String name, String comment) {
        // The name and comment are set after creation, on a problem that is already in the
        // results.
        Problem problem = this.rule.createProblem(ref, type);
        problem.setName(name);
        problem.setGeneratedComment(comment);
        return problem;
    }

    /**
     * Create new results category. The category is automatically added to rule extension object and
     * thus it is kept in the results structure.
     *
     * @param name name of the category
     * @return The new category
     */
    public ProblemCategory getCategory(Serializable name) {
        return this.rule.getCategory(name);
    }

    /**
     * Creates (or fetches) a new results category with a single issue inside.
     *
     * @param categoryName Name of the new or existing category where the issue will be placed
     * @param problemName Name for the problem
     * @param problem Problem that should be added
     * @return The new category
     */
    public ProblemCategory getCategory(Serializable categoryName, String problemName,
            Problem problem) {
        // An existing category with this id is reused, and its name is overwritten with
        // problemName on every call.
        ProblemCategory problemsCategory = this.rule.getCategory(categoryName);
        problemsCategory.setName(problemName);
        // Each call adds one more issue, so repeated calls with the same category accumulate
        // issues.
        problemsCategory.addIssue(problem);
        return problemsCategory;
    }

    /**
     * Create / fetch category objects, set names, to make nested structure of categories. User can
     * expect that if categories does not exist this method creates them. On the other hand
     * categories are available before RuleLogic finishes.
     *
     * @param builder for building category names; should be created to contain initial category
     *                name of the root category for rule report (because this method does not know
     *                it and it's needed)
     * @param categoryNames array of category names to create/fetch
     * @return last category created/fetched from the array of names
     */
    public ProblemCategory getCategories(StringBuilder builder, String... categoryNames) {
        // With no names, the loop does not run: the result is null and the builder is left
        // unchanged.
        ProblemCategory category = null;
        for (String name : categoryNames) {
            // The category id is the whole path built so far, while the display name is just the
            // current name. For example, a builder holding "Root$" with names "A", "B" gives ids
            // "Root$A" and "Root$A$B". The names shown are "A" and "B".
            builder.append(name);
            String categoryId = builder.toString();
            if (category == null) {
                // Only the first name is looked up as a top-level category. Every later name
                // becomes a child of the previous one.
                category = this.rule.getCategory(categoryId);
            } else {
                category = this.rule.getSubCategory(categoryId, category);
            }
            category.setName(name);
            // The builder is mutated and left ending in '$'. In the example above it ends as
            // "Root$A$B$", so reusing it extends the path further.
            builder.append('$');
        }
        return category;
    }

    /**
     * Create new results sub category. The category is automatically added to rule extension object
     * and thus it is kept in the results structure.
     *
     * @param name   name of the category
     * @param parent parent category
     * @return The new category
     */
    public ProblemCategory getSubCategory(Serializable name, ProblemCategory parent) {
        return this.rule.getSubCategory(name, parent);
    }

    /**
     * Returns an array of table parameters to be included in the rule report. These parameters are
     * not shown in the Model Checker ICE. This function should be overridden by RuleLogic classes
     * that wish to utilize this feature.
     *
     * @return Rule parameters to be included in the report
     */
    public TableParameter[] getReportParameters() {
        // Returns an empty array, never null, so callers can iterate without a check.
        return new TableParameter[] {};
    }

    /**
     * Create an instance of an image icon for the String.
     *
     * @param path The file path to the resource.
     * @return icon for the element.
     */
    @Override
    public Icon getIcon(String path) {
        // Passes the concrete subclass, so the icon path is resolved relative to the actual rule
        // class. Returns null when no state is attached.
        return this.rule != null ? this.rule.getIcon(path, this.getClass()) : null;
    }

    /**
     * Get resource bundle for the rule Get resource bundle based on the package name - resources
     * resources picked based on selected language.
     *
     * @return resource bundle
     */
    @Override
    public ResourceBundle getResourceBundle() {
        // Returns null when no state is attached.
        return this.rule != null ? this.rule.getResourceBundle() : null;
    }

    /**
     * Get string based on key. Getter.
     *
     * @param key key for the string.
     * @return string for the key.
     */
    @Override
    public String getString(String key) {
        // Requires an attached state.
        return this.rule.getString(key);
    }

    /**
     * Get string based on a key. The key must map to a message template. The template is formatted
     * with arguments and returned as a string.
     *
     * @param key  to get
     * @param args List of arguments
     * @return String retrieved from resource bundle
     */
    public String getString(String key, Object... args) {
        // args are passed on as varargs to the state's formatter. The key must name a template
        // there.
        return this.rule.getString(key, args);
    }

    /**
     * Get the resource string value with the given key.
     * <p>
     * IMPORTANT NOTICE! This way of getting value is not recommended because resource bundle cannot
     * be created before the rule bundle has been declared.
     *
     * @param clazz The class extending {@link RuleLogic}
     * @param key   The key for the value to be fetched from the resource bundle
     * @return The resource string found using the given key.
     */
    public static String getString(Class<? extends RuleLogic> clazz, String key) {
        // Static, so no instance or attached state is needed. The bundle is resolved from the
        // given class through Constraint.
        return Constraint.getResourceBundle(clazz).getString(key);
    }

    /**
     * Return target building model for the rule.
     *
     * @return target model
     */
    public Model getTargetModel() {
        // Requires an attached state. The model comes from the state, not from this logic.
        return this.rule.getTargetModel();
    }

    /**
     * Return collection of checked components for the rule.
     *
     * @return checked components
     */
    public Collection<? extends Entity> getCheckedComponents() {
        // Requires an attached state.
        return this.rule.getCheckedComponents();
    }

    /**
     * Gets all the parameters.
     *
     * @return rule parameters
     */
    public ConstraintParameter[] getParameters() {
        // Returns whatever array the state holds, including parameters created by initialize().
        return this.rule.getControlParameters();
    }

    // -----------------------------------------------------------------------------------------
    // Methods related to visualization
    // -----------------------------------------------------------------------------------------
    /**
     * Called during the visualization initialization, before visualize method is called for every
     * problem.
     *
     * @param visualizer visualizer
     */
    public void preVisualize(VisualizerInterface visualizer) {
    }

    /**
     * Called for each problem in the report after pre-visualize. This method defines what will be
     * shown in the visualization window.
     *
     * @param problem the problem to visualize
     * @param visualizer visualizer
     */
    @SuppressWarnings("unused")
    public void visualize(Problem problem, VisualizerInterface visualizer) {
    }

    /**
     * Called after every problem has been made visible.. This method defines what will be shown in
     * the visualization window.
     *
     * @param visualizer visualizer
     */
    public void postVisualize(VisualizerInterface visualizer) {
    }

    /**
     * A class for storing the possibility of the evaluation (and the potential reason for
     * preventing it).
     */
    public static class EvaluationPossibleState {
        /** Whether evaluation is possible */
        private final boolean possible;

        /** If evaluation is not possible, then this contains the reason for preventing it */
        private final String irrelevantComment;

        /**
         * Constructor for specified values.
         *
         * @param possible     Value for isPossible method
         * @param irrelevantComment Value for getIrrelevantComment method
         */
        public EvaluationPossibleState(boolean possible, String irrelevantComment) {
            // Neither value is checked. A possible state may still carry a comment, and the
            // comment may be null.
            this.possible = possible;
            this.irrelevantComment = irrelevantComment;
        }

        /**
         * Returns whether the evaluation is possible
         *
         * @return True, if evaluation is possible, otherwise false
         */
        public boolean isPossible() {
            return this.possible;
        }

        /**
         * Returns the reason for preventing evaluation
         *
         * @return Preventing reason, if evaluation is not possible
         */
        public String getIrrelevantComment() {
            return this.irrelevantComment;
        }
    }
}
