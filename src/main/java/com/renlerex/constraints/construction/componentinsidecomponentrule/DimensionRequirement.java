package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.Surface;
import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.SurfaceSide;

/**
 * One row of the dimension requirement table: the allowed distance range between a surface of
 * the target and the components inside or outside it. A null limit, or one that is not active,
 * is not checked. Lengths are in millimetres.
 */
final class DimensionRequirement
{
    final Surface surface;
    final SurfaceSide side;
    Double minimum;
    Double maximum;
    boolean minActive = true;
    boolean maxActive = true;

    DimensionRequirement(Surface surface, SurfaceSide side, Double minimum, Double maximum)
    {
        this.surface = surface;
        this.side = side;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    void setMinActive(boolean minActive)
    {
        this.minActive = minActive;
    }

    void setMaxActive(boolean maxActive)
    {
        this.maxActive = maxActive;
    }
}
