package com.renlerex.saf.plugins.routeplugin.graph.routegenerators;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.MergedSpace;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RoutePoint;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Generates the walking routes inside a space: the shortest paths between its end points through
 * a visibility graph of the end points and the corners of the space outline, the corners kept at
 * the given clearance from the walls. An end point outside the space (in a wall) is joined to the
 * nearest point of the outline.
 */
@ExtensionInterface
public class MetricRouteGenerator
    extends RouteGenerator
{
    /** Distance kept from the walls at the corners of the space, in mm. */
    private static final double DEFAULT_WALL_CLEARANCE = 300.0;

    /** Distance within which a crossing at a segment's own end point is not counted. */
    private static final double END_TOLERANCE = 0.5;

    private final double wallClearance;

    public MetricRouteGenerator()
    {
        this(DEFAULT_WALL_CLEARANCE);
    }

    /**
     * @param wallClearance distance kept from the walls at the corners of the space
     */
    public MetricRouteGenerator(double wallClearance)
    {
        super("Metric");
        this.wallClearance = wallClearance;
    }

    @Override
    protected void generateAllRoutes(MergedSpace mergedSpace, RouteEndPoint[] endPoints)
    {
        RouteGraph graph = createGraph(mergedSpace, endPoints);
        for (int i = 0; i < endPoints.length; i++) {
            HashSet<RouteEndPoint> targets = new HashSet<RouteEndPoint>(
                Arrays.asList(endPoints).subList(i + 1, endPoints.length));
            targets.remove(endPoints[i]);
            HashMap<Object, RouteEdge[]> paths = graph.findShortestPathsBetween(endPoints[i], targets);
            for (int j = i + 1; j < endPoints.length; j++) {
                RouteEdge[] path = paths != null ? paths.get(endPoints[j]) : null;
                addRoute(path != null ? new Route(path) : null, endPoints[i], endPoints[j]);
            }
        }
    }

    /**
     * Creates the visibility graph of the space: the end points and the corners are the vertices,
     * and every two of them that see each other inside the space are joined by an edge.
     *
     * @param mergedSpace the space
     * @param endPoints the end points of the space
     * @return the graph
     */
    public RouteGraph createGraph(MergedSpace mergedSpace, RouteEndPoint[] endPoints)
    {
        Area area = new Area(mergedSpace.getArea());
        List<Point[]> outlines = new ArrayList<Point[]>();
        Area grown = new Area(area);
        LayoutPlugin.resizeArea(grown, 1.0);
        LayoutPlugin.areaToPolygons(grown, outlines, outlines);

        RouteGraph graph = new RouteGraph();
        List<RoutePoint> vertices = new ArrayList<RoutePoint>();
        for (RouteEndPoint endPoint : endPoints) {
            if (grown.contains(endPoint.x, endPoint.y)) {
                vertices.add(endPoint);
            }
            else {
                // An end point in the wall, as a door's is, enters the space at the nearest point
                // of its outline, and the routes are searched from there.
                RoutePoint entry = getEntryPoint(endPoint, area, mergedSpace.getFloorLevel());
                graph.addEdge(new RouteEdge(endPoint, entry, 1));
                vertices.add(entry);
            }
        }
        Area inner = new Area(area);
        if (wallClearance > 0.0) {
            LayoutPlugin.resizeArea(inner, -wallClearance);
        }
        List<Point[]> corners = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(inner, corners, corners);
        for (Point[] polygon : corners) {
            for (Point corner : polygon) {
                vertices.add(new RoutePoint(corner.x, corner.y, mergedSpace.getFloorLevel()));
            }
        }

        for (RoutePoint vertex : vertices) {
            graph.addVertex(vertex);
        }
        for (int i = 0; i < vertices.size(); i++) {
            for (int j = 0; j < i; j++) {
                RoutePoint a = vertices.get(i);
                RoutePoint b = vertices.get(j);
                if (!a.equals(b) && isVisible(a, b, outlines)) {
                    graph.addEdge(new RouteEdge(a, b, 1));
                }
            }
        }
        return graph;
    }

    /** @return the point of the outline of the area nearest to the given point */
    private static RoutePoint getEntryPoint(Point point, Area area, double elevation)
    {
        List<Point[]> outlines = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(area, outlines, outlines);
        RoutePoint entry = new RoutePoint(point.x, point.y, elevation);
        Point nearest = new Point();
        double minDistance = Double.MAX_VALUE;
        for (Point[] outline : outlines) {
            for (int i = 0; i < outline.length; i++) {
                double distance = GeomUtils2D.pointSegmentDistanceSqr(outline[i],
                    outline[(i + 1) % outline.length], point, nearest);
                if (distance < minDistance) {
                    minDistance = distance;
                    entry.x = nearest.x;
                    entry.y = nearest.y;
                }
            }
        }
        return entry;
    }

    private static boolean isVisible(Point a, Point b, List<Point[]> outlines)
    {
        for (Point[] outline : outlines) {
            if (intersects(a, b, outline, null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests whether the segment from start to end crosses the closed polygon. A crossing within
     * 0.5 of the segment's own end points is not counted.
     *
     * @param start start of the segment
     * @param end end of the segment
     * @param polygon the closed polygon
     * @param result receives the first crossing found; may be null
     * @return true if the segment crosses an edge of the polygon
     */
    public static boolean intersects(Point start, Point end, Point[] polygon, Point result)
    {
        Point crossing = new Point();
        for (int i = 0; i < polygon.length; i++) {
            Point p0 = polygon[i];
            Point p1 = polygon[(i + 1) % polygon.length];
            if (GeomUtils2D.segmentSegmentIntersection(start, end, p0, p1, crossing)
                && GeomUtils2D.lengthSquared(crossing, start) > END_TOLERANCE * END_TOLERANCE
                && GeomUtils2D.lengthSquared(crossing, end) > END_TOLERANCE * END_TOLERANCE) {
                if (result != null) {
                    result.set(crossing.x, crossing.y, start.z);
                }
                return true;
            }
        }
        return false;
    }
}
