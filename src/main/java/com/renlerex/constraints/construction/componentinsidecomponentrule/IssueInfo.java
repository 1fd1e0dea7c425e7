package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.sae.renlerex.SEntity;

/**
 * A component whose dimension breaks a requirement: too close when it is below the minimum, too
 * far otherwise. Issues are ordered by side and surface of the requirement, then by component.
 */
final class IssueInfo implements Comparable<IssueInfo>
{
    final SEntity entity;
    final DimensionRequirement requirement;
    final Dim dim;
    final boolean tooClose;

    IssueInfo(SEntity entity, DimensionRequirement requirement, Dim dim, boolean tooClose)
    {
        this.entity = entity;
        this.requirement = requirement;
        this.dim = dim;
        this.tooClose = tooClose;
    }

    @Override
    public int compareTo(IssueInfo other)
    {
        int result = requirement.side.compareTo(other.requirement.side);
        if (result == 0)
        {
            result = requirement.surface.compareTo(other.requirement.surface);
        }
        if (result == 0)
        {
            result = entity.compareTo(other.entity);
        }
        return result;
    }
}
