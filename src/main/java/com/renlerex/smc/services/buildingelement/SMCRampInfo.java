/*
 * Exposes a ramp's bottom and top flights and its elements. Each flight getter builds a new
 * SMCRampFlightInfo, which wraps that flight's handrails again, so callers should keep the result
 * instead of calling repeatedly. The element list is passed through exactly as the route plugin
 * returns it.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.saf.plugins.routeplugin.ramp.RampProperties;
import com.renlerex.smc.api.buildingelement.RampElementInfo;
import com.renlerex.smc.api.buildingelement.RampFlightInfo;
import com.renlerex.smc.api.buildingelement.RampInfo;

import java.util.List;

public class SMCRampInfo implements RampInfo
{
    private final RampProperties rampProperties;

    public SMCRampInfo(RampProperties rampProperties)
    {
        this.rampProperties = rampProperties;
    }

    public RampFlightInfo getBottomFlight()
    {
        return new SMCRampFlightInfo(rampProperties.getBottomFlight());
    }

    public RampFlightInfo getTopFlight()
    {
        return new SMCRampFlightInfo(rampProperties.getTopFlight());
    }

    public List<RampElementInfo> getRampElements()
    {
        return rampProperties.getRampElements();
    }
}
