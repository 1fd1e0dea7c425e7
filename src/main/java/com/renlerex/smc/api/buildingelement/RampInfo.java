package com.renlerex.smc.api.buildingelement;

import java.util.List;

/**
 * A ramp: its lowest and highest flights and all its elements.
 */
public interface RampInfo
{
    RampFlightInfo getBottomFlight();

    RampFlightInfo getTopFlight();

    List<RampElementInfo> getRampElements();
}
