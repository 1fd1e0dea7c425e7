package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An edge from the vertex of a vertical access component to one of its end points. Its weight
 * comes from the weight getter of the search.
 */
@ExtensionInterface
public class VerticalEdge
    extends RouteEdge
{
    static final long serialVersionUID = -3105622404719131375L;

    public VerticalEdge(RoutePoint source, RoutePoint target)
    {
        super(source, target, 1);
    }

    @Override
    public double getWeight()
    {
        return RouteGraph.getRouteEdgeWeight(this);
    }
}
