package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

/**
 * Measures values of lacking guards for the results. Lengths are in millimetres.
 */
final class ModelValueCalculator
{
    private ModelValueCalculator()
    {
    }

    /**
     * @return the horizontal distance from the guard's edge to the nearest component found
     *         there, or 0 when there is none
     */
    static double calculateDistanceBetweenRelatedComponents(LackingGuard guard)
    {
        double nearest = Double.POSITIVE_INFINITY;
        for (SEntity component : guard.getRelated())
        {
            Point[] footprint = LayoutPlugin.getFootprint(component);
            for (Point point : guard.getVisualizationPoints())
            {
                nearest = Math.min(nearest,
                    GeomUtils2D.pointPolygonDistanceSqr(new Point(point.x, point.y, 0.0), footprint));
            }
        }
        return nearest == Double.POSITIVE_INFINITY ? 0.0 : Math.sqrt(nearest);
    }
}
