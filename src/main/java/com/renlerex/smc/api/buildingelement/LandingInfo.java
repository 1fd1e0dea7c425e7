package com.renlerex.smc.api.buildingelement;

import com.renlerex.geometry.primitive2d.MPolygon2d;

/**
 * A landing of a stair or a ramp.
 */
public interface LandingInfo extends RampElementInfo, StairElementInfo
{
    double getElevation();

    double getMaxWidth();

    MPolygon2d getFootprint();
}
