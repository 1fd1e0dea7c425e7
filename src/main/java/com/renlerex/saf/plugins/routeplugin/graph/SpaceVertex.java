package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The vertex at the centroid of a space. It is joined to the space's end points by space edges,
 * so routes between spaces can be searched from vertex to vertex.
 */
@ExtensionInterface
public class SpaceVertex
    extends RoutePoint
{
    static final long serialVersionUID = 4437211698720557091L;

    private final SSpace space;

    public SpaceVertex(Point location, SSpace space)
    {
        super(location);
        this.space = space;
    }

    public SSpace getSpace()
    {
        return space;
    }

    @Override
    public boolean isDeleted()
    {
        return space != null && space.isDeleted();
    }
}
