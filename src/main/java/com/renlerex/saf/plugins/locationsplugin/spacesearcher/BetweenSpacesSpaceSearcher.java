package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;

/**
 * Finds the spaces of a component that may stand in or between spaces (beams, stairs, columns,
 * furniture, building services, spaces): the spaces within the vertical tolerance that the
 * component intersects, or, unless intersection is required, that lie within the horizontal
 * tolerance. A negative vertical tolerance demands that much vertical overlap.
 */
@ExtensionInterface
public class BetweenSpacesSpaceSearcher
        extends SpaceSearcher
{
    private static final double DEFAULT_VERTICAL_TOLERANCE = 600.0;

    private final double verticalTolerance;
    private final boolean intersectionRequired;
    /** Null until set: then the default of the search direction applies. */
    private Boolean primarilyStoreySpaces = null;

    protected BetweenSpacesSpaceSearcher(SProduct product)
    {
        this(product, DEFAULT_VERTICAL_TOLERANCE, false);
    }

    /**
     * @param verticalTolerance how far above or below the component a space may be
     * @param intersectionRequired whether only spaces the component intersects are accepted
     */
    protected BetweenSpacesSpaceSearcher(SProduct product, double verticalTolerance, boolean intersectionRequired)
    {
        super(product, SearchDirection.SearchInAnyDirection);
        this.verticalTolerance = verticalTolerance;
        this.intersectionRequired = intersectionRequired;
    }

    /**
     * Sets whether the spaces of the component's storey are searched first.
     */
    public void setUsePrimarilyStoreySpaces(boolean primarilyStoreySpaces)
    {
        this.primarilyStoreySpaces = primarilyStoreySpaces;
    }

    @Override
    protected boolean usePrimarilyStoreySpaces()
    {
        return primarilyStoreySpaces != null ? primarilyStoreySpaces : super.usePrimarilyStoreySpaces();
    }

    @Override
    protected double getVerticalTolerance(Point3d productLow, Point3d productHigh)
    {
        return verticalTolerance;
    }

    @Override
    protected boolean acceptSpaceHorizontally(SSpace space, double horizontalTolerance, Point[] footprint)
    {
        if (isIntersectedSpace(space, isPreferIntersecting()))
        {
            return true;
        }
        return !intersectionRequired && getHorizontalDistance(space, footprint) <= horizontalTolerance;
    }
}
