package com.renlerex.saf.plugins.routeplugin.stair;

import com.renlerex.saf.plugins.routeplugin.HandrailElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementProperties;
import com.renlerex.smc.api.buildingelement.StairElementInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The flights and landings of a stair in elevation order, its handrails, and the landings found
 * at its bottom and top ends (which are not among the elements).
 */
@ExtensionInterface
public class StairProperties
    extends VerticalAccessElementProperties
{
    private final Optional<VerticalAccessElementLanding> bottomLanding;
    private final Optional<VerticalAccessElementLanding> topLanding;

    StairProperties(List<VerticalAccessElement> elements, List<HandrailElement> railings,
        Optional<VerticalAccessElementLanding> bottomLanding,
        Optional<VerticalAccessElementLanding> topLanding)
    {
        super(elements, railings);
        this.bottomLanding = bottomLanding;
        this.topLanding = topLanding;
    }

    public StairFlight getBottomFlight()
    {
        return (StairFlight)getFirstFlight(StairFlight.class);
    }

    public StairFlight getTopFlight()
    {
        return (StairFlight)getLastFlight(StairFlight.class);
    }

    /**
     * @return the end landings and the flights and landings between them, from bottom to top
     */
    public List<StairElementInfo> getStairElements()
    {
        List<StairElementInfo> list = new ArrayList<>();
        bottomLanding.ifPresent(list::add);
        for (VerticalAccessElement element : getElements()) {
            if (element instanceof StairElementInfo) {
                list.add((StairElementInfo)element);
            }
        }
        topLanding.ifPresent(list::add);
        return list;
    }
}
