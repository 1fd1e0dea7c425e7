/*
 * Splits the entities of a problem by the rule's source filter and sends each group to the
 * visualizer as its own component-colouring task, the targets first and the sources second. Each
 * colour is read from the material parameter passed in for that group.
 */
package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Color3f;

/**
 * Colours a problem of {@link ComponentInsideComponentRule}: its components that the source
 * filter accepts in the source colour, and the others in the target colour.
 */
final class Visualization
{
    private Visualization()
    {
    }

    static void visualize(RuleLogic rule, Problem problem, VisualizerInterface visualizer,
        MaterialParameter sourceColor, MaterialParameter targetColor)
    {
        // The rule must hold a FilterParameter under the source filter's key, since the value is
        // cast without a check.
        EntityFilterInterface sourceFilter = ((FilterParameter) rule.getControlParameter(
            ComponentInsideComponentRule.Parameters.rpSourceFilter.name())).getFilter();
        Collection<Entity> sources = new ArrayList<>();
        Collection<Entity> targets = new ArrayList<>();
        for (Entity entity : problem.getAllInvolvedEntities())
        {
            (sourceFilter.accept(entity) ? sources : targets).add(entity);
        }
        // There are two separate tasks, and the targets are always submitted before the sources.
        visualizer.visualize(new ComponentVisualizationTask(targets, colorOf(targetColor)));
        visualizer.visualize(new ComponentVisualizationTask(sources, colorOf(sourceColor)));
    }

    private static Color3f colorOf(MaterialParameter parameter)
    {
        // getColor fills the Color3f it is given, so each call creates a new instance and returns
        // it.
        Color3f color = new Color3f();
        parameter.getMaterialValue().getColor(color);
        return color;
    }
}
