package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether a component lies under a horizontal component: whether the part of its footprint
 * outside the horizontal component's footprint stays farther than the margin from the given
 * edges. Such a component cannot be landed on from those edges. Lengths are in millimetres.
 */
final class CoverageChecker
{
    private final Area horizontalArea;

    CoverageChecker(SEntity horizontal)
    {
        horizontalArea = LayoutPlugin.getAreaCopy(horizontal);
    }

    /**
     * @param upper true to use the barrier clearance as the margin, false for the landing margin
     */
    boolean isCovered(SEntity candidate, List<Point[]> edges, GuardThresholds thresholds, boolean upper)
    {
        double margin = upper ? thresholds.clearance : thresholds.sideMargin;
        Area outside = LayoutPlugin.getAreaCopy(candidate);
        outside.subtract(horizontalArea);
        if (outside.isEmpty())
        {
            return true;
        }
        List<Point[]> polygons = new ArrayList<>();
        LayoutPlugin.areaToPolygons(outside, polygons, null);
        double marginSqr = Math.max(margin, 1.0) * Math.max(margin, 1.0);
        for (Point[] polygon : polygons)
        {
            for (Point[] edge : edges)
            {
                if (GeomUtils2D.pointPolygonDistanceSqr(flat(edge[0]), polygon) <= marginSqr
                    || GeomUtils2D.pointPolygonDistanceSqr(flat(edge[1]), polygon) <= marginSqr
                    || GeomUtils2D.pointPolygonDistanceSqr(midpoint(edge), polygon) <= marginSqr)
                {
                    return false;
                }
            }
        }
        return true;
    }

    private static Point midpoint(Point[] edge)
    {
        return new Point(0.5 * (edge[0].x + edge[1].x), 0.5 * (edge[0].y + edge[1].y), 0.0);
    }

    private static Point flat(Point p)
    {
        return new Point(p.x, p.y, 0.0);
    }
}
