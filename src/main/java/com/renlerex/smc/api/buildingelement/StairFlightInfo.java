package com.renlerex.smc.api.buildingelement;

import java.util.List;

/**
 * A flight of a stair with its steps.
 */
public interface StairFlightInfo extends FlightInfo, StairElementInfo
{
    double getRiserHeight();

    List<StairStepInfo> getSteps();

    double getTreadLength();

    /**
     * @param v the distance from the flight's side at which the tread is measured
     * @return the tread length at that distance
     */
    double getTreadLength(double v);
}
