package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An edge inside a space: from the space vertex to one of its end points, or to the vertex of a
 * connection with a merged space. Its weight comes from the weight getter of the search.
 */
@ExtensionInterface
public class SpaceEdge
    extends RouteEdge
{
    static final long serialVersionUID = 2213371183447610052L;

    public SpaceEdge(RoutePoint source, RoutePoint target)
    {
        super(source, target, 1);
    }

    @Override
    public double getWeight()
    {
        return RouteGraph.getRouteEdgeWeight(this);
    }
}
