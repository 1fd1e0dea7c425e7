package com.renlerex.saf.plugins.routeplugin.graph.weightgetters;

import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdgeWeightGetter;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Weight getter which returns the distance calculated by a RouteGenerator as weight of the
 * RouteGraphEdges. Weight for other edges can be set.
 */
@ExtensionInterface
public class RouteGraphEdgeWeightGetter implements RouteEdgeWeightGetter
{

    /**
     * The route generator to use.
     */
    private RouteGenerator routeGenerator;

    /**
     * Weight for non-RouteGraphEdges.
     */
    private double weightForOtherEdges = Double.MAX_VALUE;

    /**
     * Constructor.
     * @param routeGenerator  the route generator to use
     */
    public RouteGraphEdgeWeightGetter(RouteGenerator routeGenerator)
    {
        this.routeGenerator = routeGenerator;
    }

    /**
     * The route generator to use.
     * @return routeGenerator
     */
    public RouteGenerator getRouteGenerator()
    {
        return routeGenerator;
    }

    /**
     * {@inheritDoc}
     */
    public double getWeight(RouteEdge edge)
    {
        if (edge instanceof RouteGraphEdge) {
            // The length comes from this getter's route generator, so the same edge can weigh
            // differently with another generator.
            return ((RouteGraphEdge) edge).getLength(routeGenerator);
        }
        // Defaults to Double.MAX_VALUE, so a single non-graph edge weighs at least as much as any
        // finite graph-edge length.
        return weightForOtherEdges;
    }

    /**
     * Set weight value for non-RouteGraphEdges.
     *
     * @param weightForOtherEdges  weight for other edges
     */
    public void setWeightForOtherEdges(double weightForOtherEdges)
    {
        // Replaces the Double.MAX_VALUE default for every edge that is not a RouteGraphEdge.
        this.weightForOtherEdges = weightForOtherEdges;
    }

}
