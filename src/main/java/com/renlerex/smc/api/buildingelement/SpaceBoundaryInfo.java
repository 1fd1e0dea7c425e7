package com.renlerex.smc.api.buildingelement;

import com.renlerex.smc.api.model.Entity;

import java.util.Optional;

/**
 * A boundary of a space and the building element that provides it.
 */
public interface SpaceBoundaryInfo
{
    /**
     * Whether a boundary is a physical element or a virtual one.
     */
    enum Type
    {
        PHYSICAL,
        VIRTUAL
    }

    Type getType();

    Optional<Entity> getRelatedBuildingElement();

    double getArea();

    Entity getSpaceBoundary();

    Optional<Entity> getSpace();
}
