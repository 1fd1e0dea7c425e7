/*
 * Exposes a stair's bottom and top flights and its elements. Each flight getter builds a new
 * SMCStairFlightInfo, which wraps that flight's handrails and steps again, so callers should hold
 * on to the result. The element list is returned exactly as the route plugin gives it.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.smc.api.buildingelement.StairElementInfo;
import com.renlerex.smc.api.buildingelement.StairFlightInfo;
import com.renlerex.smc.api.buildingelement.StairInfo;

import java.util.List;

public class SMCStairInfo implements StairInfo
{
    private final StairProperties stairProperties;

    public SMCStairInfo(StairProperties stairProperties)
    {
        this.stairProperties = stairProperties;
    }

    public StairFlightInfo getBottomFlight()
    {
        return new SMCStairFlightInfo(stairProperties.getBottomFlight());
    }

    public StairFlightInfo getTopFlight()
    {
        return new SMCStairFlightInfo(stairProperties.getTopFlight());
    }

    public List<StairElementInfo> getStairElements()
    {
        return stairProperties.getStairElements();
    }
}
