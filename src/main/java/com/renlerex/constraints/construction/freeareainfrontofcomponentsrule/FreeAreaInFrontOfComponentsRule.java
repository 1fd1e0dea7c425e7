/*
 * Checks each entity that passes the component filter with a
 * ComponentFrontAndBackRectangleRequirement built on the rule itself. Any violation becomes one
 * problem that lists the component, its violating components and the smallest distance to them.
 * initialize must run before checking, because it creates any missing control parameter and caches
 * all twelve in the transient fields. Every problem goes into one category, whose name comes from
 * the resource strings.
 */
package com.renlerex.constraints.construction.freeareainfrontofcomponentsrule;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the area in front of (and, when asked, behind) each checked component is free of
 * other components. The free area's width, height and depth follow the component's size less
 * the tolerances, kept within the given minimum and maximum; components of the allowed filter
 * may stand in it.
 */
@ExtensionInterface
public final class FreeAreaInFrontOfComponentsRule extends RuleLogic
{
    /**
     * Constant names are the keys under which the parameters are stored.
     */
    enum Parameters
    {
        /**
         * This filter selects the checked components; getEntityFilter and check both use it.
         */
        rpComponentFilter,
        rpAllowedComponentsFilter,
        rpCheckBothSides,
        rpFreeAreaWidthMin,
        rpFreeAreaWidthMax,
        rpFreeAreaWidthTolerance,
        rpFreeAreaHeightMin,
        rpFreeAreaHeightMax,
        rpFreeAreaHeightTolerance,
        rpFreeAreaDepthMin,
        rpFreeAreaDepthMax,
        rpFreeAreaDepthTolerance
    }

    /**
     * These transient fields are not serialized with the rule, so they are null until initialize
     * fills them again.
     */
    transient FilterParameter rpComponentFilter;
    transient FilterParameter rpAllowedComponentsFilter;
    transient BooleanParameter rpCheckBothSides;
    transient LengthMeasureParameter rpFreeAreaWidthMin;
    transient LengthMeasureParameter rpFreeAreaWidthMax;
    transient LengthMeasureParameter rpFreeAreaWidthTolerance;
    transient LengthMeasureParameter rpFreeAreaHeightMin;
    transient LengthMeasureParameter rpFreeAreaHeightMax;
    transient LengthMeasureParameter rpFreeAreaHeightTolerance;
    transient LengthMeasureParameter rpFreeAreaDepthMin;
    transient LengthMeasureParameter rpFreeAreaDepthMax;
    transient LengthMeasureParameter rpFreeAreaDepthTolerance;

    @Override
    public void initialize()
    {
        rpComponentFilter = filter(Parameters.rpComponentFilter);
        rpAllowedComponentsFilter = filter(Parameters.rpAllowedComponentsFilter);
        // The boolean parameter is created inline, without a helper like filter or length.
        if (getControlParameter(Parameters.rpCheckBothSides.name()) == null)
        {
            createBooleanParameter(Parameters.rpCheckBothSides.name());
        }
        rpCheckBothSides = (BooleanParameter) getControlParameter(Parameters.rpCheckBothSides.name());
        rpFreeAreaWidthMin = length(Parameters.rpFreeAreaWidthMin);
        rpFreeAreaWidthMax = length(Parameters.rpFreeAreaWidthMax);
        rpFreeAreaWidthTolerance = length(Parameters.rpFreeAreaWidthTolerance);
        rpFreeAreaHeightMin = length(Parameters.rpFreeAreaHeightMin);
        rpFreeAreaHeightMax = length(Parameters.rpFreeAreaHeightMax);
        rpFreeAreaHeightTolerance = length(Parameters.rpFreeAreaHeightTolerance);
        rpFreeAreaDepthMin = length(Parameters.rpFreeAreaDepthMin);
        rpFreeAreaDepthMax = length(Parameters.rpFreeAreaDepthMax);
        rpFreeAreaDepthTolerance = length(Parameters.rpFreeAreaDepthTolerance);
    }

    /**
     * Creates the filter parameter under the constant's name only when the rule has none, then
     * returns the stored one. Settings that already exist are therefore kept across repeated
     * initialize calls.
     */
    private FilterParameter filter(Parameters id)
    {
        if (getControlParameter(id.name()) == null)
        {
            createFilterParameter(id.name());
        }
        return (FilterParameter) getControlParameter(id.name());
    }

    /**
     * Uses the same lookup-or-create as filter, but for length parameters.
     */
    private LengthMeasureParameter length(Parameters id)
    {
        if (getControlParameter(id.name()) == null)
        {
            createLengthMeasureParameter(id.name());
        }
        return (LengthMeasureParameter) getControlParameter(id.name());
    }

    @Override
    public Class<? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return rpComponentFilter.getFilter();
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        // When no component passes the filter, the rule reports itself not evaluable, with the
        // common irrelevant comment built from the component filter.
        if (getCheckedComponents().isEmpty())
        {
            return new EvaluationPossibleState(false,
                ConstraintUtils.getCommonIrrelevantComment(rpComponentFilter));
        }
        return new EvaluationPossibleState(true, "true");
    }

    @Override
    public void preCheck()
    {
    }

    @Override
    public void check(Entity entity)
    {
        // Checks again that the entity is an SEntity and that the component filter accepts it.
        if (!(entity instanceof SEntity) || !rpComponentFilter.getFilter().accept(entity))
        {
            return;
        }
        // The cast assumes that every SEntity reaching this line also implements IComponent.
        IComponent component = (IComponent) entity;
        // A new requirement is built for every checked entity and is given this rule.
        ComponentFrontAndBackRectangleRequirement requirement =
            new ComponentFrontAndBackRectangleRequirement(this);
        RequirementViolation violation = requirement.check(component);
        // No problem is raised when the requirement returns null or a violation with no violators.
        if (violation == null || violation.getViolations().length == 0)
        {
            return;
        }
        ViolatingComponent[] violators = violation.getViolations();
        String name = ((SEntity) entity).getDisplayName();
        List<String> names = new ArrayList<>();
        // Starts at positive infinity so that Math.min keeps the smallest distance over the
        // violators, of which at least one exists here.
        double nearest = Double.POSITIVE_INFINITY;
        // The key joins the entity id and the hash computed from the component and its violators;
        // for example, id 42 and hash 7 give FREE_AREA$42$7.
        Problem problem = createProblem("FREE_AREA$" + ((SEntity) entity).getId() + "$"
            + requirement.computeViolationHash(component, violators), IssueSeverity.NORMAL);
        problem.setName(name);
        // The checked entity is added first, then each violator in the loop.
        problem.addEntity(entity);
        for (ViolatingComponent violator : violators)
        {
            IComponent other = violator.getComponent();
            names.add(other.getDisplayName());
            nearest = Math.min(nearest, requirement.getDistanceToComponent(component, violator));
            // The cast assumes that every violator's component is also an Entity.
            problem.addEntity((Entity) other);
        }
        // The comment arguments are the checked name, the violators' names joined by
        // collectionToString, and the nearest distance formatted in the user's length unit.
        problem.setGeneratedComment(getString("Problem.Comment", name,
            ConstraintUtils.collectionToString(names, false),
            UnitSettingPlugin.getInstance().getLengthFormat().format(nearest)));
        // Every problem of this rule goes into the FREE_AREA category, and its name is set again
        // for each problem.
        ProblemCategory category = getCategory("FREE_AREA");
        category.setName(getString("Category.Name"));
        category.addIssue(problem);
    }

    @Override
    public void postCheck()
    {
    }
}
