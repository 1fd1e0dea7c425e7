/*
 * Measures the distance between two entities in one of several ways. The 3D and directional
 * methods are mapped to a ComponentDistancePlugin distance type and answered by that plugin, while
 * Minimum2D is computed here from the entities' layout footprints. Either way, the raw distance
 * and its two witness points go through MM_TO_M into a Distance. When no distance can be found,
 * the result is a zero-length Distance with null points.
 */
package com.renlerex.smc.services.geometry;

import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin.DistanceType;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.smc.api.distance.Distance;
import com.renlerex.smc.api.distance.DistanceService;
import com.renlerex.smc.api.intersection.DistanceCalculationMethodType;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.services.units.Converter;

import java.awt.geom.Area;
import java.util.Optional;

public class SMCDistanceService implements DistanceService
{
    public Distance getEntityDistance(Entity entity1, Entity entity2)
    {
        // Defaults to Minimum3D, which distanceIsLessThan relies on.
        return getEntityDistance(entity1, entity2, DistanceCalculationMethodType.Minimum3D);
    }

    public Distance getEntityDistance(Entity entity1, Entity entity2,
                                      DistanceCalculationMethodType method)
    {
        // Only SEntity pairs can be measured; any other pair falls through to the zero-length
        // result.
        if ((entity1 instanceof SEntity) && (entity2 instanceof SEntity))
        {
            SEntity sEntity1 = (SEntity)entity1;
            SEntity sEntity2 = (SEntity)entity2;
            Optional<DistanceType> type = toDistanceType(method);
            // An empty type means the method has no plugin counterpart: Minimum2D takes the
            // footprint path, and any other such method is rejected.
            if (!type.isPresent())
            {
                if (method == DistanceCalculationMethodType.Minimum2D)
                {
                    return computeFootprintDistance(sEntity1, sEntity2);
                }
                throw new UnsupportedOperationException(
                    "The given DistanceCalculationMethodType: " + method +
                        " has not been implemented yet.");
            }

            ComponentDistancePlugin pluginInstance = ComponentDistancePlugin.getInstance();
            // Passes null and false for the plugin's remaining arguments and reads back only the
            // distance object of the requested type.
            ComponentDistancePlugin.Distance distanceObject =
                pluginInstance.getShortestDistance(sEntity1, sEntity2, null, type.get(), false)
                    .getDistanceObject(type.get());
            // A negative distance from the plugin is treated as no result and ends in the
            // zero-length Distance below.
            if (distanceObject.getDistance() >= 0)
            {
                Point point1 = distanceObject.getP1();
                Point point2 = distanceObject.getP2();

                return toDistance(distanceObject.getDistance(), point1, point2);
            }
        }

        // Return a zero distance instead of null when no distance could be computed.
        return new Distance(0, null, null);
    }

    private Distance toDistance(double distance, Point point1, Point point2)
    {
        // The length and all six coordinates go through the same MM_TO_M conversion, so the points
        // and the length share one unit.
        double distanceMeters = Converter.MM_TO_M.convert(distance);

        double x1Meters = Converter.MM_TO_M.convert(point1.getX());
        double y1Meters = Converter.MM_TO_M.convert(point1.getY());
        double z1Meters = Converter.MM_TO_M.convert(point1.getZ());

        double x2Meters = Converter.MM_TO_M.convert(point2.getX());
        double y2Meters = Converter.MM_TO_M.convert(point2.getY());
        double z2Meters = Converter.MM_TO_M.convert(point2.getZ());

        return new Distance(distanceMeters, Vector3d.create(x1Meters, y1Meters, z1Meters),
            Vector3d.create(x2Meters, y2Meters, z2Meters));
    }

    public boolean distanceIsLessThan(Entity entity1, Entity entity2, double maxDistance)
    {
        Distance distance = getEntityDistance(entity1, entity2);
        // The comparison is strict, so a pair exactly maxDistance apart is not less. Failed
        // measurements return length 0, so they count as less than any positive maxDistance.
        return distance.getLength() < maxDistance;
    }

    private Distance computeFootprintDistance(SEntity sEntity1, SEntity sEntity2)
    {
        Point[] footprint1 = LayoutPlugin.getFootprint(sEntity1);
        Point[] footprint2 = LayoutPlugin.getFootprint(sEntity2);

        // Empty footprints are rejected up front because the overlap test below reads each
        // footprint's first point.
        if (footprint1.length == 0)
        {
            throw new IllegalArgumentException(
                "entity1 has an invalid 2D presentation for distance calculations.");
        }

        if (footprint2.length == 0)
        {
            throw new IllegalArgumentException(
                "entity2 has an invalid 2D presentation for distance calculations.");
        }

        // If the entities are overlapping the distance is 0.
        if (GeomUtils2D.pointInPolygon(footprint1[0], footprint2) ||
            GeomUtils2D.pointInPolygon(footprint2[0], footprint1))
        {
            // A vertex of one footprint lying inside the other only suggests overlap, so the
            // intersection of the two layout areas decides. An empty intersection falls through to
            // the edge-distance computation.
            Area overlappingArea = LayoutPlugin.getAreaCopy(sEntity1);
            overlappingArea.intersect(LayoutPlugin.getArea(sEntity2));

            if (!overlappingArea.isEmpty())
            {
                return new Distance(0.0, null, null);
            }
        }

        // Compute the shortest distance between the entities footprints.
        Point p1 = new Point();
        Point p2 = new Point();
        // The call fills p1 and p2 with the closest points and returns the squared distance; for
        // example, a squared result of 250000 gives 500 before the MM_TO_M conversion.
        double distanceSquared = GeomUtils2D.polygonPolygonDistanceSqr(footprint1, footprint2,
            p1, p2);

        return toDistance(Math.sqrt(distanceSquared), p1, p2);
    }

    private static Optional<DistanceType> toDistanceType(DistanceCalculationMethodType method)
    {
        DistanceType type = null;
        // Cases not listed, including Minimum2D, leave type null and produce an empty Optional.
        switch (method)
        {
        case Above:
            type = DistanceType.Above;
            break;
        case Below:
            type = DistanceType.Below;
            break;
        case Horizontal:
            type = DistanceType.Horizontal;
            break;
        case Minimum3D:
            type = DistanceType.Minimum3D;
            break;
        }
        return Optional.ofNullable(type);
    }
}
