/*
 * Provides an abstract base for constraints that are driven by their control parameters. It builds
 * the settings panel lazily and scores a result by weighing problem severities against the number
 * of target entities. It finds a help page per platform and falls back to the application's help
 * URL. It derives the plugin tasks that the parameter values require. Visualization runs in a
 * fixed order: preVisualize hides the whole model through a shared static task, and visualize then
 * makes the entities of one problem visible through a second shared task that holds that problem
 * only for the length of the call.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.geometry.MinimumBox;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.actions.ExcelDataImportPluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.DisciplinePluginTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
* A default implementation for a Renlerex Constraint that can be used for simple constraints
* that are controlled using a set of constraint parameters.
*/

@ExtensionInterface
public abstract class DefaultConstraint extends Constraint
{
	static final long serialVersionUID = -4046731540421497844L;

	/**
	 * Resolved once when the class loads and shared by every instance; getHelpUrl builds the local
	 * help file paths from it.
	 */
	private static final File installationFolder = Application.getInstallationFolder();

    /**
     * Transient, so a deserialized constraint starts with false again and initUiComponents runs
     * once more on its next getSettingsPanel call.
     */
    private transient boolean uiInitialized = false;

    /** Numeric constraint ids that have no help page. */
    private static final HashSet<String> builtInIds = new HashSet<String>();

    /**
     * The ids are matched as exact strings against the constraint UID, so a numeric UID such as
     * "010" parses as a number but does not match "10", and gets the "sol_" prefix instead.
     */
    static
    {
        builtInIds.add("10");
        builtInIds.add("13");
        builtInIds.add("14");
        builtInIds.add("15");
        builtInIds.add("50");
        builtInIds.add("12");
        builtInIds.add("8");
        builtInIds.add("7");
        builtInIds.add("6");
        builtInIds.add("78");
        builtInIds.add("115");
        builtInIds.add("117");
        builtInIds.add("28");
        builtInIds.add("18");
        builtInIds.add("72");
        builtInIds.add("118");
    }

    /**
     * Both tasks are static and shared by all constraints; involvedEntityTask is pointed at a
     * problem only while visualize runs.
     */
    private static final VisualizationTask hideOthersTask;
    private static final ProblemVisualizationTask involvedEntityTask;

    static
    {
        hideOthersTask = new VisualizationTask()
        {
            @Override
			public void visualize(VisualizationInterface vi)
            {
                // Existing visualizations are cleared first so that hiding the model leaves
                // nothing highlighted from an earlier problem.
                vi.clearVisualizations();
                vi.setVisible(false);
            }
        };
        involvedEntityTask = new ProblemVisualizationTask();
    }

    /**
     * @return Whether evaluating the constraint is possible given the edited model.
     */
    @Override
    public boolean isEvaluationPossible()
    {
        // Evaluation needs at least one checked component; an empty collection makes the
        // constraint unevaluable.
        return !getCheckedComponents().isEmpty();
    }

    /**
     * @return Whether the constraint has a custom settings panel.
     */
    @Override
    public boolean hasSettingsPanel()
    {
        // Any control parameter at all is enough to offer the default panel, which lays out one
        // row per parameter.
        return getControlParameters().length > 0;
    }

    /**
     * @return whether the constraint has a custom tools panel
     */
    @Override
    public boolean hasToolsPanel()
    {
        return false;
    }

    /**
     * @see Constraint#getSettingsPanel()
     */
    @Override
    public final ConstraintSettingsPanel getSettingsPanel()
    {
        // Subclass UI parameters are set up on the first request only, before the panel that may
        // use them is created.
        if (!uiInitialized)
        {
            uiInitialized = true;
            initUiComponents();
        }
        // Builds a new panel on every call; only the initialization above is done once.
        return createSettingsPanel();
    }

    /**
     * Initializes {@linkplain UIParameter UI parameters} that can be used in
     * the settings panel.
     *
     * For details regarding the usage of such parameters, check the documentation.
     */
    protected void initUiComponents()
    {}

    /**
     * Returns the settings panel of the constraint.
     * Depending on whether there are UI parameters are not, the settings panel
     * should be defined accordingly.
     *
     * @see Constraint#getSettingsPanel()
     */
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new DefaultConstraintSettingsPanel(this);
    }

    /**
     * @see Constraint#getToolsPanel()
     */
    @Override
    public ConstraintToolsPanel getToolsPanel()
    {
        return null;
    }

    @Override
    public String getIrrelevantComment()
    {
        return "";
    }

    @Override
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
    {
        DefaultTableParameterModel solutionModel = solution.getTableModel();
        DefaultTableParameterModel parameterModel = parameter.getTableModel();

        // Clearing rows and columns first replaces the parameter's table completely rather than
        // appending to the old contents.
        parameterModel.setRowCount(0);
        parameterModel.setColumnCount(0);

        parameterModel.setColumnIdentifiers(solutionModel.getColumnIdentifiers());

        Vector dataVector = solutionModel.getDataVector();
        for (int i = 0; i < solutionModel.getRowCount(); i ++)
        {
            // Each row is copied into a new Vector, so the parameter's rows are separate lists
            // from the solution's, though their cell objects are shared.
            parameterModel.addRow(new Vector((Vector)dataVector.get(i)));
        }
    }

    @Override
    public double getScore()
    {
        // Results other than ISSUES and IRRELEVANT keep the full score of 1.0.
        double score = 1.0;

        ConstraintResultsEnumeration result = getResult();
        if (result == ConstraintResultsEnumeration.ISSUES)
        {
            int normalized = 0;
            
            int total;
            // Rules count the entities their own filter accepts; other constraints count every
            // component of their entity class. This count is the denominator for all severities.
            if (this instanceof DefaultRule) {
                EntityFilterInterface  entityFilter = ((DefaultRule)this).getEntityFilter();
                total = getTargetModel().getComponentCount(SEntity.class, entityFilter, true);
            } else {
                Class entityClass = getEntityClass();
                total = getTargetModel().getComponentCount(entityClass, true);
            }

            int minor = 0;
            int normal = 0;
            int major = 0;

            // Only MINOR, NORMAL and MAJOR problems are counted; any other severity does not lower
            // the score.
            for (Problem problem : getProblems())
            {
                IssueSeverity severity = problem.getSeverity();
                if (severity == IssueSeverity.MINOR)
                {
                    minor ++;
                }
                else if (severity == IssueSeverity.NORMAL)
                {
                    normal ++;
                }
                else if (severity == IssueSeverity.MAJOR)
                {
                    major ++;
                }
            }

            // Weights are 1, 2 and 3 per problem relative to the entity count, for example 10
            // entities with 1 minor, 2 normal and 1 major give 1 - (0.1 + 0.4 + 0.3) = 0.2; the
            // casts keep 1/10 from truncating to 0.
            score -= (double)minor / total + 2.0 * (double)normal / total + 3.0 * (double)major / total;
        }
        else if (result == ConstraintResultsEnumeration.IRRELEVANT)
        {
            score = 0.0;
        }

        // Clamps into the range 0 to 1, so 4 major problems out of 10 entities, which would give
        // -0.2, score 0.0.
        return Math.min(Math.max(0.0, score), 1.0);
    }

    /**
     * Gets the link to the help page for this Constraint
     *
     * @return the URL for the help page
     */
    @Override
    public URL getHelpUrl()
    {
        String constraintUID = getConstraintUID();
        if (constraintUID == null)
        {
            return null;
        }

        // Numeric UIDs either have no help page or are mapped to a page name with a prefix, so
        // "42" is looked up as "html_sol_42.htm".
        if (isNumeric(constraintUID))
        {
            if (builtInIds.contains(constraintUID))
            {
                return null;
            }
            else
            {
                constraintUID = "sol_" + constraintUID;
            }
        }

        URL url = null;

        try
        {
            // Local help is tried only on Windows, inside the compiled help archive, and on Mac,
            // as a loose HTML file; other platforms go straight to the fallback below.
            if (Utils.isWindows)
            {
                File chmFile = new File(installationFolder, "Help/SMC_Help.chm");
                if (chmFile.exists())
                {
                    // The "::/" suffix addresses a page inside the help archive rather than a file
                    // on disk.
                    String path = chmFile + "::/html_" + constraintUID + ".htm";
                    url = BrowserLauncher.converToURL(new File(path));
                }
            }
            else if (Utils.isMac)
            {
                File helpDirectory = new File(installationFolder, "Help");
                File htmlFile = new File(helpDirectory, "html_" + constraintUID + ".htm");
                if (htmlFile.exists())
                {
                    url = BrowserLauncher.converToURL(htmlFile);
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        // Used when no local file exists, when the platform is neither of the two, or when URL
        // conversion failed; any error here leaves the result null.
        if (url == null)
        {
            try
            {
                url = new URL(Application.getApplication().getHelpUrl("html_" + constraintUID + ".htm"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return url;
    }

    private static boolean isNumeric(String constraintUID)
    {
        try
        {
            // Any string that parses as an int counts, including a leading sign or zeros; values
            // outside the int range or with spaces do not.
            Integer.parseInt(constraintUID);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addSectionBox(Problem problem, MinimumBox box)
    {
        Collection allInvolvedEntities = problem.getAllInvolvedEntities();
        // For-information entities are dropped so the section box frames only the entities that
        // actually take part in the problem.
        allInvolvedEntities.removeAll(problem.getForInformationEntities());
        // The 1000.0 margins widen the box at the bottom, the top and both horizontal sides; no
        // value is set for the remaining offsets.
        box.setBottomOffset(1000.0);
        box.setHorizontalOffset(1000.0);
        box.setTopOffset(1000.0);
        box.add(allInvolvedEntities);
    }

    @Override
    public void preVisualize(VisualizerInterface vi)
    {
        vi.visualize(hideOthersTask);
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface vi)
    {
        involvedEntityTask.setProblem(problem);
        vi.visualize(involvedEntityTask);
        // Releasing the problem keeps the shared static task from holding a reference to it
        // between calls.
        involvedEntityTask.setProblem(null);
    }

    @Override
    public void postVisualize(VisualizerInterface vi)
    {
        // No implementation
    }

    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> pluginTasks)
    {
        ConstraintParameter[] parameters = getControlParameters();
        for (ConstraintParameter parameter : parameters)
        {
            if (parameter instanceof EnumerationParameter)
            {
                EnumerationParameter enumParameter = (EnumerationParameter)parameter;
                Vector selectedItems = enumParameter.getSelectedItems();

                // Selecting ANY means no discipline restriction, so no discipline task is added
                // for this parameter at all.
                boolean containsAny = false;
                for (Object item : selectedItems)
                {
                    if (item == BuildingIndustryDomains.ANY)
                    {
                        containsAny = true;
                        break;
                    }
                }

                if (!containsAny)
                {
                    for (Object item : selectedItems)
                    {
                        if (item instanceof BuildingIndustryDomains)
                        {
                            // One discipline task per selected domain; non-domain items are
                            // skipped, and duplicates across parameters are not filtered here.
                            pluginTasks.add(new DisciplinePluginTask(new BuildingIndustryDomains[] { (BuildingIndustryDomains)item }));
                        }
                    }
                }
            }
            else if (parameter instanceof ClassificationParameter)
            {
                ClassificationParameter classificationParameter = (ClassificationParameter)parameter;
                // A classification that is marked as not required does not ask for its
                // classification task.
                if (!classificationParameter.isNotRequiredValue())
                {
                    String classificationName = classificationParameter.getClassificationName();
                    pluginTasks.add(new ClassificationPluginTask(classificationName));
                }
            }
            else if (parameter instanceof TableParameter)
            {
                TableParameter tableParameter = (TableParameter) parameter;
                // An import task is added only when the table has a data source requirement map.
                if (tableParameter.getDataSourceRequirementSolutionMap() != null)
                pluginTasks.add(new ExcelDataImportPluginTask(tableParameter));
            }
            else if (parameter instanceof FilterParameter)
            {
                FilterParameter filterParameter = (FilterParameter) parameter;

                Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
                filterParameter.getFilters(filters);

                for (ClassAndPropertyFilter filter : filters)
                {
                    // Ignored filters take no part in evaluation, so they add no tasks.
                    if (filter.getFilterState() != ClassAndPropertyFilter.FilterState.ignore)
                    {
                        PropertyReference propertyReference = filter.getPropertyReference();
                        if (propertyReference instanceof ClassificationPropertyReference)
                        {
                            String classificationName = ((ClassificationPropertyReference)propertyReference).getName();
                            if (classificationName != null)
                            {
                                pluginTasks.add(new ClassificationPluginTask(classificationName));
                            }
                        }
                        else if (propertyReference instanceof IdentificationPropertyReference)
                        {
                            IdentificationPropertyReference idRef = (IdentificationPropertyReference)propertyReference;
                            if (idRef.getType() == IdentificationType.DOMAIN)
                            {
                                // Negative operators exclude domains, so only the other operators
                                // require loading the named disciplines.
                                if (filter.getOperator() != Operators.NOT_EQUALS && filter.getOperator() != Operators.NONE_OF)
                                {
                                    Collection domains = BuildingIndustryDomains.convert(filter.getTargetValue());
                                    if (domains != null && !domains.isEmpty())
                                    {
                                        pluginTasks.add(new DisciplinePluginTask(domains));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the entities of the problem currently set; setProblem must be called with a non-null
     * problem before visualize runs.
     */
    private static class ProblemVisualizationTask extends VisualizationTask
    {
        private Problem problem;

        public void setProblem(Problem problem)
        {
            this.problem = problem;
        }

        @Override
        public void visualize(VisualizationInterface vi)
        {
            Collection allInvolvedEntities = problem.getAllInvolvedEntities();
            for (Iterator i = allInvolvedEntities.iterator(); i.hasNext();)
            {
                Entity entity = (Entity)i.next();
                // Non-SEntity objects and entities whose decision state is INFORMATION are
                // removed, leaving only the entities to show.
                if (!(entity instanceof SEntity) || problem.getDecisionState(entity) == DecisionState.INFORMATION)
                {
                    i.remove();
                }
            }
            // A lone opening is shown together with its related voids so that the opening is
            // visible in its context.
            if (allInvolvedEntities.size() == 1)
            {
                Object entity = allInvolvedEntities.iterator().next();
                if (entity instanceof SOpening)
                {
                    allInvolvedEntities.addAll(((SOpening)entity).getRelated(SVoids.class));
                }
            }
            // Nothing is made visible when no entity is left, so the model stays hidden as
            // preVisualize left it.
            if (!allInvolvedEntities.isEmpty())
            {
                vi.setVisible(allInvolvedEntities, true);
            }
        }
    }
}
