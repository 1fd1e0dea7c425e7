package com.renlerex.saf.plugins.accessibilityplugin.requirements.stair;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AbstractRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.stair.StairFlight;
import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Abstract base class for all rectangle requirements that can be created around a staircase.
 */
@ExtensionInterface
abstract class StairRectangleRequirement extends AbstractRectangleRequirement
{
    private static final long serialVersionUID = 7577242171892021338L;

    @Override
    public boolean isViolatingComponent(IComponent component, IComponent inComponent)
    {
        // Only SElement instances count as obstructions; slabs, openings and stairs never do, and
        // the slabs at the checked end are reported as info components instead.
        return inComponent instanceof SElement
            && !(inComponent instanceof SSlab || inComponent instanceof SOpening
                || inComponent instanceof SStair);
    }

    @Override
    public double getBottomTolerance()
    {
        // One fixed value for both stair ends; neither subclass overrides it.
        return 20.0;
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        // Stair rectangles offer no editor panel, so callers must accept null here.
        return null;
    }

    /**
     * Get the slabs at the checked end of the stair flight, reported as info components of a violation.
     *
     * @param stair Stair instance that is used to generate the components.
     * @return Components related to the checked end of the stair flight.
     */
    protected abstract Collection<IComponent> getInfoComponents(IComponent stair);

    @Override
    protected RequirementViolation createRequirementViolation(IComponent component,
        Collection<ViolatingComponent> vioComponents, String vioDescription)
    {
        // The subclass supplies these as the slabs at the checked end, or an empty list when no
        // flight is found.
        Collection<IComponent> infoComponents = getInfoComponents(component);
        return new RequirementViolation(component, infoComponents, vioComponents, vioDescription);
    }

    /**
     * Get stair flight from a stair component.
     *
     * @param stair Stair component where the flight is collected.
     * @param lowerFlight true, if the lower flight is requested and false, if the upper flight is requested.
     * @return Stair flight or null, if the stair properties are not found.
     */
    protected static StairFlight getStairFlight(IComponent stair, boolean lowerFlight)
    {
        StairFlight flight = null;
        // A null result must be handled; every caller falls back to an empty or default result.
        StairProperties properties = RoutePlugin.getInstance().getStairProperties(stair);
        if (properties != null)
        {
            flight = lowerFlight ? properties.getBottomFlight() : properties.getTopFlight();
        }
        return flight;
    }
}
