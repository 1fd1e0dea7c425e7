/*
 * Answers SpaceBoundaryInfo queries for one SSpaceBoundary by reading its attributes and relations
 * on each call. The physical flag decides the type, the SProvides relation gives the building
 * element, and the SBoundedBy relation gives the space.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.smc.api.buildingelement.SpaceBoundaryInfo;
import com.renlerex.smc.api.model.Entity;

import java.util.Optional;
import java.util.SortedSet;

/**
 * Implementation of the {@link SpaceBoundaryInfo} interface.
 */
final class SMCSpaceBoundaryInfo implements SpaceBoundaryInfo
{
    private final SSpaceBoundary spaceBoundary;

    /**
     * Creates a new instance of {@link SMCSpaceBoundaryInfo}.
     *
     * @param spaceBoundary The {@link SSpaceBoundary} object.
     */
    SMCSpaceBoundaryInfo(SSpaceBoundary spaceBoundary)
    {
        this.spaceBoundary = spaceBoundary;
    }

    public Type getType()
    {
        // True maps to PHYSICAL and false to VIRTUAL.
        return spaceBoundary.isPhysical.getBooleanValue() ? Type.PHYSICAL : Type.VIRTUAL;
    }

    public Optional<Entity> getRelatedBuildingElement()
    {
        SortedSet<SEntity> providedBuildingElements =
            spaceBoundary.getRelated(SProvides.class, false, SEntity.class);
        // The relation can yield several entities, but only the first in the set's sort order is
        // returned. An empty set gives an empty Optional.
        return providedBuildingElements.isEmpty() ? Optional.empty()
            : Optional.of(providedBuildingElements.first());
    }

    public double getArea()
    {
        // The area is returned as stored, with no conversion, unlike the lengths in the other info
        // classes.
        return spaceBoundary.area.getDoubleValue();
    }

    public Entity getSpaceBoundary()
    {
        return spaceBoundary;
    }

    public Optional<Entity> getSpace()
    {
        SortedSet<SSpace> spaces = spaceBoundary.getRelated(SBoundedBy.class, false, SSpace.class);
        // Same rule as the building element: the first related space in sort order is returned, or
        // an empty Optional if there is none.
        return spaces.isEmpty() ? Optional.empty() : Optional.of(spaces.first());
    }
}
