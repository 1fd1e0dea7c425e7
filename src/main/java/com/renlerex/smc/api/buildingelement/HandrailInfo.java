package com.renlerex.smc.api.buildingelement;

import com.renlerex.geometry.primitive2d.MPolygon2d;

/**
 * A handrail: its height, its footprint and the side of the flight it is on.
 */
public interface HandrailInfo
{
    /**
     * The side of the flight, seen upwards, that a handrail is on.
     */
    enum HandrailSide
    {
        Left,
        Right,
        Undefined
    }

    double getHeight();

    MPolygon2d getFootprint();

    HandrailSide getHandrailSide();
}
