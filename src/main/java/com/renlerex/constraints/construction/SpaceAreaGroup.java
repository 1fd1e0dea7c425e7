package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.construction.SSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The spaces of the area report of {@link SpaceAreaConstraint} that share a type, name, number
 * and area.
 */
class SpaceAreaGroup
{
    private final String spaceType;
    private final String spaceName;
    private final String spaceNumber;
    private final double area;
    private final List<SSpace> spaces = new ArrayList<SSpace>();

    SpaceAreaGroup(String spaceType, String spaceName, String spaceNumber, double area, SSpace space)
    {
        this.spaceType = spaceType;
        this.spaceName = spaceName;
        this.spaceNumber = spaceNumber;
        this.area = area;
        spaces.add(space);
    }

    boolean matches(String otherType, String otherName, String otherNumber, double otherArea)
    {
        return Objects.equals(spaceType, otherType) && Objects.equals(spaceName, otherName)
            && Objects.equals(spaceNumber, otherNumber) && area == otherArea;
    }

    void addSpace(SSpace space)
    {
        spaces.add(space);
    }

    String getName()
    {
        return spaceName;
    }

    /**
     * @return the total area of the group's spaces
     */
    double getArea()
    {
        return area * spaces.size();
    }

    /**
     * @return the area of one space of the group
     */
    double getSpaceArea()
    {
        return area;
    }

    int getCount()
    {
        return spaces.size();
    }
}
