package com.renlerex.sae.greenox;

import com.renlerex.sae.geometry.MinimumBox;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Refers;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.Rule;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleParameter;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.services.checking.SMCChecking;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;

import org.jdom.Element;

/**
 * A rule of a rule set. A rule checks the components of the target model one by one in
 * {@link #check(Entity)} and reports what it finds as {@link Problem}s grouped into
 * {@link ProblemCategory}s. Problems and categories are identified by keys, so that a problem
 * found again in the next check keeps the decisions and comments the user gave it.
 * <p>
 * A rule is controlled by its {@link ConstraintParameter}s, and its texts come from the resource
 * bundle {@code <package>.res.<ClassName>} of its class (or of a superclass).
 * <p>
 * A rule may be a gatekeeper: the rules and rule sets it keeps (related through
 * {@link KeepsGate}) run after it, on the components that its {@link SubRulesCheckingCondition}
 * lets through.
 */
@ExtensionInterface
public abstract class Constraint extends Entity
    implements ConstraintControlInterface, ConstraintResultInterface, Rule
{
    static final long serialVersionUID = -3305816734428190581L;

    /**
     * Which components the rules kept by a gatekeeper check.
     */
    public enum SubRulesCheckingCondition
    {
        /** All components, when the gatekeeper passed. */
        AllComponentsIfPassed,
        /** All components, when the gatekeeper found problems. */
        AllComponentsIfFailed,
        /** Only the components that have problems in the gatekeeper. */
        OnlyFailedComponents,
        /** Only the checked components that have no problems in the gatekeeper. */
        OnlyPassedComponents
    }

    private LocalizedString name = new LocalizedString("en", "");
    private LocalizedString explanation = new LocalizedString("en", "");
    private String author = "";
    private Class<?> entityClass = Entity.class;

    private Vector<ConstraintParameter> controlParameters = new Vector<ConstraintParameter>();
    private Vector<ConstraintParameter> reportParameters = new Vector<ConstraintParameter>();
    private Vector<RuleParameter> severityParameters = new Vector<RuleParameter>();
    private FilterParameter majorSeverityFilter;
    private FilterParameter minorSeverityFilter;

    /** Problems of the last check by their keys. */
    private LinkedHashMap<Object, Problem> problems = new LinkedHashMap<Object, Problem>();
    /** Categories of the last check by their keys. */
    private LinkedHashMap<Object, ProblemCategory> categories = new LinkedHashMap<Object, ProblemCategory>();

    private ConstraintResultsEnumeration result = null;
    private boolean checked = false;
    private int enabledState = 1;
    private SubRulesCheckingCondition subRulesCheckingCondition = SubRulesCheckingCondition.AllComponentsIfPassed;
    private boolean showIssuesResults = false;
    private boolean checkDecomposedParts = false;

    /** The components given to the last check, or null when it checked all. */
    private transient Set<Entity> subscribers;
    /** Problems and categories of the previous check, reused by key during a check. */
    private transient Map<Object, Problem> previousProblems;
    private transient Map<Object, ProblemCategory> previousCategories;
    private transient double progress;
    private transient ResourceBundle resourceBundle;
    private transient SMCChecking context;

    /** The filter of the results being shown, while results are visualized. */
    private static ItemFilter visualizationFilter;

    // ***********************************************************************
    // What a rule implements
    // ***********************************************************************

    /**
     * Checks one component of the target model and reports what is wrong with
     * {@link #createProblem(Object, IssueSeverity)}.
     */
    public abstract void check(Entity entity);

    /**
     * Runs before the components are checked; rules override it to prepare what
     * {@link #check(Entity)} needs.
     */
    public void preCheck()
    {
    }

    /**
     * Runs after every component was checked; rules override it to report what needs all
     * components, e.g. duplicates.
     */
    public void postCheck()
    {
    }

    /**
     * @return whether the target model has what this rule needs to be checked
     */
    public abstract boolean isEvaluationPossible();

    /**
     * @return the text shown when the rule is irrelevant
     */
    public abstract String getIrrelevantComment();

    public abstract boolean hasSettingsPanel();

    /**
     * @return whether the rule opens a settings dialog; by default when it has a settings panel
     */
    public boolean hasSettingDialog()
    {
        return hasSettingsPanel();
    }

    public abstract ConstraintSettingsPanel getSettingsPanel();

    public abstract boolean hasToolsPanel();

    public abstract ConstraintToolsPanel getToolsPanel();

    /**
     * Copies the data of an external data source into the given table parameter.
     */
    public abstract void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter);

    public abstract String getAuthorTag();

    public abstract String getConstraintUID();

    /**
     * Adds the space shown around a problem in sections to the box.
     */
    public abstract void addSectionBox(Problem problem, MinimumBox box);

    public abstract void preVisualize(VisualizerInterface vi);

    public abstract void visualize(Problem problem, VisualizerInterface vi);

    public abstract void postVisualize(VisualizerInterface vi);

    public abstract URL getHelpUrl();

    /**
     * @return the share of the checked components that passed, from 0 to 1
     */
    public abstract double getScore();

    // ***********************************************************************
    // Identity and texts
    // ***********************************************************************

    /**
     * @return the version of the rule; rules override it
     */
    public String getVersion()
    {
        return "";
    }

    /**
     * @return the release date of the rule; rules override it
     */
    public String getReleaseDate()
    {
        return "";
    }

    /**
     * @return the tag of the support that answers questions about the rule
     */
    public String getSupportTag()
    {
        String tag = getAuthorTag();
        return tag != null ? tag : "";
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    /**
     * @return the name of the rule; a rule not given one takes the NAME text of its bundle
     */
    public String getName()
    {
        return getText(name, "NAME");
    }

    public void setName(String newName)
    {
        name.addValue(newName);
    }

    public void setName(LocalizedString newName)
    {
        name = newName;
    }

    public LocalizedString getLocalizedName()
    {
        return withBundleText(name, "NAME");
    }

    /**
     * @return the explanation of the rule; a rule not given one takes the DESCRIPTION text of its
     *         bundle
     */
    public String getExplanation()
    {
        return getText(explanation, "DESCRIPTION");
    }

    private String getText(LocalizedString text, String key)
    {
        String value = text.getValue();
        ResourceBundle bundle = getResourceBundle();
        if ((value == null || value.length() == 0) && bundle != null && bundle.containsKey(key)) {
            value = bundle.getString(key);
        }
        return value;
    }

    /**
     * Same as {@link #getExplanation()}.
     */
    public String getDescription()
    {
        return getExplanation();
    }

    public void setExplanation(String newExplanation)
    {
        explanation.addValue(newExplanation);
    }

    public void setExplanation(LocalizedString newExplanation)
    {
        explanation = newExplanation;
    }

    public LocalizedString getLocalizedExplanation()
    {
        return withBundleText(explanation, "DESCRIPTION");
    }

    /**
     * Puts the bundle's text, which getName and getExplanation show, into an empty English value,
     * so that the localized text (translation export, multi-language editor) holds it too.
     */
    private LocalizedString withBundleText(LocalizedString text, String key)
    {
        String value = text.get("en");
        ResourceBundle bundle = getResourceBundle();
        if ((value == null || value.length() == 0) && bundle != null && bundle.containsKey(key)) {
            text.addValue("en", bundle.getString(key));
        }
        return text;
    }

    @Override
    public String getDisplayName()
    {
        String displayName = getName();
        return displayName != null && displayName.length() > 0 ? displayName : getClass().getSimpleName();
    }

    @Override
    public Comparable getSorterKey()
    {
        return getIndex().getIntValue();
    }

    /**
     * @return the resource bundle of this rule's class, see {@link #getResourceBundle(Class)}
     */
    @Override
    public ResourceBundle getResourceBundle()
    {
        if (resourceBundle == null) {
            resourceBundle = getResourceBundle(getClass());
        }
        return resourceBundle;
    }

    /**
     * @return the bundle {@code <package>.res.<ClassName>} of the class, or of the nearest
     *         superclass that has one; null if none has
     */
    public static ResourceBundle getResourceBundle(Class<?> cls)
    {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            String bundleName = c.getPackage().getName() + ".res." + c.getSimpleName();
            try {
                return ResourceBundle.getBundle(bundleName, Locale.getDefault(), c.getClassLoader());
            }
            catch (MissingResourceException e) {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * @return the text of the key in the bundle of the class, or the key itself when it has none
     */
    public static String getString(Class<?> cls, String key)
    {
        return getString(getResourceBundle(cls), key);
    }

    private static String getString(ResourceBundle bundle, String key)
    {
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    /**
     * @param key the path of the icon relative to the rule's class, or a key of the rule's bundle
     *        whose text is that path
     * @return the icon, or null if there is none
     */
    @Override
    public Icon getIcon(String key)
    {
        return getIcon(key, getClass());
    }

    /**
     * @param key the path of the icon relative to the class, or a key of the rule's bundle whose
     *        text is that path
     * @return the icon, or null if there is none
     */
    public Icon getIcon(String key, Class<?> cls)
    {
        URL url = cls.getResource(getString(key));
        return url != null ? new ImageIcon(url) : null;
    }

    /**
     * @return the text of the key in this rule's bundle, or the key itself when it has none
     */
    @Override
    public String getString(String key)
    {
        return getString(getResourceBundle(), key);
    }

    /**
     * @return the text of the key formatted with the arguments, as {@link MessageFormat} does
     */
    public String getString(String key, Object... arguments)
    {
        return MessageFormat.format(getString(key), arguments);
    }

    // ***********************************************************************
    // Parameters
    // ***********************************************************************

    /**
     * Adds a parameter; a parameter already added is not added twice.
     */
    public void addControlParameter(ConstraintParameter parameter)
    {
        if (!controlParameters.contains(parameter)) {
            controlParameters.add(parameter);
        }
        parameter.setRule(this);
    }

    public void removeControlParameter(ConstraintParameter parameter)
    {
        controlParameters.remove(parameter);
    }

    public ConstraintParameter[] getControlParameters()
    {
        return controlParameters.toArray(new ConstraintParameter[controlParameters.size()]);
    }

    public void setControlParameters(ConstraintParameter[] parameters)
    {
        controlParameters = new Vector<ConstraintParameter>(Arrays.asList(parameters));
        for (ConstraintParameter parameter : parameters) {
            parameter.setRule(this);
        }
    }

    /**
     * @param parameters the parameters to set
     * @param copyValues true to give the parameters of this rule the values of the given ones of
     *        the same name identifiers (a given parameter this rule has no match for is added),
     *        false to take the given parameters themselves
     */
    public void setControlParameters(ConstraintParameter[] parameters, boolean copyValues)
    {
        if (!copyValues) {
            setControlParameters(parameters);
            return;
        }
        for (ConstraintParameter parameter : parameters) {
            ConstraintParameter own = getControlParameter(parameter.getNameID());
            if (own != null) {
                own.setValue(parameter.cloneValue());
            }
            else {
                addControlParameter(parameter);
            }
        }
    }

    /**
     * @return the parameter with the given name identifier, or null
     */
    public ConstraintParameter getControlParameter(String nameID)
    {
        for (ConstraintParameter parameter : controlParameters) {
            if (parameter.getNameID().equals(nameID)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Adds a parameter whose value the rule calculates while checking and shows in its report.
     */
    public void addReportParameter(ConstraintParameter parameter)
    {
        if (!reportParameters.contains(parameter)) {
            reportParameters.add(parameter);
        }
        parameter.setRule(this);
    }

    /**
     * @return the report tables of the last check, null when there are none; rules that report
     *         calculated values override it
     */
    protected ConstraintParameter[] getReportParameters()
    {
        return reportParameters.toArray(new ConstraintParameter[reportParameters.size()]);
    }

    /**
     * @return the report tables of the last check, see {@link #getReportParameters()}; empty when
     *         there are none
     */
    public ConstraintParameter[] getCalculatedReportParameters()
    {
        ConstraintParameter[] parameters = getReportParameters();
        return parameters != null ? parameters : new ConstraintParameter[0];
    }

    /**
     * @return whether the rule reports calculated values
     */
    public boolean isReportParameters()
    {
        return getCalculatedReportParameters().length > 0;
    }

    /**
     * @return the name of the rule's report table
     */
    public String getTableName()
    {
        return getDisplayName();
    }

    /**
     * Adds a parameter that controls how the rule decides the severity of its problems.
     */
    public void addSeverityParameter(ConstraintParameter parameter)
    {
        if (!severityParameters.contains(parameter)) {
            severityParameters.add(parameter);
        }
        parameter.setRule(this);
    }

    public RuleParameter[] getSeverityParameters()
    {
        return severityParameters.toArray(new RuleParameter[severityParameters.size()]);
    }

    /**
     * @return the filter of the components whose problems are made major
     */
    public FilterParameter getMajorSeverityFilter()
    {
        if (majorSeverityFilter == null) {
            majorSeverityFilter = createSeverityFilter("MajorSeverityFilter", "Major severity filter",
                "Problems of the components that pass this filter are major.");
        }
        return majorSeverityFilter;
    }

    /**
     * @return the filter of the components whose problems are made minor
     */
    public FilterParameter getMinorSeverityFilter()
    {
        if (minorSeverityFilter == null) {
            minorSeverityFilter = createSeverityFilter("MinorSeverityFilter", "Minor severity filter",
                "Problems of the components that pass this filter are minor.");
        }
        return minorSeverityFilter;
    }

    private FilterParameter createSeverityFilter(String nameID, String displayName, String description)
    {
        FilterParameter parameter = new FilterParameter(nameID, new LocalizedString("en", displayName),
            new LocalizedString("en", description), null);
        parameter.setRule(this);
        return parameter;
    }

    // ***********************************************************************
    // Checked components
    // ***********************************************************************

    public Class<?> getEntityClass()
    {
        return entityClass;
    }

    public void setEntityClass(Class<?> entityClass)
    {
        this.entityClass = entityClass;
    }

    /**
     * @return the filter of the components this rule checks; all components of the entity class
     *         unless a rule overrides it
     */
    public EntityFilterInterface getEntityFilter()
    {
        return Utils.ACCEPT_ALL_FILTER;
    }

    /**
     * Prepares {@link #getEntityFilter()} from the current parameters. Runs before each check and
     * before the checked components are listed.
     */
    public void initEntityFilter()
    {
    }

    /**
     * @return the components of the target model that this rule checks: those of the entity
     *         class that pass the entity filter and, in a gated check, were given to the check
     */
    public Collection<Entity> getCheckedComponents()
    {
        Set<Entity> components = new HashSet<Entity>();
        collectComponentsFromModelWithFilter(components);
        if (subscribers != null) {
            components.retainAll(subscribers);
        }
        return components;
    }

    /**
     * Adds the components of the target model that are of the entity class and pass the entity
     * filter. Parts of decomposed components are left out unless
     * {@link #setIsCheckDecomposedParts(boolean)} lets them in.
     */
    protected void collectComponentsFromModelWithFilter(Collection<Entity> found)
    {
        Model target = getTargetModel();
        if (target == null) {
            return;
        }
        for (Entity entity : target.findAll((Class) getEntityClass(), getEntityFilter(), true)) {
            if (entity != target && (checkDecomposedParts || entity.getRelated(SDecomposes.class, false).isEmpty())) {
                found.add(entity);
            }
        }
    }

    /**
     * @param checkDecomposedParts whether the parts of decomposed components are checked too
     */
    public void setIsCheckDecomposedParts(boolean checkDecomposedParts)
    {
        this.checkDecomposedParts = checkDecomposedParts;
    }

    /**
     * @return the checking context of the rule API for this rule: the application's services, with
     *         the parameters and results of this rule
     */
    public Checking getContext()
    {
        if (context == null) {
            context = new SMCChecking(Application.getApplication().getSMC());
            context.setRuleEntity(this);
        }
        return context;
    }

    /**
     * @return the model this rule checks: the target model of its rule set, or the current
     *         product model
     */
    public Model getTargetModel()
    {
        Model model = getModel();
        if (model instanceof ConstraintModel) {
            return ((ConstraintModel) model).getTargetModel();
        }
        return ProductModelHandlingPlugin.getInstance().getCurrentModel();
    }

    // ***********************************************************************
    // Problems and categories
    // ***********************************************************************

    /**
     * Creates a problem of normal severity, see {@link #createProblem(Object, IssueSeverity)}.
     */
    public Problem createProblem(Object key)
    {
        return createProblem(key, IssueSeverity.NORMAL);
    }

    /**
     * Creates the problem of the key, or returns the one made for the key already. A problem with
     * the same key in the previous check is taken over, so that the user's decisions on its
     * components stay.
     */
    public Problem createProblem(Object key, IssueSeverity severity)
    {
        Problem problem = problems.get(key);
        if (problem == null) {
            problem = previousProblems != null ? previousProblems.remove(key) : null;
            if (problem != null) {
                problem.loadComponentStates(this);
                problem.setSeverity(severity);
            }
            else {
                problem = new Problem(getProblemModel(), severity, key);
            }
            problem.setConstraint(this);
            problems.put(key, problem);
        }
        return problem;
    }

    /**
     * Deletes the problems and categories of the last check and marks the rule not checked.
     */
    public void clearResults()
    {
        for (Problem problem : problems.values()) {
            problem.delete();
        }
        for (ProblemCategory category : categories.values()) {
            category.delete();
        }
        problems.clear();
        categories.clear();
        result = null;
        checked = false;
        progress = 0.0;
    }

    /**
     * @return the problem of the key in the current results, or null
     */
    public Problem getProblem(Object key)
    {
        return problems.get(key);
    }

    /**
     * Removes a problem from the results.
     */
    public void removeProblem(Problem problem)
    {
        if (problems.remove(problem.getKey()) != null) {
            problem.delete();
        }
    }

    /**
     * @return the problems of the last check
     */
    public Collection<Problem> getProblems()
    {
        return new ArrayList<Problem>(problems.values());
    }

    /**
     * @return the category of the key; it is created, or taken over from the previous check, when
     *         missing
     */
    public ProblemCategory getCategory(Object key)
    {
        ProblemCategory category = categories.get(key);
        if (category == null) {
            category = previousCategories != null ? previousCategories.remove(key) : null;
            if (category == null) {
                category = new ProblemCategory(getProblemModel());
            }
            categories.put(key, category);
        }
        return category;
    }

    /**
     * @return the category of the key, named and holding the problem
     */
    public ProblemCategory getCategory(Object key, String categoryName, Problem problem)
    {
        ProblemCategory category = getCategory(key);
        category.setName(categoryName);
        if (problem != null) {
            category.addIssue(problem);
        }
        return category;
    }

    /**
     * @return the category of the key under the given parent category
     */
    public ProblemCategory getSubCategory(Object key, ProblemCategory parent)
    {
        ProblemCategory category = getCategory(key);
        if (!parent.getSubCategories().contains(category)) {
            parent.addSubCategory(category);
        }
        return category;
    }

    /**
     * @return the categories of the last check that are no sub-categories of another
     */
    public Collection<ProblemCategory> getMainCategories()
    {
        Set<Category> subCategories = new HashSet<Category>();
        for (ProblemCategory category : categories.values()) {
            subCategories.addAll(category.getSubCategories());
        }
        Collection<ProblemCategory> mainCategories = new ArrayList<ProblemCategory>(categories.values());
        mainCategories.removeAll(subCategories);
        return mainCategories;
    }

    /**
     * @return the categories of the last check
     */
    @SuppressWarnings("unchecked")
    public <T extends Category> Collection<T> getCategories()
    {
        return (Collection<T>) new ArrayList<ProblemCategory>(categories.values());
    }

    /**
     * @param decisionState the decision state the components must have in a problem, or null for
     *        any state but information
     * @param severity the severity the problem must have, or null for any
     * @return the components that have problems in the last check
     */
    public Collection<? extends Entity> getComponentsWithProblems(DecisionState decisionState,
        IssueSeverity severity)
    {
        Set<Entity> components = new HashSet<Entity>();
        for (Problem problem : problems.values()) {
            if (severity != null && problem.getSeverity() != severity) {
                continue;
            }
            for (Entity entity : problem.getAllInvolvedEntities()) {
                DecisionState state = problem.getDecisionState(entity);
                if (decisionState == null ? state != DecisionState.INFORMATION : state == decisionState) {
                    components.add(entity);
                }
            }
        }
        return components;
    }

    /**
     * @return the location text of a problem
     */
    public String getLocation(Problem problem)
    {
        return LocationUtils.getLocation(problem);
    }

    /**
     * Gives the bounds of the components of the problem.
     *
     * @return false if the problem has no components with bounds
     */
    public boolean getZoomBox(Problem problem, Point3d min, Point3d max)
    {
        return getZoomBox(Collections.singleton(problem), min, max);
    }

    /**
     * Gives the bounds of the components of the problems.
     *
     * @return false if the problems have no components with bounds
     */
    public boolean getZoomBox(Collection<Problem> problemCollection, Point3d min, Point3d max)
    {
        Collection<IComponent> components = new HashSet<IComponent>();
        for (Problem problem : problemCollection) {
            Collection<Entity> entities = problem.getAllInvolvedEntities();
            entities.removeAll(problem.getForInformationEntities());
            components.addAll((Collection) entities);
        }
        Point lower = new Point();
        Point upper = new Point();
        if (components.isEmpty()
            || !Java3dPlugin.getInstance().getSceneModel().getBounds(components, lower, upper)) {
            return false;
        }
        min.set(lower.x, lower.y, lower.z);
        max.set(upper.x, upper.y, upper.z);
        return true;
    }

    private Model getProblemModel()
    {
        Model model = getModel();
        return model != null ? model : getTargetModel();
    }

    // ***********************************************************************
    // Checking
    // ***********************************************************************

    @Override
    public ConstraintResultsEnumeration runCheck(Collection<Entity> subscribersToCheck)
    {
        if (isDeleted()) {
            return ConstraintResultsEnumeration.IRRELEVANT;
        }
        progress = 0.0;
        checked = false;
        subscribers = subscribersToCheck == null || subscribersToCheck.isEmpty() ? null
            : new HashSet<Entity>(subscribersToCheck);
        previousProblems = problems;
        previousCategories = categories;
        problems = new LinkedHashMap<Object, Problem>();
        categories = new LinkedHashMap<Object, ProblemCategory>();
        try {
            if (isBlockedByGateKeeper()) {
                result = ConstraintResultsEnumeration.GATE_CLOSED;
            }
            else {
                initEntityFilter();
                result = checkComponents();
            }
        }
        catch (RuntimeException e) {
            result = ConstraintResultsEnumeration.ERROR;
            throw e;
        }
        finally {
            for (Problem problem : previousProblems.values()) {
                problem.delete();
            }
            for (ProblemCategory category : previousCategories.values()) {
                category.delete();
            }
            previousProblems = null;
            previousCategories = null;
            progress = 1.0;
        }
        checked = result != ConstraintResultsEnumeration.CANCELED;
        if (isGateKeeper()) {
            runKeptRules();
        }
        return result;
    }

    private ConstraintResultsEnumeration checkComponents()
    {
        if (!isEvaluationPossible()) {
            return ConstraintResultsEnumeration.IRRELEVANT;
        }
        preCheck();
        List<Entity> components = new ArrayList<Entity>(getCheckedComponents());
        Collections.sort(components);
        for (int i = 0; i < components.size(); i++) {
            if (Thread.currentThread().isInterrupted()) {
                return ConstraintResultsEnumeration.CANCELED;
            }
            check(components.get(i));
            progress = (double) (i + 1) / components.size();
        }
        postCheck();
        for (Problem problem : problems.values()) {
            problem.applyComponentStates();
            applySeverityFilters(problem);
        }
        return problems.isEmpty() ? ConstraintResultsEnumeration.PASSED : ConstraintResultsEnumeration.ISSUES;
    }

    /**
     * Makes a problem major or minor when one of its components passes the severity filter.
     */
    private void applySeverityFilters(Problem problem)
    {
        EntityFilterInterface major = getSeverityFilter(majorSeverityFilter);
        EntityFilterInterface minor = getSeverityFilter(minorSeverityFilter);
        if (major == null && minor == null) {
            return;
        }
        Collection<Entity> entities = problem.getAllInvolvedEntities();
        entities.removeAll(problem.getForInformationEntities());
        for (Entity entity : entities) {
            if (major != null && major.accept(entity)) {
                problem.setSeverity(IssueSeverity.MAJOR);
                return;
            }
        }
        for (Entity entity : entities) {
            if (minor != null && minor.accept(entity)) {
                problem.setSeverity(IssueSeverity.MINOR);
                return;
            }
        }
    }

    private static EntityFilterInterface getSeverityFilter(FilterParameter parameter)
    {
        return parameter != null && !parameter.isEmpty() ? parameter.getFilter() : null;
    }

    @Override
    public ConstraintResultsEnumeration getResult()
    {
        return result;
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void resetChecked()
    {
        checked = false;
        progress = 0.0;
        Model model = getModel();
        if (model instanceof ConstraintModel) {
            ((ConstraintModel) model).resetCheckedState(false);
        }
    }

    @Override
    public double getProgress()
    {
        return progress;
    }

    @Override
    public void setEnabledState(int enabledState)
    {
        this.enabledState = enabledState;
    }

    @Override
    public int getEnabledState()
    {
        return enabledState;
    }

    /**
     * @return the weight of this rule's score in the score of its rule set: an equal share of
     *         the enabled rules of the rule set, so that the weighted scores add up to the rule
     *         set's average; 1 outside a rule set
     */
    public double getScoreRatio()
    {
        Model model = getModel();
        if (!(model instanceof ConstraintModel)) {
            return 1.0;
        }
        int enabled = 0;
        for (Constraint rule : ((ConstraintModel) model).getPossibleConstraints(false)) {
            if (rule.getEnabledState() != 0) {
                enabled++;
            }
        }
        return enabled > 0 ? 1.0 / enabled : 0.0;
    }

    // ***********************************************************************
    // Problem states
    // ***********************************************************************

    /**
     * @return the highest decision state of the problems; UNDEFINED when any problem is undecided,
     *         ACCEPTED when there are none
     */
    @Override
    public DecisionState getDecisionState()
    {
        DecisionState decisionState = DecisionState.ACCEPTED;
        for (Problem problem : problems.values()) {
            DecisionState current = problem.getDecisionState();
            if (current == DecisionState.UNDEFINED) {
                return DecisionState.UNDEFINED;
            }
            if (current.compareTo(decisionState) > 0) {
                decisionState = current;
            }
        }
        return decisionState;
    }

    @Override
    public boolean hasState(IssueSeverity severity, DecisionState state)
    {
        for (Problem problem : problems.values()) {
            if (problem.hasState(severity, state)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IssueSeverity getSeverity()
    {
        IssueSeverity severity = null;
        for (Problem problem : problems.values()) {
            IssueSeverity current = problem.getSeverity();
            if (current != null && (severity == null || current.compareTo(severity) > 0)) {
                severity = current;
            }
        }
        return severity;
    }

    // ***********************************************************************
    // Gatekeeping
    // ***********************************************************************

    /**
     * @return whether this rule keeps other rules or rule sets behind its gate
     */
    public boolean isGateKeeper()
    {
        return !getRelated(KeepsGate.class, true).isEmpty();
    }

    public SubRulesCheckingCondition getSubRulesCheckingCondition()
    {
        return subRulesCheckingCondition;
    }

    public void setSubRulesCheckingCondition(SubRulesCheckingCondition condition)
    {
        subRulesCheckingCondition = condition;
    }

    /**
     * @return whether the problems of this gatekeeper are shown as results
     */
    public boolean isShowIssuesResults()
    {
        return showIssuesResults;
    }

    public void setShowIssuesResults(boolean showIssuesResults)
    {
        this.showIssuesResults = showIssuesResults;
    }

    /**
     * @return whether this is a checked gatekeeper whose gate is closed, so that the rules it
     *         keeps do not run
     */
    public boolean isBlockingGateKeeper()
    {
        if (!isGateKeeper() || !checked) {
            return false;
        }
        switch (subRulesCheckingCondition) {
            case AllComponentsIfPassed:
                return result != ConstraintResultsEnumeration.PASSED;
            case AllComponentsIfFailed:
                return result != ConstraintResultsEnumeration.ISSUES;
            default:
                return getGateComponents().isEmpty();
        }
    }

    /**
     * @return the gatekeepers of this rule and of the rule sets it is in whose gates are closed
     */
    public Collection<Constraint> getBlockingConstraints()
    {
        Collection<Constraint> blocking = new ArrayList<Constraint>();
        for (Entity kept = this; kept != null; kept = kept.getModel() instanceof ConstraintModel ? kept.getModel() : null) {
            for (Constraint gateKeeper : kept.getRelated(KeepsGate.class, false, Constraint.class)) {
                if (gateKeeper.isBlockingGateKeeper()) {
                    blocking.add(gateKeeper);
                }
            }
        }
        return blocking;
    }

    /**
     * @return whether a gatekeeper of this rule, or of a rule set it is in, has closed its gate
     */
    public boolean isBlockedByGateKeeper()
    {
        return !getBlockingConstraints().isEmpty();
    }

    /**
     * @return the text shown when the gate of this rule is closed
     */
    public String getGateClosedComment()
    {
        StringBuilder names = new StringBuilder();
        for (Constraint gateKeeper : getBlockingConstraints()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(gateKeeper.getDisplayName());
        }
        return MessageFormat.format(SaeRes.getString("Constraint.GateClosed"), names);
    }

    /**
     * @return the components the rules kept by this gatekeeper check, or null for all
     */
    private Set<Entity> getGateComponents()
    {
        Set<Entity> failed = new HashSet<Entity>(getComponentsWithProblems(null, null));
        switch (subRulesCheckingCondition) {
            case OnlyFailedComponents:
                return failed;
            case OnlyPassedComponents:
                Set<Entity> passed = new HashSet<Entity>(getCheckedComponents());
                passed.removeAll(failed);
                return passed;
            default:
                return null;
        }
    }

    /**
     * Checks the rules and rule sets kept by this gatekeeper, after the gatekeeper itself.
     */
    private void runKeptRules()
    {
        Set<Entity> gateComponents = isBlockingGateKeeper() ? null : getGateComponents();
        SortedSet<Entity> kept = new TreeSet<Entity>(new java.util.Comparator<Entity>()
        {
            @Override
            public int compare(Entity e1, Entity e2)
            {
                int result = e1.getIndex().getIntValue() - e2.getIndex().getIntValue();
                return result != 0 ? result : e1.getId() - e2.getId();
            }
        });
        kept.addAll(getRelated(KeepsGate.class, true, Entity.class));
        for (Entity entity : kept) {
            if (entity instanceof ConstraintControlInterface
                && ((ConstraintControlInterface) entity).getEnabledState() != 0) {
                ((ConstraintControlInterface) entity).runCheck(gateComponents);
            }
        }
        Model model = getModel();
        if (model instanceof ConstraintModel) {
            ((ConstraintModel) model).fireConstraintChecked(
                new ConstraintCheckedEvent(this, ConstraintCheckedEvent.Type.GATE_CHANGED));
        }
    }

    // ***********************************************************************
    // Report
    // ***********************************************************************

    /**
     * Adds the report of this rule to the parent element: its name and explanation, result,
     * parameters (when the report settings ask for them), the categories and problems that pass the report filters, and a
     * ResultStatistics element with the counts of the checked, passed, rejected and accepted
     * components.
     *
     * @return the element of this rule
     */
    public Element createXMLReport(Element parent, int ruleNumber, ReportFiller filler)
    {
        Element ruleElement = new SafElement("Constraint");
        parent.addContent(ruleElement);
        ruleElement.addContent(ReportFiller.createDisplayInfo(ruleNumber + ". " + getDisplayName(), getExplanation()));
        ruleElement.addContent(new SafElement("Result").addContent(String.valueOf(getResult())));
        // The rule's parameters are written when the report dialog's "Report parameters" box is ticked.
        if (CheckingPlugin.getInstance().getReportingSettings().isReportParameters()) {
            for (ConstraintParameter parameter : getControlParameters()) {
                ruleElement.addContent(parameter.getDOMElement());
            }
        }

        for (Object category : filler.sortCollection(getMainCategories())) {
            if (Reporting.hasMatchingChildren((ProblemCategory) category)) {
                ruleElement.addContent(((ProblemCategory) category).getDOMElement(filler));
            }
        }
        Collection<Problem> uncategorized = new ArrayList<Problem>();
        for (Problem problem : problems.values()) {
            if (problem.getRelated(Refers.class, false).isEmpty()) {
                uncategorized.add(problem);
            }
        }
        for (Object problem : filler.sortCollection(uncategorized)) {
            if (Reporting.matchesFilters((Problem) problem)) {
                ruleElement.addContent(((Problem) problem).getDOMElement(filler));
            }
        }

        Collection<Entity> checkedComponents = getCheckedComponents();
        Collection<? extends Entity> failed = getComponentsWithProblems(null, null);
        int passed = 0;
        for (Entity component : checkedComponents) {
            if (!failed.contains(component)) {
                passed++;
            }
        }
        Element statistics = new SafElement("ResultStatistics");
        statistics.addContent(new SafElement("StatProcessed").addContent(Integer.toString(checkedComponents.size())));
        statistics.addContent(new SafElement("StatPassed").addContent(Integer.toString(passed)));
        statistics.addContent(new SafElement("StatRejected").addContent(
            Integer.toString(getComponentsWithProblems(DecisionState.REJECTED, null).size())));
        statistics.addContent(new SafElement("StatAccepted").addContent(
            Integer.toString(getComponentsWithProblems(DecisionState.ACCEPTED, null).size())));
        ruleElement.addContent(statistics);
        return ruleElement;
    }

    // ***********************************************************************
    // Plug-in tasks
    // ***********************************************************************

    @Override
    public abstract void getDefaultPluginTasks(Collection<PluginTask> tasks);

    /**
     * Copies this rule into the rule set, see {@link #clone()}. The copy keeps what this rule
     * keeps behind its gate, when that is in the same root rule set.
     *
     * @param model the rule set the copy is added to
     * @param original2copy originals mapped to their copies; this rule and its copy are added
     * @return the copy
     */
    public Constraint cloneWithRelations(ConstraintModel model, HashMap<Entity, Entity> original2copy)
    {
        Constraint copy = (Constraint) clone();
        model.add(copy);
        HashMap<Entity, Entity> pair = new HashMap<Entity, Entity>();
        pair.put(this, copy);
        ConstraintModel.copyRelations(pair, KeepsGate.class);
        original2copy.put(this, copy);
        return copy;
    }

    /**
     * Sets the filter of the results being shown, or null when no results are visualized.
     */
    public static void setVisualizationFilter(ItemFilter filter)
    {
        visualizationFilter = filter;
    }

    /**
     * @return the filter of the results being shown while they are visualized, or null
     */
    public static ItemFilter getVisualizationFilter()
    {
        return visualizationFilter;
    }

    /**
     * @return a new rule of the same class with copies of the texts, settings and parameter
     *         values of this one, and no results
     */
    @Override
    public Object clone()
    {
        Constraint copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + getClass().getName(), e);
        }
        copy.name = (LocalizedString) name.clone();
        copy.explanation = (LocalizedString) explanation.clone();
        copy.author = author;
        copy.entityClass = entityClass;
        copy.enabledState = enabledState;
        copy.subRulesCheckingCondition = subRulesCheckingCondition;
        copy.showIssuesResults = showIssuesResults;
        copy.checkDecomposedParts = checkDecomposedParts;
        copyParameterValues(controlParameters, copy.controlParameters);
        copyParameterValues(severityParameters, copy.severityParameters);
        if (majorSeverityFilter != null) {
            copy.getMajorSeverityFilter().setValue(majorSeverityFilter.cloneValue());
        }
        if (minorSeverityFilter != null) {
            copy.getMinorSeverityFilter().setValue(minorSeverityFilter.cloneValue());
        }
        return copy;
    }

    private static void copyParameterValues(Collection<? extends RuleParameter> from,
        Collection<? extends RuleParameter> to)
    {
        for (RuleParameter parameter : from) {
            for (RuleParameter target : to) {
                if (target.getNameID().equals(parameter.getNameID())) {
                    ((ConstraintParameter) target).setValue(((ConstraintParameter) parameter).cloneValue());
                }
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        for (Problem problem : problems.values()) {
            problem.setConstraint(this);
        }
    }
}
