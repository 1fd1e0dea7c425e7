package com.renlerex.smc.api.buildingelement;

import java.util.List;

/**
 * A stair: its lowest and highest flights and all its elements.
 */
public interface StairInfo
{
    StairFlightInfo getBottomFlight();

    StairFlightInfo getTopFlight();

    List<StairElementInfo> getStairElements();
}
