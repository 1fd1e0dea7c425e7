package com.renlerex.smc.api.footprints;

import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.smc.api.model.Entity;

/**
 * Gives the footprints of entities, in metres.
 */
public interface FootprintService
{
    /**
     * @return the footprint area of the entity; it must not be modified
     */
    Area getArea(Entity entity);

    /**
     * @return a modifiable copy of the footprint area of the entity
     */
    MArea getAreaCopy(Entity entity);

    FootprintContainer getFootprint(Entity entity);

    /**
     * @return the footprint of a door or a window, with the door's swing area
     */
    FootprintContainer getWindowDoorFootprint(Entity entity);
}
