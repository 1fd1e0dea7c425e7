package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.IntersectionCategory;
import com.renlerex.sae.renlerex.SEntity;

/**
 * How two neighbouring components meet: {@link IntersectionCategory#Contains} when the first
 * contains the second, {@link IntersectionCategory#Inside} when it is inside the second,
 * {@link IntersectionCategory#Intersection} when they overlap otherwise or lie within the search
 * distance, and {@link IntersectionCategory#NoIntersection} when they do neither.
 */
final class CoverageChecker
{
    private final SEntity first;
    private final SEntity second;
    final IntersectionCategory category;

    CoverageChecker(SEntity first, SEntity second, IntersectionCategory category)
    {
        this.first = first;
        this.second = second;
        this.category = category;
    }

    /**
     * @return the other component of the pair
     */
    SEntity getOther(SEntity entity)
    {
        return entity == first ? second : first;
    }

    /**
     * @return true when the given component of the pair contains the other one
     */
    boolean isParent(SEntity entity)
    {
        return (entity == first && category == IntersectionCategory.Contains)
            || (entity == second && category == IntersectionCategory.Inside);
    }
}
