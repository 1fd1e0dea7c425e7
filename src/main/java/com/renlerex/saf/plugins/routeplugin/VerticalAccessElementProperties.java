package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.smc.api.buildingelement.RampElementInfo;
import com.renlerex.smc.api.buildingelement.StairElementInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * Abstract base class for ramp and stair properties.
 */
@ExtensionInterface
public abstract class VerticalAccessElementProperties
    implements RampElementInfo,
        StairElementInfo
{
    // Stair elements bounding polygons.
    private final VerticalAccessElement[] elements;

    // Stair handrails.
    private final HandrailElement[] railings;

    protected VerticalAccessElementProperties(List<VerticalAccessElement> elements,
        List<HandrailElement> railings)
    {
        // The lists are copied into arrays once. The getters return these arrays themselves, so
        // all callers share them.
        this.elements = elements.toArray(new VerticalAccessElement[elements.size()]);
        this.railings = railings.toArray(new HandrailElement[railings.size()]);
    }

    public VerticalAccessElement[] getElements()
    {
        return elements;
    }

    public HandrailElement[] getRailings()
    {
        return railings;
    }

    /**
     * Returns first element whose class is exactly {@code exactType}.
     * 
     * @param exactType Element type.
     * @return First element with given type.
     */
    protected VerticalAccessElement getFirstFlight(
        Class<? extends VerticalAccessElement> exactType)
    {
        // Requires an exact class match, so subclasses of exactType are not found. Returns null
        // when no element matches.
        for (int index = 0; index < elements.length; index++)
            if (elements[index].getClass().equals(exactType)) return elements[index];
        return null;
    }

    /**
     * Returns last element whose class is exactly {@code exactType}.
     * 
     * @param exactType Element type.
     * @return Last element with given type.
     */
    protected VerticalAccessElement getLastFlight(
        Class<? extends VerticalAccessElement> exactType)
    {
        for (int index = elements.length - 1; index >= 0; index--)
            if (elements[index].getClass().equals(exactType)) return elements[index];
        return null;
    }
}
