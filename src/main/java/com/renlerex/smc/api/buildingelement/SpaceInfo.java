package com.renlerex.smc.api.buildingelement;

import com.renlerex.smc.api.model.Entity;

import java.util.Collection;

/**
 * The doors, windows, openings and boundaries of a space.
 */
public interface SpaceInfo
{
    Collection<Entity> getDoors();

    Collection<Entity> getOpenings();

    Collection<Entity> getWindows();

    Collection<SpaceBoundaryInfo> getSpaceBoundaries();
}
