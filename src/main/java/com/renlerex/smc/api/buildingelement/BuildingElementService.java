package com.renlerex.smc.api.buildingelement;

import com.renlerex.smc.api.model.Entity;

import java.util.Optional;

/**
 * Gives the building element semantics of entities: stairs, ramps, spaces, space boundaries and
 * doors. Each method returns an empty Optional when the entity is not of the asked kind. Lengths
 * are in metres.
 */
public interface BuildingElementService
{
    Optional<RampInfo> getRampInfo(Entity component);

    Optional<StairInfo> getStairInfo(Entity component);

    Optional<SpaceInfo> getSpaceInfo(Entity component);

    Optional<SpaceBoundaryInfo> getSpaceBoundaryInfo(Entity component);

    Optional<DoorInfo> getDoorInfo(Entity component);
}
