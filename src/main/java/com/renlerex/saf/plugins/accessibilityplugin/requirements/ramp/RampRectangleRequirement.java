package com.renlerex.saf.plugins.accessibilityplugin.requirements.ramp;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AbstractRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.ramp.RampFlight;
import com.renlerex.saf.plugins.routeplugin.ramp.RampProperties;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Base class for rectangular-area requirements at ramps.
 */
@ExtensionInterface
abstract class RampRectangleRequirement extends AbstractRectangleRequirement {

    private static final long serialVersionUID = -8589104226171247152L;

    /**
     * @param pmi component to be checked
     * @return True if given component type can be a violating component, False otherwise.
     */
    @Override
    public boolean isViolatingComponent(IComponent component, IComponent pmi) {
        // Only building elements count as obstructions. Slabs, openings and stairs are excluded,
        // so the floor under the area and openings in it never cause a violation. The first
        // argument is not consulted.
        return pmi instanceof SElement && !(pmi instanceof SSlab) && !(pmi instanceof SOpening)
            && !(pmi instanceof SStair);
    }

    @Override
    public double getBottomTolerance() {
        // The same fixed bottom tolerance applies to both the beginning and end requirements.
        return 20.0;
    }

    /**
     * @return Always null since there is no editor panel available.
     */
    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface() {
        // Callers must handle the null, since these requirements cannot be edited.
        return null;
    }

    /**
     * @param ramp ramp
     * @return The components attached to a violation of the ramp as additional information.
     */
    protected abstract Collection<IComponent> getInfoComponents(IComponent ramp);

    @Override
    protected RequirementViolation createRequirementViolation(IComponent ramp,
                                                              Collection<ViolatingComponent> violatingComponents,
                                                              String description) {
        // Each violation names the ramp and also carries the subclass's info components, the
        // bottom or top slabs of the relevant flight.
        Collection<IComponent> infoComponents = getInfoComponents(ramp);
        return new RequirementViolation(ramp, infoComponents, violatingComponents, description);

    }

    /**
     * @param ramp ramp
     * @param bottom whether to return bottom or top flight
     * @return Bottom or top flight, or <code>null</code> if there are no ramp properties
     */
    protected static RampFlight getRampFlight(IComponent ramp, boolean bottom) {
        RampFlight rampFlight = null;
        // The result is null when the route plugin has no properties for the ramp or lacks the
        // requested flight. Subclasses then fall back to empty results or the inherited elevation.
        RampProperties properties = RoutePlugin.getInstance().getRampProperties(ramp);
        if (properties != null) {
            rampFlight = bottom ? properties.getBottomFlight() : properties.getTopFlight();
        }
        return rampFlight;
    }
}
