package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.redox.EntityFilterInterface;

/**
 * The settings of {@link HorizontalComponentsGuardedRule}, and the search values that
 * {@link FallingGuardFinder} derives from them. Lengths are in millimetres.
 */
final class GuardThresholds
{
    // The rule's parameters.
    double horizontalTolerance;
    double maxFallingHeight;
    double maxHorizontalGap;
    double maxHorizontalVerticalGap;
    double maxVerticalGap;
    double minVerticalHeight;
    EntityFilterInterface verticalFilter;
    EntityFilterInterface landOnFilter;
    EntityFilterInterface climbableFilter;
    boolean hasClimbableObjects;
    double climbableBarrierDistance;
    double climbableMaxHeight;
    double climbableMinSideLength;
    boolean measureFromTopOfCurb;

    // The search values, set by derive().
    /** The horizontal gap allowed between the edge of a horizontal component and its barrier. */
    double clearance;
    /** The longest gap allowed in a barrier along an edge. */
    double segmentTolerance;
    /** The horizontal gap allowed between the edge and a component to land on. */
    double sideMargin;
    /** The height that a barrier must reach above the horizontal component. */
    double height;
    /** The largest fall that needs no barrier. */
    double depth;
    /** The height of the climbable objects that count, above the horizontal component. */
    double verticalGap;
    /** The distance from a barrier within which a climbable object counts. */
    double maxDistance;
    /** The side length that a climbable object must at least have. */
    double minOverlap;
    /** Whether climbable objects next to barriers are searched. */
    boolean useNearby;
    /** The barriers. */
    EntityFilterInterface upperFilter;
    /** The components to land on. */
    EntityFilterInterface lowerFilter;
    /** The climbable objects searched next to barriers. */
    EntityFilterInterface searchDistance;

    /**
     * Sets the search values from the rule's parameters.
     */
    void derive()
    {
        clearance = maxHorizontalVerticalGap;
        segmentTolerance = maxVerticalGap;
        sideMargin = maxHorizontalGap;
        height = minVerticalHeight;
        depth = maxFallingHeight;
        verticalGap = climbableMaxHeight;
        maxDistance = climbableBarrierDistance;
        minOverlap = climbableMinSideLength;
        useNearby = hasClimbableObjects;
        upperFilter = verticalFilter;
        lowerFilter = landOnFilter;
        searchDistance = climbableFilter;
    }

    double getClearance()
    {
        return clearance;
    }
}
