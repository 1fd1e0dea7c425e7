package com.renlerex.constraints.construction;

import java.util.Comparator;

/**
 * Orders the area report rows of {@link SpaceAreaConstraint} by space name, then by the area of
 * one space.
 */
class SpaceAreaGroupComparator implements Comparator<SpaceAreaGroup>
{
    @Override
    public int compare(SpaceAreaGroup g1, SpaceAreaGroup g2)
    {
        int result = String.valueOf(g1.getName()).compareTo(String.valueOf(g2.getName()));
        return result != 0 ? result : Double.compare(g1.getSpaceArea(), g2.getSpaceArea());
    }
}
