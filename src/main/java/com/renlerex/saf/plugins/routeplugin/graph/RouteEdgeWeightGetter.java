package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Gives the weight of route graph edges for the shortest path searches; installed per thread
 * with {@link RouteGraph#setWeightGetter}.
 */
@ExtensionInterface
public interface RouteEdgeWeightGetter
{
    /**
     * @param edge the edge
     * @return the weight of the edge
     */
    double getWeight(RouteEdge edge);
}
