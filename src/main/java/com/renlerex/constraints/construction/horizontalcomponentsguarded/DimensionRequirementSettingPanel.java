package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * The edges of a horizontal component and the components around them, as
 * {@link FallingGuardFinder} works on them. The edges are the sides of the component's
 * footprint at its top. An upper (barrier) or lower (landing) candidate is a copy of an edge that
 * a component's footprint, grown by the search margin, covers; the candidate lists and the
 * uncovered lists hold the same edges in the same order until they are pruned. Lengths are in
 * millimetres.
 */
final class DimensionRequirementSettingPanel
{
    /** The edges of the horizontal component at its top. */
    final List<Point[]> segments = new ArrayList<>();
    /** The edges of the horizontal component, which landing candidates are tested against. */
    final ArrayList<Point[]> baseSegments = new ArrayList<>();
    final List<Point[]> upperCandidates = new ArrayList<>();
    final List<Point[]> lowerCandidates = new ArrayList<>();
    final List<Point[]> upperUncovered = new ArrayList<>();
    final List<Point[]> lowerUncovered = new ArrayList<>();

    /** The components marked above (barriers) and below (landings) the horizontal component. */
    final List<SEntity> upperComponents = new ArrayList<>();
    final List<SEntity> lowerComponents = new ArrayList<>();

    private final Map<Point[], SEntity> owners = new IdentityHashMap<>();
    private final Map<SEntity, double[]> heights = new HashMap<>();
    private final double top;

    DimensionRequirementSettingPanel(SEntity entity, GuardThresholds thresholds,
        Bintree<PolygonBrep.Polygon> bintree)
    {
        Point3d min = new Point3d();
        Point3d max = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(entity, min, max);
        top = max.z;
        Point[] footprint = LayoutPlugin.getFootprint(entity);
        for (int i = 0; i < footprint.length; i++)
        {
            Point a = new Point(footprint[i].x, footprint[i].y, top);
            Point b = new Point(footprint[(i + 1) % footprint.length].x,
                footprint[(i + 1) % footprint.length].y, top);
            if (a.distance(b) > 0)
            {
                segments.add(new Point[] { a, b });
                baseSegments.add(new Point[] { new Point(a), new Point(b) });
            }
        }
    }

    /**
     * Adds as candidates the edges that the footprints of the components above and below cover,
     * with the footprints grown by the margin.
     *
     * @param bottom the bottom of the horizontal component
     * @param topLevel the top of the horizontal component
     */
    void gather(List<SEntity> above, List<SEntity> below, double margin, double bottom, double topLevel)
    {
        addCovered(above, margin, upperCandidates, upperUncovered);
        addCovered(below, margin, lowerCandidates, lowerUncovered);
    }

    private void addCovered(List<SEntity> components, double margin, List<Point[]> candidates,
        List<Point[]> uncovered)
    {
        for (SEntity component : components)
        {
            Area area = LayoutPlugin.getAreaCopy(component);
            if (margin > 0)
            {
                LayoutPlugin.resizeArea(area, margin);
            }
            for (Point[] edge : segments)
            {
                if (GeomUtils2D.segmentCoveredByArea(edge[0], edge[1], area, 1.0))
                {
                    Point[] copy = { new Point(edge[0]), new Point(edge[1]) };
                    candidates.add(copy);
                    uncovered.add(copy);
                    owners.put(copy, component);
                }
            }
        }
    }

    /**
     * Records the heights of a component found above (a barrier) or below (a landing).
     */
    void markComponent(boolean upper, SEntity component)
    {
        Point3d min = new Point3d();
        Point3d max = new Point3d();
        if (ModelSearchTreePlugin.getInstance().getBounds(component, min, max))
        {
            heights.put(component, new double[] { min.z, max.z });
        }
        (upper ? upperComponents : lowerComponents).add(component);
    }

    /**
     * @return true when the component of the candidate edge has no top at least the offset
     *         above the horizontal component's top, so the edge is dropped
     */
    boolean coversAbove(double offset, Point[] candidate)
    {
        double[] range = heightsOf(candidate);
        return range == null || range[1] < top + offset;
    }

    /**
     * @return true when the component of the candidate edge starts higher than the offset above
     *         the horizontal component's top, so the edge is dropped
     */
    boolean coversBelow(double offset, Point[] candidate)
    {
        double[] range = heightsOf(candidate);
        return range == null || range[0] > top + offset;
    }

    /**
     * @return the bottom and top of a marked component, or null
     */
    double[] heightsOf(SEntity component)
    {
        return heights.get(component);
    }

    private double[] heightsOf(Point[] candidate)
    {
        SEntity owner = owners.get(candidate);
        return owner == null ? null : heights.get(owner);
    }

    double getTop()
    {
        return top;
    }
}
