/*
 * Checks one route component and records a result for each obstacle or door that fails. The
 * constructor reads the component's footprint once. isApplicable returns false when that footprint
 * is null or empty, and checkObstacles copies the footprint for every obstacle. check runs the
 * obstacle test and then the door test, which uses the component's space info. Both report through
 * report, which builds one result for each pair of component and offending entity.
 */
package com.renlerex.smc.rule.rule238;

import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.smc.api.buildingelement.DoorInfo;
import com.renlerex.smc.api.buildingelement.SpaceInfo;
import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.color.IntColor;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.visualization.Visualization;

import java.awt.Color;
import java.util.Optional;

/**
 * Checks a route component for obstacles and narrow doors. An obstacle (an entity of the obstacle
 * filter) obstructs the route when the part of its footprint inside the route's footprint is
 * deeper than the allowed obstruction depth; the depth is the shorter side of that part's minimum
 * bounding rectangle. A door of a route space obstructs it when it is narrower than the minimum
 * clear door width. Lengths are in metres.
 */
final class ObstructionChecker
{
    private final AccessibleRouteRule rule;
    private final Entity component;
    private final Area routeFootprint;

    ObstructionChecker(AccessibleRouteRule rule, Entity component)
    {
        this.rule = rule;
        this.component = component;
        // Read once here and reused for every obstacle. It can be null, and isApplicable treats
        // null the same as empty.
        this.routeFootprint = rule.getContext().getFootprintService().getArea(component);
    }

    boolean isApplicable()
    {
        return routeFootprint != null && !routeFootprint.isEmpty();
    }

    void check()
    {
        checkObstacles();
        checkDoors();
    }

    private void checkObstacles()
    {
        Checking checking = rule.getContext();
        double allowedDepth = rule.allowedObstructionDepth.getValue();
        for (Entity obstacle : checking.getSearchService()
            .searchWithEntityBounds(component, rule.obstaclesInRouteFilter.getValue()))
        {
            // The search around the component's bounds can return the component itself when it
            // matches the obstacle filter; skipping it keeps a route from obstructing itself.
            if (obstacle.equals(component))
            {
                continue;
            }
            Area obstacleFootprint = checking.getFootprintService().getArea(obstacle);
            if (obstacleFootprint == null || obstacleFootprint.isEmpty())
            {
                continue;
            }
            // A fresh mutable copy is made for each obstacle, because intersect changes it in
            // place and routeFootprint must stay whole for the next obstacle.
            MArea inRoute = MArea.create(routeFootprint);
            inRoute.intersect(obstacleFootprint);
            if (inRoute.isEmpty())
            {
                continue;
            }
            // For example, an overlap of 0.3 by 1.2 gives a depth of 0.3, which is reported when
            // the allowed depth is 0.1.
            double depth = inRoute.getMinimumBoundingRectangle().getShorterRectangleSegmentLength();
            // The test is strict, so an overlap exactly at the allowed depth passes.
            if (depth > allowedDepth)
            {
                report(obstacle, "Result.ObstructionInRoute", depth, allowedDepth); //$NON-NLS-1$
            }
        }
    }

    private void checkDoors()
    {
        Checking checking = rule.getContext();
        double minDoorWidth = rule.minClearDoorWidth.getValue();
        Optional<SpaceInfo> spaceInfo = checking.getBuildingElementService().getSpaceInfo(component);
        // A minimum width of zero or less turns the door check off. A component with no space info
        // is skipped as well.
        if (minDoorWidth <= 0 || !spaceInfo.isPresent())
        {
            return;
        }
        for (Entity door : spaceInfo.get().getDoors())
        {
            Optional<DoorInfo> doorInfo = checking.getBuildingElementService().getDoorInfo(door);
            // Doors without door info are skipped. A door exactly at the minimum width passes,
            // because the test is strict.
            if (doorInfo.isPresent() && doorInfo.get().getOverallWidth() < minDoorWidth)
            {
                report(door, "Result.DoorTooNarrow", doorInfo.get().getOverallWidth(), //$NON-NLS-1$
                    minDoorWidth);
            }
        }
    }

    private void report(Entity obstacle, String keyPrefix, double measured, double allowed)
    {
        Checking checking = rule.getContext();
        String routeName = checking.getDisplayNameService().getDisplayName(component.getUUID());
        String obstacleName = checking.getDisplayNameService().getDisplayName(obstacle.getUUID());
        Result result = checking.getResultService()
            .createResult(component.getUUID().toString() + obstacle.getUUID().toString());
        // keyPrefix picks the message family, Result.ObstructionInRoute or Result.DoorTooNarrow,
        // and ".Name" or ".Description" is appended to it.
        result.setName(rule.getString(keyPrefix + ".Name", obstacleName)); //$NON-NLS-1$
        result.setDescription(rule.getString(keyPrefix + ".Description", obstacleName, routeName, //$NON-NLS-1$
            checking.getUnitService().format(PropertyType.Length, measured),
            checking.getUnitService().format(PropertyType.Length, allowed)));
        result.addInvolvedEntity(component);
        result.addInvolvedEntity(obstacle);
        Visualization visualization = result.getVisualization();
        // The route is added with 0.7 and the offender is coloured red, so the two can be told
        // apart in the view.
        visualization.addEntity(component, 0.7);
        visualization.addEntityWithColor(obstacle, new IntColor(Color.RED));
    }
}
