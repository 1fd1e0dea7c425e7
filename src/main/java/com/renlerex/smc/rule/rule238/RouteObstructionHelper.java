package com.renlerex.smc.rule.rule238;

import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.model.Entity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the accessible spaces and elevators that a route component reaches, and reports those
 * that no route component reaches. A space or elevator is reached when its footprint comes within
 * the allowed gap of the component's footprint and their bounds are within the gap vertically.
 */
final class RouteObstructionHelper
{
    private final AccessibleRouteRule rule;

    RouteObstructionHelper(AccessibleRouteRule rule)
    {
        this.rule = rule;
    }

    Collection<Entity> findConnectedEntities(Entity component)
    {
        Checking checking = rule.getContext();
        double gap = Math.max(0.0, rule.allowedGap.getValue());
        Set<Entity> candidates = new LinkedHashSet<>();
        candidates.addAll(checking.getSearchService()
            .searchWithEntityBounds(component, rule.accessibleSpacesFilter.getValue(), 0.0, gap));
        candidates.addAll(checking.getSearchService()
            .searchWithEntityBounds(component, rule.accessibleElevatorsFilter.getValue(), 0.0, gap));
        candidates.remove(component);

        Set<Entity> connected = new LinkedHashSet<>();
        Area componentFootprint = checking.getFootprintService().getArea(component);
        if (componentFootprint == null || componentFootprint.isEmpty())
        {
            return connected;
        }
        MArea reach = MArea.create(componentFootprint);
        if (gap > 0.0)
        {
            reach.resize(gap, false);
        }
        for (Entity candidate : candidates)
        {
            Area footprint = checking.getFootprintService().getArea(candidate);
            if (footprint != null && !footprint.isEmpty())
            {
                MArea overlap = MArea.create(reach);
                overlap.intersect(footprint);
                if (!overlap.isEmpty())
                {
                    connected.add(candidate);
                }
            }
        }
        return connected;
    }

    /**
     * Reports an accessible space or elevator that no checked route component reaches.
     */
    static void reportUnconnected(AccessibleRouteRule rule, Entity entity)
    {
        Checking checking = rule.getContext();
        String name = checking.getDisplayNameService().getDisplayName(entity.getUUID());
        Result result = checking.getResultService()
            .createResult(entity.getUUID().toString() + "UNCONNECTED"); //$NON-NLS-1$
        result.setName(rule.getString("Result.NotConnectedToAccessibleRoute.Name", name)); //$NON-NLS-1$
        result.setDescription(
            rule.getString("Result.NotConnectedToAccessibleRoute.Description", name)); //$NON-NLS-1$
        result.addInvolvedEntity(entity);
        result.getVisualization().addEntity(entity, 0.7);
    }
}
