package com.renlerex.constraints.construction;

import java.util.Comparator;

/**
 * Orders the report rows of {@link SpaceCountsOnEachBuildingStoreyConstraint}: by storey, so the
 * groups of a storey are adjacent, then by space type and name.
 */
class ReportRowComparator implements Comparator<StoreySpaceGroup>
{
    @Override
    public int compare(StoreySpaceGroup g1, StoreySpaceGroup g2)
    {
        int result = g1.getStorey().getDisplayName().compareTo(g2.getStorey().getDisplayName());
        if (result == 0)
        {
            result = String.valueOf(g1.getSpaceType()).compareTo(String.valueOf(g2.getSpaceType()));
        }
        if (result == 0)
        {
            result = String.valueOf(g1.getSpaceName()).compareTo(String.valueOf(g2.getSpaceName()));
        }
        return result;
    }
}
