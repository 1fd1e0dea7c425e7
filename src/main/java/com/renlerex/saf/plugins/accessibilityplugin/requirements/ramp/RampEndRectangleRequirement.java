/*
 * Defines the free rectangle required at the end of a ramp, based on its top flight. Each method
 * looks up that flight with getRampFlight(ramp, false) and builds its result from the flight's top
 * segment, width, direction, elevation or slabs. If no flight is found, each method returns an
 * empty value or the superclass result.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.ramp;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.ramp.RampFlight;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Requirement of free rectangular area at the end of a ramp flight.
 */
@ExtensionInterface
public class RampEndRectangleRequirement extends RampRectangleRequirement {

    private static final long serialVersionUID = 6056596455261133840L;

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent ramp) {
        RampFlight rampFlight = getRampFlight(ramp, false);
        // A ramp without a top flight gives ImmutableArea.EMPTY_AREA rather than null.
        return (rampFlight != null) ? createRequirementFootPrint(rampFlight)
            : ImmutableArea.EMPTY_AREA;
    }

    /**
     * Creates the requirement footprint from the given flight end.
     * 
     * @param rampFlight flight end
     * @return single rectangular footprint
     */
    public ImmutableArea createRequirementFootPrint(RampFlight rampFlight) {
        // Needs at least two points: segment[0] and segment[1] are passed to getRectangleFootprint
        // together with the flight's top width, the requirement's depth and the top direction. The
        // resulting polygon is converted to an area and wrapped as immutable.
        Point[] segment = rampFlight.getTopSegmentPoints();
        double depth = getDepth();
        double width = rampFlight.getTopWidth();
        Point[] polygon = getRectangleFootprint(segment[0], segment[1], width, depth, 0,
            rampFlight.getTopDir());
        return new ImmutableArea(LayoutPlugin.polygonToArea(polygon));
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent ramp) {
        RampFlight rampFlight = getRampFlight(ramp, false);
        if (rampFlight != null) {
            Point[] baseline =
                getBaselineWithDirection(rampFlight.getTopSegmentPoints(), rampFlight.getTopDir());
            // Exactly one baseline: the top segment, carrying the top direction.
            return new Point[][] {baseline};
        }
        // Without a flight the result is an empty array, never null.
        return new Point[0][];
    }

    @Override
    public double getGlobalBottomElevation(IComponent ramp) {
        RampFlight rampFlight = getRampFlight(ramp, false);
        if (rampFlight != null) {
            // The clearance is measured from the elevation at the top of the flight, even though
            // the method name says bottom elevation.
            return rampFlight.getTopElevation();
        }
        return super.getGlobalBottomElevation(ramp);
    }

    /**
     * @return Name of the requirement.
     */
    @Override
    public String getName() {
        return AccessibilityPlugin.getInstance().getResources().getString(
            "RampEndRectangleRequirement.NAME");
    }

    @Override
    protected String createViolationDescription(IComponent ramp) {
        ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
        // The ramp's display name fills placeholder {0} of the localized message.
        return MessageFormat.format(resources.getString(
            "RampEndRectangleRequirement.VIOLATION_DESCRIPTION"), ramp.getDisplayName());
    }

    @Override
    protected Collection<IComponent> getInfoComponents(IComponent ramp) {
        List<IComponent> components = Collections.emptyList();
        RampFlight topFlight = getRampFlight(ramp, false);
        if (topFlight != null) {
            // Arrays.asList returns a fixed-size list backed by the slab array, and the empty
            // fallback is immutable, so neither result accepts additions.
            components = Arrays.asList(topFlight.getTopSlabs());
        }
        return components;
    }
}
