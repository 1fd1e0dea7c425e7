package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.construction.SSpace;

import java.util.HashSet;
import java.util.StringJoiner;

/**
 * One requirement row of {@link NumberOfSpacesWithRequiredTypeAndSizeConstraint}: the keys that
 * a space must match (an empty key matches every space, and keys are compared ignoring case), the
 * required count, the target area with its relative tolerance, and the spaces found for it. A
 * count or target area of -1 means it is not given.
 */
class RequirementGroup
{
    final String classification;
    final String spaceType;
    final String spaceName;
    final String spaceNumber;
    int requiredCount;
    private final double targetArea;
    private final double tolerance;
    private final HashSet<SSpace> spaces = new HashSet<SSpace>();

    RequirementGroup(String classification, String spaceType, String spaceName, String spaceNumber,
        int requiredCount, double targetArea, double tolerance)
    {
        this.classification = classification == null ? "" : classification;
        this.spaceType = spaceType == null ? "" : spaceType;
        this.spaceName = spaceName == null ? "" : spaceName;
        this.spaceNumber = spaceNumber == null ? "" : spaceNumber;
        this.requiredCount = requiredCount;
        this.targetArea = targetArea;
        this.tolerance = tolerance;
    }

    String getClassification()
    {
        return classification;
    }

    String getSpaceType()
    {
        return spaceType;
    }

    String getSpaceName()
    {
        return spaceName;
    }

    String getSpaceNumber()
    {
        return spaceNumber;
    }

    double getTargetArea()
    {
        return targetArea;
    }

    double getTolerance()
    {
        return tolerance;
    }

    int getRequiredCount()
    {
        return requiredCount;
    }

    /**
     * Adds the count of a merged row. A missing count (-1) of either row is left out.
     */
    void addRequiredCount(int count)
    {
        if (count >= 0)
        {
            requiredCount = requiredCount < 0 ? count : requiredCount + count;
        }
    }

    HashSet<SSpace> getSpaces()
    {
        return spaces;
    }

    void addSpace(SSpace space)
    {
        spaces.add(space);
    }

    void removeSpace(SSpace space)
    {
        spaces.remove(space);
    }

    int getFoundCount()
    {
        return spaces.size();
    }

    double getMinArea()
    {
        return targetArea * (1.0 - tolerance);
    }

    double getMaxArea()
    {
        return targetArea * (1.0 + tolerance);
    }

    /**
     * @return true when no target area is given or the area is within the tolerance of it
     */
    boolean isAreaAccepted(double area)
    {
        return targetArea < 0 || (area >= getMinArea() && area <= getMaxArea());
    }

    boolean matches(String spaceClassification, String type, String name, String number)
    {
        return matchesKey(classification, spaceClassification) && matchesKey(spaceType, type)
            && matchesKey(spaceName, name) && matchesKey(spaceNumber, number);
    }

    /**
     * Matches the keys and, when each space must have the area on its own, also the area.
     */
    boolean matches(String spaceClassification, String type, String name, String number,
        double area, boolean individualArea)
    {
        return matches(spaceClassification, type, name, number)
            && (!individualArea || isAreaAccepted(area));
    }

    private static boolean matchesKey(String key, String value)
    {
        return key.trim().isEmpty() || key.trim().equalsIgnoreCase(value == null ? "" : value.trim());
    }

    /**
     * @return the keys of the given columns, separated by " / "
     */
    String getDescription(boolean hasClassification, boolean hasSpaceType, boolean hasSpaceName,
        boolean hasSpaceNumber)
    {
        StringJoiner joiner = new StringJoiner(" / ");
        if (hasClassification)
        {
            joiner.add(classification);
        }
        if (hasSpaceType)
        {
            joiner.add(spaceType);
        }
        if (hasSpaceName)
        {
            joiner.add(spaceName);
        }
        if (hasSpaceNumber)
        {
            joiner.add(spaceNumber);
        }
        return joiner.toString();
    }
}
