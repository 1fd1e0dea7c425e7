/*
 * Rewrites an And or Or filter tree into a new tree with fewer nodes. optimize copies the
 * composite and recurses into nested composites; under an Or, collectFilters gathers model, layer,
 * class and container filters into one multi-filter per kind. A result with one child is replaced
 * by that child, and composites of any other type are returned unchanged.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.CompositeFilter;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * Rewrites And/Or filter trees. Sibling model, layer, class and container filters under an Or are each merged
 * into a single multi-filter.
 */
@ExtensionInterface
public class FilterOptimizer
{
    /**
     * Returns a new composite, a single child or the argument itself; the children of the input
     * are only read, never removed.
     */
    static EntityFilterInterface optimize(CompositeFilter filter)
    {
        CompositeFilter optimized = null;
        if (filter instanceof OrFilter)
        {
            optimized = new OrFilter();
        }
        else if (filter instanceof AndFilter)
        {
            optimized = new AndFilter();
        }

        if (optimized != null)
        {
            if (optimized instanceof OrFilter)
            {
                // Merge filters of the same kind into one multi-filter
                collectFilters(filter.getFilters(), optimized.getFilters());
            }
            else
            {
                // A conjunction keeps its children; only nested composites are optimized
                for (EntityFilterInterface f : filter.getFilters())
                {
                    optimized.getFilters().add(f instanceof CompositeFilter ? optimize((CompositeFilter) f) : f);
                }
            }
            // For example, an Or of two model filters becomes one MultiModelFilter holding both
            // ids, and that filter is returned in place of the Or.
            if (optimized.getSize() == 1)
            {
                return optimized.getFilters().get(0);
            }
            return optimized;
        }

        return filter;
    }

    /**
     * Each multi-filter is added to output when the first filter of its kind is met, so it takes
     * the position of that first filter and later filters of the same kind are folded into it. A
     * BuildingStoreyFilter, being a ContainerFilter, joins the container multi-filter.
     */
    static void collectFilters(List<EntityFilterInterface> input,
                               List<EntityFilterInterface> output)
    {
        MultiModelFilter multiModel = null;
        MultiLayerFilter multiLayer = null;
        MultiClassFilter multiClass = null;
        MultiContainerFilter multiStorey = null;
        for (EntityFilterInterface f : input)
        {
            if (f instanceof ModelFilter)
            {
                if (multiModel == null)
                {
                    multiModel = new MultiModelFilter();
                    output.add(multiModel);
                }
                ModelFilter modelFilter = (ModelFilter) f;
                multiModel.addId(modelFilter.getId());
            }
            else if (f instanceof LayerFilter)
            {
                if (multiLayer == null)
                {
                    multiLayer = new MultiLayerFilter();
                    output.add(multiLayer);
                }
                LayerFilter layerFilter = (LayerFilter) f;
                multiLayer.addLayer(layerFilter.getLayer());
            }
            else if (f instanceof ClassFilter)
            {
                if (multiClass == null)
                {
                    multiClass = new MultiClassFilter();
                    output.add(multiClass);
                }
                ClassFilter classFilter = (ClassFilter) f;
                multiClass.addClass(classFilter.getClazz());
            }
            else if (f instanceof ContainerFilter)
            {
                if (multiStorey == null)
                {
                    multiStorey = new MultiContainerFilter();
                    output.add(multiStorey);
                }
                ContainerFilter containerFilter = (ContainerFilter) f;
                multiStorey.add(containerFilter);
            }
            else if (f instanceof CompositeFilter)
            {
                CompositeFilter cf = (CompositeFilter) f;
                // Nested composites are optimized on their own, so the layer filters of an inner
                // Or are merged within that Or and not with the outer level.
                EntityFilterInterface ff = optimize(cf);
                output.add(ff == null ? cf : ff);
            }
            else
            {
                // No optimization possible
                output.add(f);
            }
        }
    }
}
