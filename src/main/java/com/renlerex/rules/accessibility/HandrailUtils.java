package com.renlerex.rules.accessibility;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.HandrailElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementFlight;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementProperties;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class HandrailUtils
{
    /**
     * Static helpers only. No instances are made.
     */
    private HandrailUtils()
    {
    }

    /**
     * Limits the given extension length by the handrail extension lengths measured at the beginning
     * and at the end of the flight.
     */
    static double clampHandrailExtension(
        double fullLength,
        double maxExtensionLength,
        VerticalAccessElementFlight flight,
        HandrailInfo.HandrailSide side,
        VisualizerInterface visualizer)
    {
        Area handrailArea = createHandrailArea(flight, side);
        if (!handrailArea.isEmpty()) {
            // Clamp to minimum extension length
            double beginningExtension = calculateHandrailExtensionLengthAtBeginning(flight,
                handrailArea,
                fullLength,
                visualizer);
            double endExtension = calculateHandrailExtensionLengthAtEnd(flight,
                handrailArea,
                fullLength,
                visualizer);
            // The result is never larger than maxExtensionLength, and either end can lower it.
            // When the flight has no handrail on this side, the value is returned unchanged.
            maxExtensionLength = Math.min(Math.min(maxExtensionLength, beginningExtension), endExtension);
        }
        return maxExtensionLength;
    }

    /**
     * How much would the handrail have to be extended so that its end would be completely over the
     * flight.
     */
    public static double calculateHandrailExtensionLengthAtEnd(VerticalAccessElementFlight flight,
        Area unionHandrail,
        double searchDistance,
        VisualizerInterface visualizer)
    {
        // The visualization height is 10 above the top elevation, at the top segment and in the
        // top direction.
        return measureExtensionToArea(unionHandrail,
            flight.getTopSegmentPoints(),
            flight.getTopDir(),
            searchDistance,
            flight.getTopElevation() + 10,
            visualizer);
    }

    /**
     * How much would the handrail have to be extended so that its end would be completely over the
     * flight.
     */
    public static double calculateHandrailExtensionLengthAtBeginning(
        VerticalAccessElementFlight flight,
        Area unionHandrail,
        double searchDistance,
        VisualizerInterface visualizer)
    {
        // Same as the end case, but uses the bottom segment, bottom direction and bottom
        // elevation.
        return measureExtensionToArea(unionHandrail,
            flight.getBottomSegmentPoints(),
            flight.getBottomDir(),
            searchDistance,
            flight.getBottomElevation() + 10,
            visualizer);
    }

    public static Area createHandrailArea(VerticalAccessElementFlight flight, HandrailInfo.HandrailSide side)
    {
        Area handrail = new Area();
        // The cast through a raw List turns the returned list into a List<HandrailElement> without
        // a per-element check.
        List<HandrailElement> handrailElements = (List<HandrailElement>) (List) flight.getHandrailElements();
        for (HandrailElement handrailElement : handrailElements) {

            // Only handrails on the requested side are merged. No match gives an empty Area.
            if (side == handrailElement.getHandrailSide()) {
                handrail.add(LayoutPlugin.polygonToArea(handrailElement.getFootprintPoints()));
            }
        }
        return handrail;
    }

    /**
     * Measures how far the handrail reaches from the segment in the given direction, and visualizes
     * the shortfall when a visualizer is given.
     *
     * @param segmentPoints the inner edge of the flight, this is where the handrail should be
     * @return the farthest distance of the handrail from the segment within the search area
     */
    static double measureExtensionToArea(
        Area handrailArea,
        Point[] segmentPoints,
        Vector3d segmentDirection,
        double maxSearchDistance,
        double findingHeight,
        VisualizerInterface visualizer)
    {
        double maxDistance = 0;

        // The search rectangle runs 100 past both segment ends, so handrail slightly offset along
        // the edge is still found.
        Point[] unconnectedHandrailPoints = buildExtensionRectangle(segmentPoints,
            segmentDirection,
            maxSearchDistance,
            100);

        Area extensionArea = LayoutPlugin.polygonToArea(unconnectedHandrailPoints);

        // intersect changes extensionArea only. handrailArea stays whole so the else branch can
        // still use it.
        extensionArea.intersect(handrailArea);
        if (!extensionArea.isEmpty()) {

            List<Point> handrailFootprint = new ArrayList<>();
            LayoutPlugin.areaToPoints(extensionArea, handrailFootprint);

            Point innerEdgeNotConnectedPoint = new Point();

            maxDistance = farthestPointDistance(segmentPoints,
                handrailFootprint,
                innerEdgeNotConnectedPoint);

            // The shortfall is drawn only when the handrail stops short of the full search
            // distance. A handrail that reaches it or goes beyond draws nothing.
            if (visualizer != null && maxDistance < maxSearchDistance) {
                // Above 5 the gap is shown as a dimension line. At 5 or below it is too short to
                // read, so a red circle of radius 300 marks the point instead.
                if (maxDistance > 5) {
                    Point start = new Point(innerEdgeNotConnectedPoint);
                    Point end = new Point(innerEdgeNotConnectedPoint);

                    // Steps back from the farthest point by maxDistance against segmentDirection.
                    // This lands on the segment line only when segmentDirection is perpendicular
                    // to the segment, because the distance is measured perpendicular to the line.
                    start.scaleAdd(-1 * maxDistance, segmentDirection, start);

                    end.z = findingHeight;
                    start.z = findingHeight;
                    visualizer.visualize(new DimensionVisualizationTask(start, end));
                }
                else {
                    Point circlePoint = new Point(innerEdgeNotConnectedPoint);
                    circlePoint.z = findingHeight;
                    visualizer.visualize(createCircleEntity(circlePoint, 300, Color.RED));
                }
            }
        }
        else {

            // No handrail lies in the search rectangle, so 0 is returned. The red circle goes on
            // whichever segment end is closer to the handrail footprint.
            if (visualizer != null) {
                List<Point> handrailFootprint = new ArrayList<>();
                LayoutPlugin.areaToPoints(handrailArea, handrailFootprint);

                Point[] inner = segmentPoints;

                double distanceToPoint0 = GeomUtils2D.pointToPointsDistance(inner[0],
                    handrailFootprint);

                double distanceToPoint1 = GeomUtils2D.pointToPointsDistance(inner[1],
                    handrailFootprint);

                Point circlePoint = new Point(distanceToPoint0 < distanceToPoint1 ? inner[0]
                        : inner[1]);

                circlePoint.z = findingHeight;
                visualizer.visualize(createCircleEntity(circlePoint, 300, Color.RED));
            }
        }

        return maxDistance;
    }

    /**
     * Finds the point farthest from the line through the segment, stores it into farthestPoint and
     * returns its distance.
     */
    static double farthestPointDistance(Point[] segmentPoints, List<Point> points, Point farthestPoint)
    {
        // Starting at 0 means an empty list, or points that all lie on the line, leave
        // farthestPoint untouched and return 0. Squared distances are compared so that only one
        // square root is taken.
        double maxDistanceSqr = 0;
        for (Point point : points) {
            double distanceSqr = GeomUtils2D.pointLineDistanceSqr(segmentPoints[0], segmentPoints[1], point);
            if (distanceSqr > maxDistanceSqr) {
                maxDistanceSqr = distanceSqr;
                farthestPoint.set(point);
            }
        }
        return Math.sqrt(maxDistanceSqr);
    }

    static LineArrayEntity createCircleEntity(Point circleCenter, double radius, Color color)
    {
        Point[] circlePoints = GeomUtils.getCirclePoints(circleCenter.x, circleCenter.y, radius);

        int amountForGeometryArray = circlePoints.length;
        // The line array takes vertices in pairs, one pair per line, so an odd count is padded by
        // one. With 5 circle points there are 6 slots: (p0,p1), (p2,p3), (p4,p0), where the index
        // wraps back to the start.
        if (amountForGeometryArray % 2 == 1) {

            amountForGeometryArray++;
        }

        Point[] circlePointsForGA = new Point[amountForGeometryArray];
        int index = 0;
        int second = 0;
        while (index < circlePointsForGA.length) {

            circlePointsForGA[index++] = new Point(circlePoints[second++ % circlePoints.length]);
            circlePointsForGA[index++] = new Point(circlePoints[second++ % circlePoints.length]);
        }

        for (Point point : circlePointsForGA) {
            point.z = circleCenter.z;
        }

        LineArrayEntity circle = new LineArrayEntity(circlePointsForGA,
            new Color3f(color),
            0,
            3);
        return circle;
    }

    static Area segmentRectangleArea(Point[] segment)
    {

        // getSegmentRectangle fills these four points, 100 wide around the segment.
        Point[] arr_seg = new Point[] { new Point(),
            new Point(),
            new Point(),
            new Point() };
        GeomUtils2D.getSegmentRectangle(segment[0], segment[1], 100, arr_seg);
        return LayoutPlugin.polygonToArea(arr_seg);
    }

    static boolean hasHandrailOverlap(
        VerticalAccessElementProperties vaprops,
        Area intersectionBottom,
        Area intersectionTop,
        HandrailInfo.HandrailSide handrailSide)
    {
        List<HandrailElement> handrailElements = collectHandrailElements(vaprops, handrailSide);
        Area handrail = unionHandrailArea(handrailElements);

        boolean hasSufficientHandrail;
        // A side with no handrail at all counts as sufficient. Otherwise the handrail must touch
        // both the top and the bottom intersection areas.
        if (handrail.isEmpty()) {
            hasSufficientHandrail = true;
        }
        else {
            hasSufficientHandrail = GeomUtils.areaIntersect(handrail, intersectionBottom)
                && GeomUtils.areaIntersect(handrail, intersectionTop);
        }
        return hasSufficientHandrail;
    }

    static Area unionHandrailArea(List<HandrailElement> handrailElements)
    {
        Area handrail = new Area();
        for (HandrailElement handrailElement : handrailElements) {

            // The footprint is copied before being turned into an area.
            Point[] handrailFootprint = GeomUtils.deepCopy(handrailElement.getFootprintPoints());

            handrail.add(LayoutPlugin.polygonToArea(handrailFootprint, 0.5));
        }
        if (!handrail.isEmpty()) {
            // Aim for the largest closed area, in locations where handrails overlap
            handrail = LayoutPlugin.polygonToArea(LayoutPlugin.getLargestPolygon(handrail, 0.0));
        }
        return handrail;
    }

    /**
     * Creates a rectangular area for exploring handrail that is in line with the segment.
     *
     * @param segmentPoints the inner edge of the flight, this is where the handrail should be
     * @param direction direction for sampling into the extension area
     * @param searchDistance distance to reach along the direction
     * @param extendSegment distance to extend the segment edge along the segments direction
     * @return the four corner points of the rectangle
     */
    static Point[] buildExtensionRectangle(
        Point[] segmentPoints,
        Vector3d direction,
        double searchDistance,
        double extendSegment)
    {
        // Unit vector from segmentPoints[1] toward segmentPoints[0]. A zero-length segment cannot
        // be normalized.
        Vector3d startToEnd = new Vector3d(segmentPoints[0]);
        startToEnd.sub(segmentPoints[1]);
        startToEnd.normalize();

        Point[] extendPointsA = new Point[] { new Point(),
            new Point(),
            new Point(),
            new Point() };

        // Corners 0 and 3 lie on the segment line, each pushed extendSegment past its end. Corners
        // 1 and 2 are the same points moved searchDistance along direction. Listed in this order,
        // they form a closed loop.
        extendPointsA[0].scaleAdd(-1 * extendSegment, startToEnd, segmentPoints[1]);
        extendPointsA[1].scaleAdd(-1 * extendSegment, startToEnd, segmentPoints[1]);
        extendPointsA[1].scaleAdd(searchDistance, direction, extendPointsA[1]);
        extendPointsA[2].scaleAdd(extendSegment, startToEnd, segmentPoints[0]);
        extendPointsA[2].scaleAdd(searchDistance, direction, extendPointsA[2]);
        extendPointsA[3].scaleAdd(extendSegment, startToEnd, segmentPoints[0]);
        return extendPointsA;
    }

    static List<HandrailElement> collectHandrailElements(
        VerticalAccessElementProperties vaprops,
        HandrailInfo.HandrailSide handrailSide)
    {
        List<HandrailElement> handrailElements = new ArrayList<>();
        for (VerticalAccessElement flight : vaprops.getElements()) {
            // Handrails are collected from every element in vaprops, in element order.
            List<HandrailElement> flightHandrailElements = (List<HandrailElement>) (List) flight.getHandrailElements();
            for (HandrailElement handrailElement : flightHandrailElements) {
                if (handrailElement.getHandrailSide() == handrailSide) {
                    handrailElements.add(handrailElement);
                }
            }
        }
        return handrailElements;
    }

    /**
     * Returns highest point vertically from the given point and its vertical pair.
     *
     * @param segmentPoints Polygon
     * @param intersectTarget Target solid
     * @return highest intersecting point, null in case of no intersection
     */
    public static Point getTopIntersectionPoint(Point[] segmentPoints, PolygonBrep intersectTarget)
    {
        Point lowest = new Point();
        Point highest = new Point();
        intersectTarget.getBoundingBox(lowest, highest);
        // The buffer widens both bounds, so the sweep runs from 10 below the box bottom to 10
        // above the box top.
        double buffer = 10;
        double lowest_z = lowest.z - buffer;
        double highest_z = highest.z + buffer;

        return getTopIntersectionPoint(segmentPoints, lowest_z, highest_z, intersectTarget);
    }

    /**
     * Returns highest point vertically from the given point and its vertical pair.
     *
     * @param segmentPoints Polygon
     * @param intersectTarget Target solid
     * @return highest intersecting point, null in case of no intersection
     */
    public static Point getTopIntersectionPoint(
        Point[] segmentPoints,
        double low,
        double high,
        PolygonBrep intersectTarget)
    {
        // Both path points sit at x = y = 0, so the extrusion runs straight up from low to high.
        Point3d[] pathPoints = new Point3d[] { new Point(0, 0, low), new Point(0, 0, high) };
        GeometryArray swipeArea =
            GeometryFactory.getInstance().createExtrusion(segmentPoints, null, pathPoints);
        PolygonBrep intersection = SolidOperation.intersection(new PolygonBrep(swipeArea, null),
            new PolygonBrep[] { intersectTarget });
        // Check if has proper intersections
        if (intersection.getNumberOfPoints() < 3) {
            // No geometry intersections with the solid
            return null;
        }

        // Find the max
        int i_max_point = 0;
        Point3d[] points = intersection.getPoints();
        for (int i = 1; i < points.length; i++) {

            // Strict comparison keeps the first point when several share the top z.
            if (points[i].z > points[i_max_point].z) {

                i_max_point = i;
            }
        }
        Point highestIntersectionPoint = new Point(points[i_max_point]);

        return highestIntersectionPoint;
    }

    /**
     * @param elements vertical access elements whose flights are removed from the landing
     * @param landing the landing whose footprint is adjusted
     * @return adjusted footprint points of the landing
     */
    public static Point[] getAdjustedLandingFootprint(
        VerticalAccessElement[] elements,
        VerticalAccessElementLanding landing)
    {
        Area flightsUnion = unionFlightAreas(elements);

        // Remove the flight near areas from the footprint
        Area footprint = LayoutPlugin.polygonToArea(LayoutPlugin.enlargePolygon(GeomUtils.deepCopy(landing.getFootprintPoints()),
            100));

        // The landing is enlarged by 100 first. The flight rectangles are then cut out of it.
        footprint.subtract(flightsUnion);

        // Convert the remaining area back to polygon points
        List<Point> polygonPoints = new ArrayList<>();
        LayoutPlugin.areaToPoints(footprint, polygonPoints);

        // Empty when the flight areas cover the whole enlarged landing.
        Point[] adjustedLandingFootprint = polygonPoints.toArray(new Point[polygonPoints.size()]);
        return adjustedLandingFootprint;
    }

    private static Area unionFlightAreas(VerticalAccessElement[] elements)
    {
        // Calculate an area for all flights, so the flights don't over hang to the landing
        Area flightsUnion = new Area();
        for (VerticalAccessElement va : elements) {

            // Only flights are cut out. Landings and other elements in the array are skipped.
            if (va instanceof VerticalAccessElementFlight) {
                flightsUnion.add(flightArea((VerticalAccessElementFlight) va));
            }
        }

        return flightsUnion;
    }

    /**
     * Calculates a flight area as the union of rectangles around its bottom and top segments.
     */
    private static Area flightArea(VerticalAccessElementFlight flight)
    {
        Point[] segment1 = GeomUtils.deepCopy(flight.getBottomSegmentPoints());
        Point[] segment2 = GeomUtils.deepCopy(flight.getTopSegmentPoints());
        segment1[0].setZ(flight.getBottomElevation());
        segment1[1].setZ(flight.getBottomElevation());
        segment2[0].setZ(flight.getTopElevation());
        segment2[1].setZ(flight.getTopElevation());

        // Each segment gets a rectangle 500 wide, so the flight ends clear a band around the
        // landing.
        double segmentLen = 500.0;
        Point[] seg_rect1 = new Point[] { new Point(), new Point(), new Point(), new Point() };
        GeomUtils2D.getSegmentRectangle(segment1[0], segment1[1], segmentLen, seg_rect1);
        Point[] seg_rect2 = new Point[] { new Point(), new Point(), new Point(), new Point() };
        GeomUtils2D.getSegmentRectangle(segment2[0], segment2[1], segmentLen, seg_rect2);

        Area area = LayoutPlugin.polygonToArea(seg_rect1);
        area.add(LayoutPlugin.polygonToArea(seg_rect2));
        return area;
    }
}
