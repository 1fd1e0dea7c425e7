/*
 * Joins every unordered pair of end points with a route of a single edge and passes it to addRoute
 * with its two ends. The merged space itself is not looked at, so no walls are considered.
 */
package com.renlerex.saf.plugins.routeplugin.graph.routegenerators;

import com.renlerex.saf.plugins.routeplugin.MergedSpace;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Generates the direct routes inside a space: the straight line between every two of its end
 * points.
 */
@ExtensionInterface
public class DefaultRouteGenerator
    extends RouteGenerator
{
    public DefaultRouteGenerator()
    {
        super("Default");
    }

    @Override
    protected void generateAllRoutes(MergedSpace mergedSpace, RouteEndPoint[] endPoints)
    {
        // Because j starts at i + 1, no point is paired with itself and each pair gets one route;
        // for example, 4 end points give 6 routes.
        for (int i = 0; i < endPoints.length; i++) {
            for (int j = i + 1; j < endPoints.length; j++) {
                addRoute(new Route(new RouteEdge[] { new RouteEdge(endPoints[i], endPoints[j], 1) }),
                    endPoints[i], endPoints[j]);
            }
        }
    }
}
