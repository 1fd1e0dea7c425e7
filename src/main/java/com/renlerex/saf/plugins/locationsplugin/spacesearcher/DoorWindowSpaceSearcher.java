package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;

/**
 * Finds the spaces on both sides of a door, window or opening: the spaces beside it that it
 * intersects or that lie within the horizontal tolerance.
 */
@ExtensionInterface
public class DoorWindowSpaceSearcher
        extends SpaceSearcher
{
    protected DoorWindowSpaceSearcher(SProduct product)
    {
        super(product, SearchDirection.SearchBeside);
    }

    @Override
    protected double getVerticalTolerance(Point3d productLow, Point3d productHigh)
    {
        // As for walls: a third of the height, at most 500.
        return Math.min(500.0, (productHigh.z - productLow.z) / 3);
    }

    @Override
    protected boolean acceptSpaceHorizontally(SSpace space, double horizontalTolerance, Point[] footprint)
    {
        return isIntersectedSpace(space) || getHorizontalDistance(space, footprint) <= horizontalTolerance;
    }
}
