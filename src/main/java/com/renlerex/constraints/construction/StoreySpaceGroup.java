/*
 * Groups spaces under one key of storey, classification, type, name and number. The constructor
 * seeds the set with one space, matches compares a candidate key against the group's own, and
 * addSpace grows the set. Classification and number take part in matching but have no getters.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;

import java.util.HashSet;
import java.util.Objects;

/**
 * The spaces of one storey that share a classification, type, name and number.
 */
class StoreySpaceGroup
{
    private final SBuildingStorey storey;
    private final String classification;
    private final String spaceType;
    private final String spaceName;
    private final String spaceNumber;
    /**
     * Adding a space already in the set has no effect, so getSpaceCount counts distinct spaces.
     */
    private final HashSet<SSpace> spaces = new HashSet<SSpace>();

    StoreySpaceGroup(SBuildingStorey storey, String classification, String spaceType,
        String spaceName, String spaceNumber, SSpace firstSpace)
    {
        this.storey = storey;
        this.classification = classification;
        this.spaceType = spaceType;
        this.spaceName = spaceName;
        this.spaceNumber = spaceNumber;
        spaces.add(firstSpace);
    }

    boolean matches(SBuildingStorey otherStorey, String otherClassification, String otherType,
        String otherName, String otherNumber)
    {
        // The storey must be the very same object, not an equal one; the texts compare with
        // Objects.equals, so two null texts match and null never matches a non-null text.
        return storey == otherStorey && Objects.equals(classification, otherClassification)
            && Objects.equals(spaceType, otherType) && Objects.equals(spaceName, otherName)
            && Objects.equals(spaceNumber, otherNumber);
    }

    void addSpace(SSpace space)
    {
        spaces.add(space);
    }

    /**
     * Returns the group's own set, so changes made through it change the group.
     */
    HashSet<SSpace> getSpaces()
    {
        return spaces;
    }

    int getSpaceCount()
    {
        return spaces.size();
    }

    SBuildingStorey getStorey()
    {
        return storey;
    }

    String getSpaceType()
    {
        return spaceType;
    }

    String getSpaceName()
    {
        return spaceName;
    }
}
