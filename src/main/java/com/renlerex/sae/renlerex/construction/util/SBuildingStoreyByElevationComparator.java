/*
 * Orders building storeys by ascending bottom elevation, returning -1, 0 or 1. Storeys at equal
 * elevations compare as 0.
 */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Comparator;

/**
 * Allows building storeys to be sorted by elevation.
 */
@ExtensionInterface
public final class SBuildingStoreyByElevationComparator implements Comparator<SBuildingStorey>
{
    @Override
    public int compare(SBuildingStorey first, SBuildingStorey second)
    {
        double firstElevation = first.bottomElevation.getDoubleValue();
        double secondElevation = second.bottomElevation.getDoubleValue();
        // An explicit three-way test avoids casting a fractional difference to int, which could
        // truncate it to zero.
        return firstElevation == secondElevation ? 0 : firstElevation < secondElevation ? -1 : 1;
    }
}
