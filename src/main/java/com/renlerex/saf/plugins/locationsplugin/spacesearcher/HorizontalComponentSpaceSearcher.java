package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;

/**
 * Finds the spaces above and below a horizontal component (slab, roof, covering), or only below
 * (ceiling): the spaces whose footprint it covers, within the vertical tolerance.
 */
@ExtensionInterface
public class HorizontalComponentSpaceSearcher
        extends SpaceSearcher
{
    /** How far above or below the component a space may start. */
    private static final double VERTICAL_TOLERANCE = 500.0;

    protected HorizontalComponentSpaceSearcher(SProduct product)
    {
        this(product, SearchDirection.SearchAboveAndBelow);
    }

    protected HorizontalComponentSpaceSearcher(SProduct product, SearchDirection direction)
    {
        super(product, direction);
    }

    @Override
    protected double getVerticalTolerance(Point3d productLow, Point3d productHigh)
    {
        return VERTICAL_TOLERANCE;
    }

    @Override
    protected boolean acceptSpaceHorizontally(SSpace space, double horizontalTolerance, Point[] footprint)
    {
        return isIntersectedSpace(space);
    }
}
