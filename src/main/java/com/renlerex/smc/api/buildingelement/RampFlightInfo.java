package com.renlerex.smc.api.buildingelement;

/**
 * A flight of a ramp.
 */
public interface RampFlightInfo extends FlightInfo, RampElementInfo
{
    double getSlope();

    double getLength();
}
