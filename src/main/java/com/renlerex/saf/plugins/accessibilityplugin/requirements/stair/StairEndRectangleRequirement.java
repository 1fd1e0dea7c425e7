/*
 * Checks the free space at the top of a staircase, mirroring the beginning requirement but using
 * the upper flight from getStairFlight(component, false). Its top segment points, direction,
 * width, elevation and slabs feed the footprint, baseline, elevation and info components. Without
 * stair properties there is no flight, so the methods return an empty area, no baselines, the
 * inherited elevation or an empty slab list instead of null.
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
 * Requirement for free space in the end of a staircase.
 */
@ExtensionInterface
public class StairEndRectangleRequirement extends StairRectangleRequirement
{
    private static final long serialVersionUID = -4740207893475565181L;

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component)
    {
        ImmutableArea fpArea = ImmutableArea.EMPTY_AREA;
        StairFlight topFlight = getStairFlight(component, false);
        if (topFlight != null)
        {
            Point[] segmentPoints = topFlight.getTopSegmentPoints();
            double depth = getDepth();
            // The configured width is a lower bound, and wide flights enlarge it. For example, a
            // top width of 1800 gives 1400, which beats a configured width of 1200, while a top
            // width of 1400 gives 1000, so 1200 is kept.
            double width = Math.max(getWidth(), topFlight.getTopWidth() - 400.0);
            Vector3d direction = topFlight.getTopDir();

            // Only the first two top segment points are used as the rectangle's base edge, so
            // fewer than two points would make indexing throw.
            Point[] footprintPolygon = getRectangleFootprint(segmentPoints[0], segmentPoints[1],
                width, depth, 0.0, direction);
            fpArea = new ImmutableArea(LayoutPlugin.polygonToArea(footprintPolygon));
        }
        return fpArea;
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        StairFlight topFlight = getStairFlight(component, false);
        if (topFlight != null)
        {
            Point[] segmentPoints = topFlight.getTopSegmentPoints();
            Vector3d direction = topFlight.getTopDir();
            Point[] baseLine = getBaselineWithDirection(segmentPoints, direction);
            // The single top-end baseline becomes the only row of the result.
            return new Point[][] { baseLine };
        }
        else
        {
            // An empty outer array, not null, signals that there is nothing to measure.
            return new Point[0][];
        }
    }

    @Override
    public double getGlobalBottomElevation(IComponent component)
    {
        StairFlight topFlight = getStairFlight(component, false);
        if (topFlight != null)
        {
            // The check sits at the flight's top elevation, the landing level, rather than at the
            // inherited bottom elevation.
            return topFlight.getTopElevation();
        }
        return super.getGlobalBottomElevation(component);
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString("StairEndRectangleRequirement.NAME");
    }

    @Override
    protected String createViolationDescription(IComponent component)
    {
        // The display name fills the first placeholder of the localized pattern.
        return MessageFormat.format(
            AccessibilityPlugin.getInstance().getResources()
                .getString("StairEndRectangleRequirement.VIOLATION_DESCRIPTION"),
            component.getDisplayName());
    }

    @Override
    protected Collection<IComponent> getInfoComponents(IComponent component)
    {
        List<IComponent> slabs = Collections.emptyList();
        StairFlight flight = getStairFlight(component, false);
        if (flight != null)
        {
            // The result is a fixed-size list view over the top slab array.
            slabs = Arrays.asList(flight.getTopSlabs());
        }
        return slabs;
    }
}
