/*
 * Collects the components accepted by two filters during a check run, grouped by location, and
 * reports every location where the two counts break the required ratio. initialize creates any
 * missing parameter, and isEvaluationPossible stops the run when a count is zero or less or a
 * filter names no component classes. preCheck must run before check, which files each component
 * under the null key for the whole model or under its storey. A component may land in both sets.
 * postCheck compares every location found in either set, reports the failures and then drops both
 * maps.
 */
package com.renlerex.constraints.construction.relativenumberrule;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the ratio between the numbers of components of two sets: the number of components of
 * the first set to the number of the second must compare to count 1 : count 2 as the operator
 * says, in the whole model or in each building storey. The sets are given by filters and named
 * for the results.
 */
@ExtensionInterface
public final class RelativeNumberRule extends RuleLogic
{
    /**
     * Constant names are the keys under which the parameters are stored.
     */
    enum Parameters
    {
        rpComponentSet1,
        rpComponentSet2,
        rpFilterParameter1,
        rpFilterParameter2,
        rpComponentCount1,
        rpComponentCount2,
        rpOperator,
        rpLocation
    }

    static final String[] OPERATORS = { "=", "<", "<=", ">", ">=" };
    static final String LOCATION_MODEL = "model";
    static final String LOCATION_STOREY = "buildingStorey";
    private static final String[] LOCATIONS = { LOCATION_MODEL, LOCATION_STOREY };

    /** The components of each set, by location; collected by check. */
    private transient Map<SEntity, List<SEntity>> firstSet;
    private transient Map<SEntity, List<SEntity>> secondSet;

    private transient RelativeNumberRuleSettingsPanel settingsPanel;

    @Override
    public void initialize()
    {
        // Each parameter is created only when it is absent, so values already stored for the rule
        // are kept when initialize runs again.
        if (getControlParameter(Parameters.rpComponentSet1.name()) == null)
        {
            createStringParameter(Parameters.rpComponentSet1.name());
        }
        if (getControlParameter(Parameters.rpComponentSet2.name()) == null)
        {
            createStringParameter(Parameters.rpComponentSet2.name());
        }
        if (getControlParameter(Parameters.rpFilterParameter1.name()) == null)
        {
            createFilterParameter(Parameters.rpFilterParameter1.name());
        }
        if (getControlParameter(Parameters.rpFilterParameter2.name()) == null)
        {
            createFilterParameter(Parameters.rpFilterParameter2.name());
        }
        if (getControlParameter(Parameters.rpComponentCount1.name()) == null)
        {
            createIntegerParameter(Parameters.rpComponentCount1.name());
        }
        if (getControlParameter(Parameters.rpComponentCount2.name()) == null)
        {
            createIntegerParameter(Parameters.rpComponentCount2.name());
        }
        if (getControlParameter(Parameters.rpOperator.name()) == null)
        {
            createEnumerationParameter(Parameters.rpOperator.name(), OPERATORS);
        }
        if (getControlParameter(Parameters.rpLocation.name()) == null)
        {
            createEnumerationParameter(Parameters.rpLocation.name(), LOCATIONS);
        }
    }

    @Override
    public ConstraintSettingsPanel getSettingsPanel()
    {
        // The panel is built on first request and then reused; the field is transient, so it is
        // not serialized with the rule.
        if (settingsPanel == null)
        {
            settingsPanel = new RelativeNumberRuleSettingsPanel(this, this);
        }
        return settingsPanel;
    }

    @Override
    public Class<? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // The checked components are those of either filter, so check is called for every
        // component of both sets.
        OrFilter filter = new OrFilter();
        filter.addFilter(filterOf(Parameters.rpFilterParameter1));
        filter.addFilter(filterOf(Parameters.rpFilterParameter2));
        return filter;
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        // A count of zero or less stops the run here; with count 2 at 0, for example, isRatioMet
        // would compute actual as 0 for any n1.
        if (count(Parameters.rpComponentCount1) <= 0 || count(Parameters.rpComponentCount2) <= 0)
        {
            return new EvaluationPossibleState(false, getString("IrrelevantNoRatio"));
        }
        FilterParameter first = (FilterParameter) getControlParameter(Parameters.rpFilterParameter1.name());
        FilterParameter second = (FilterParameter) getControlParameter(Parameters.rpFilterParameter2.name());
        if (first.getComponentClasses().isEmpty())
        {
            return new EvaluationPossibleState(false, ConstraintUtils.getCommonIrrelevantComment(first));
        }
        if (second.getComponentClasses().isEmpty())
        {
            return new EvaluationPossibleState(false, ConstraintUtils.getCommonIrrelevantComment(second));
        }
        return new EvaluationPossibleState(true, "true");
    }

    @Override
    public void preCheck()
    {
        // LinkedHashMap keeps the locations in the order they are first met, and postCheck reports
        // in that order.
        firstSet = new LinkedHashMap<>();
        secondSet = new LinkedHashMap<>();
    }

    @Override
    public void check(Entity entity)
    {
        if (!(entity instanceof SEntity))
        {
            return;
        }
        SEntity component = (SEntity) entity;
        // When the whole model is checked, locationOf returns null, so every component shares the
        // null key, which LinkedHashMap accepts.
        SEntity location = locationOf(component);
        // The two filters are tested independently, so a component accepted by both is counted in
        // both sets.
        if (filterOf(Parameters.rpFilterParameter1).accept(component))
        {
            firstSet.computeIfAbsent(location, l -> new ArrayList<>()).add(component);
        }
        if (filterOf(Parameters.rpFilterParameter2).accept(component))
        {
            secondSet.computeIfAbsent(location, l -> new ArrayList<>()).add(component);
        }
    }

    @Override
    public void postCheck()
    {
        // The locations of both maps are merged without duplicates, so a storey holding components
        // of only one set is still compared.
        List<SEntity> locations = new ArrayList<>(firstSet.keySet());
        for (SEntity location : secondSet.keySet())
        {
            if (!locations.contains(location))
            {
                locations.add(location);
            }
        }
        for (SEntity location : locations)
        {
            // getOrDefault gives an empty list for the set with nothing at this location; a storey
            // with 3 first-set and no second-set components compares 3 : 0.
            List<SEntity> first = firstSet.getOrDefault(location, new ArrayList<>());
            List<SEntity> second = secondSet.getOrDefault(location, new ArrayList<>());
            if (!isRatioMet(first.size(), second.size()))
            {
                report(location, first, second);
            }
        }
        // The maps are released after the run, so check needs a new preCheck before it can file
        // components again.
        firstSet = null;
        secondSet = null;
    }

    /**
     * Compares n1 : n2 with count 1 : count 2 by cross-multiplying, so a set without components
     * needs no division.
     */
    boolean isRatioMet(int n1, int n2)
    {
        // Cross-multiplying in long arithmetic: with count 1 : count 2 = 1 : 2, n1 = 3 and n2 = 5
        // give actual 3 * 2 = 6 and required 5 * 1 = 5; with "<=" that is false, so the location
        // is reported.
        long actual = (long) n1 * count(Parameters.rpComponentCount2);
        long required = (long) n2 * count(Parameters.rpComponentCount1);
        String operator = selected(Parameters.rpOperator);
        switch (operator)
        {
            case "<":
                return actual < required;
            case "<=":
                return actual <= required;
            case ">":
                return actual > required;
            case ">=":
                return actual >= required;
            // "=" and any other value, including the empty string that selected returns when
            // nothing is selected, fall through to equality.
            default:
                return actual == required;
        }
    }

    private void report(SEntity location, List<SEntity> first, List<SEntity> second)
    {
        String set1 = ((StringParameter) getControlParameter(Parameters.rpComponentSet1.name())).getValueAsString();
        String set2 = ((StringParameter) getControlParameter(Parameters.rpComponentSet2.name())).getValueAsString();
        // The null location stands for the whole model, so its name comes from the resources and
        // the problem key uses "model" instead of an entity ID.
        String where = location == null ? getString("Location.model") : location.getDisplayName();
        // The key combines "RATIO$" with the location, giving one problem per location.
        Problem problem = createProblem("RATIO$" + (location == null ? "model" : location.getId()),
            IssueSeverity.NORMAL);
        problem.setName(where);
        problem.setGeneratedComment(getString("Problem.Comment", set1, Integer.valueOf(first.size()),
            set2, Integer.valueOf(second.size()), selected(Parameters.rpOperator),
            Integer.valueOf(count(Parameters.rpComponentCount1)),
            Integer.valueOf(count(Parameters.rpComponentCount2)), where));
        // The components of both sets are attached, so the problem shows every component that was
        // counted at that location.
        first.forEach(problem::addEntity);
        second.forEach(problem::addEntity);
        // All problems share the one "RATIO" category, whose name is set again on each report from
        // the two set names.
        ProblemCategory category = getCategory("RATIO");
        category.setName(getString("Category.Name", set1, set2));
        category.addIssue(problem);
    }

    /**
     * @return the storey of the component when the ratio is checked per storey, else null for
     *         the whole model
     */
    private SEntity locationOf(SEntity component)
    {
        return LOCATION_STOREY.equals(selected(Parameters.rpLocation))
            ? ConstraintUtils.getStoreyObject(component) : null;
    }

    private EntityFilterInterface filterOf(Parameters id)
    {
        return ((FilterParameter) getControlParameter(id.name())).getFilter();
    }

    private int count(Parameters id)
    {
        return ((IntegerParameter) getControlParameter(id.name())).getIntValue();
    }

    private String selected(Parameters id)
    {
        Object item = ((EnumerationParameter) getControlParameter(id.name())).getEnumValue().getSelectedItem();
        // With no selection this returns "", which isRatioMet treats as "=" and locationOf treats
        // as the whole model.
        return item == null ? "" : item.toString();
    }
}
