package com.renlerex.constraints.construction;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.renlerex.SEntity;

import java.util.Objects;

/**
 * A component found in an intersection, with the intersection's information. When the component
 * is a part of a decomposed component, the record also holds that parent, which results report
 * instead of the part. Records sort by their components' ids.
 */
class IntersectionRecord implements Comparable<IntersectionRecord>
{
    private final SEntity decomposedParent;
    private final SEntity entity;
    private final IntersectionInformation information;

    IntersectionRecord(SEntity entity, IntersectionInformation information)
    {
        this(null, entity, information);
    }

    IntersectionRecord(SEntity decomposedParent, SEntity entity, IntersectionInformation information)
    {
        this.decomposedParent = decomposedParent;
        this.entity = entity;
        this.information = information;
    }

    SEntity getEntity()
    {
        return entity;
    }

    /**
     * @return the decomposed component the entity is a part of, or null
     */
    SEntity getDecomposedParent()
    {
        return decomposedParent;
    }

    /**
     * The name {@link GeneralInterferenceConstraint} reads {@link #getDecomposedParent()} under.
     */
    SEntity getParentEntity()
    {
        return decomposedParent;
    }

    IntersectionInformation getInformation()
    {
        return information;
    }

    @Override
    public int compareTo(IntersectionRecord other)
    {
        return entity.compareTo(other.entity);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof IntersectionRecord))
        {
            return false;
        }
        IntersectionRecord other = (IntersectionRecord) obj;
        return entity == other.entity && decomposedParent == other.decomposedParent;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(System.identityHashCode(entity), System.identityHashCode(decomposedParent));
    }
}
