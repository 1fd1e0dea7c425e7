/*
 * Opens a ruleset and adds a sub-part exclusion filter to the two filter parameters of every
 * general interference constraint in it, then saves it back to its file. run opens the resource
 * through the checking plugin and relies on that making it the plugin's current model.
 * addSubPartExclusion then appends the new filter to each parameter's existing filters. A missing
 * resource makes the task do nothing, and save failures are only logged.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.RelationPropertyReference;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class ExcludeSubPartsInRule01Task extends BatchTask {

    private static final Logger logger = LoggerFactory.getLogger(ExcludeSubPartsInRule01Task.class);

    private final Resource rulesetResource;

    /**
     * Creates the task
     *
     * @param ruleset     The ruleset to open
     */
    public ExcludeSubPartsInRule01Task(Resource ruleset) {
        this.rulesetResource = ruleset;
    }

    @Override
    public void run() {

        if (rulesetResource.exists()) {

            // Use the application class loader for the current thread.
            Thread.currentThread().setContextClassLoader(Application.getClassLoader());

            CheckingPlugin plugin = CheckingPlugin.getInstance();
            plugin.getOpenAction().openModel(rulesetResource, true);
            ConstraintModel ruleset = plugin.getCurrentModel();

            Enumeration constraints = ruleset.getEntities(Constraint.class);
            while (constraints.hasMoreElements()) {
                Constraint constraint = (Constraint) constraints.nextElement();
                final String constraintName = "com.renlerex.constraints.construction.GeneralInterferenceConstraint";
                // The match is on the exact runtime class name, so subclasses of this constraint
                // are not changed.
                if (constraintName.equals(constraint.getClass().getName())) {
                    String[] filterParameterNames =
                            {"intersectingFilter", "intersectedFilter"};
                    for (String name : filterParameterNames) {
                        FilterParameter filterParameter =
                                (FilterParameter) constraint.getControlParameter(name);
                        addSubPartExclusion(filterParameter);
                    }
                }
            }

            try {
                // The ruleset is saved to the file it was loaded from, with the plugin's extension
                // data handlers.
                Model.saveModel(ruleset, ruleset.getFile(), plugin.getExtensionDataHandlers());
                logger.info("ExcludeSubPartsInRule01: Ruleset {} updated", rulesetResource.toString());
            } catch (Exception exception) {
                logger.error("{}", exception.getMessage(), exception);
            }
        }
    }

    /**
     * Adds an exclude filter, which excludes all entities that have a non-empty SDecomposes relation.
     *
     * @param filterParameter The parameter into which the filter is added
     */
    private void addSubPartExclusion(FilterParameter filterParameter) {
        // Existing filters are copied into a new Vector, the exclusion is appended last and the
        // whole list is written back, so earlier filters stay in place. Nothing checks for an
        // exclusion already present, so each run adds another one.
        Collection filters = new Vector();
        filterParameter.getFilters(filters);

        ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
        filter.setFilterState(ClassAndPropertyFilter.FilterState.exclude);
        filter.setClazz(Entity.class);
        filter.setOperator(Operators.IS_NOT_EMPTY);
        RelationPropertyReference reference = new RelationPropertyReference(RelationReference.getRelationReference(
                SDecomposes.class, null), false, false);
        filter.setPropertyReference(reference);
        filters.add(filter);

        filterParameter.setValue(filters);
    }
}
