package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The vertex of a vertical access component (stair, ramp or elevator) that all its end points
 * are joined to by vertical edges.
 */
@ExtensionInterface
public class VerticalVertex
    extends RoutePoint
{
    static final long serialVersionUID = -1945529472734853713L;

    private final IComponent component;

    public VerticalVertex(Point location, IComponent component)
    {
        super(location);
        this.component = component;
    }

    public IComponent getComponent()
    {
        return component;
    }

    @Override
    public boolean isDeleted()
    {
        return component != null && component.isDeleted();
    }
}
