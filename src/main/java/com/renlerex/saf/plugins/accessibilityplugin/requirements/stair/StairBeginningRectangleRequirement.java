/*
 * Checks the free space at the foot of a staircase. Each method looks up the lower flight with
 * getStairFlight(component, true), then builds the footprint, baseline, elevation or related slabs
 * from that flight's bottom segment, direction, width, elevation and slabs. If the stair has no
 * stair properties, no flight is found, and the methods fall back to an empty area, no baselines,
 * the inherited elevation or an empty slab list, so callers never receive null from these methods.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.stair;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.stair.StairFlight;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * Requirement for free space in the beginning of a staircase.
 */
@ExtensionInterface
public class StairBeginningRectangleRequirement extends StairRectangleRequirement
{
    private static final long serialVersionUID = -1794901527542626586L;

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component)
    {
        ImmutableArea fpArea = ImmutableArea.EMPTY_AREA;
        StairFlight bottomFlight = getStairFlight(component, true);
        if (bottomFlight != null)
        {
            Point[] segmentPoints = bottomFlight.getBottomSegmentPoints();
            double depth = getDepth();
            // The rectangle is never narrower than the configured width but grows with wide
            // flights. For example, a bottom width of 1500 gives a candidate of 1100, so a
            // configured width of 1200 wins, while a bottom width of 2000 gives 1600.
            double width = Math.max(getWidth(), bottomFlight.getBottomWidth() - 400.0);
            Vector3d direction = bottomFlight.getBottomDir();

            // The rectangle is anchored on the first two bottom segment points, so the flight must
            // supply at least two of them or indexing throws.
            Point[] footPrintPolygon = getRectangleFootprint(segmentPoints[0], segmentPoints[1],
                width, depth, 0.0, direction);
            fpArea = new ImmutableArea(LayoutPlugin.polygonToArea(footPrintPolygon));
        }
        return fpArea;
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        StairFlight bottomFlight = getStairFlight(component, true);
        if (bottomFlight != null)
        {
            Point[] segmentPoints = bottomFlight.getBottomSegmentPoints();
            Vector3d direction = bottomFlight.getBottomDir();
            Point[] baseline = getBaselineWithDirection(segmentPoints, direction);
            // A flight end yields exactly one baseline, wrapped as the only row.
            return new Point[][] { baseline };
        }
        else
        {
            // A missing flight is reported as an empty outer array rather than null.
            return new Point[0][];
        }
    }

    @Override
    public double getGlobalBottomElevation(IComponent component)
    {
        StairFlight bottomFlight = getStairFlight(component, true);
        if (bottomFlight != null)
        {
            // The elevation comes from the flight's bottom, so the check is placed at the foot of
            // the stairs instead of using the inherited value.
            return bottomFlight.getBottomElevation();
        }
        return super.getGlobalBottomElevation(component);
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString("StairBeginningRectangleRequirement.NAME");
    }

    @Override
    protected String createViolationDescription(IComponent component)
    {
        // The resource pattern receives the component's display name as its first argument.
        return MessageFormat.format(
            AccessibilityPlugin.getInstance().getResources()
                .getString("StairBeginningRectangleRequirement.VIOLATION_DESCRIPTION"),
            component.getDisplayName());
    }

    @Override
    protected Collection<IComponent> getInfoComponents(IComponent component)
    {
        List<IComponent> slabs = Collections.emptyList();
        StairFlight flight = getStairFlight(component, true);
        if (flight != null)
        {
            // Arrays.asList returns a fixed-size list backed by the bottom slab array.
            slabs = Arrays.asList(flight.getBottomSlabs());
        }
        return slabs;
    }
}
