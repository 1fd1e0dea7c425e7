package com.renlerex.saf.plugins.routeplugin.graph.routegenerators;

import com.renlerex.saf.plugins.routeplugin.MergedSpace;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Comparator;
import java.util.Map;

/**
 * A <code>RouteGenerator</code> generates <code>Route</code> instances
 */
@ExtensionInterface
public abstract class RouteGenerator implements Comparator<Route>
{
    private final String routeGeneratorName;

    /**
     * Holds the caller's map only while the public generateAllRoutes runs; while it is null,
     * addRoute drops every route.
     */
    private Map<RouteGraphEdge, Route> routesByEdge = null;

    /**
     * Constructor
     *
     * @param name the name of the route generator
     */
    protected RouteGenerator(String name)
    {
        routeGeneratorName = name;
    }

    /**
     * Get the name of the route generator
     *
     * @return the name
     */
    public final String getName()
    {
        return routeGeneratorName;
    }

    /**
     * Generates routes to all reachable end points from all end points
     *
     * @param mergedSpace the space
     * @param routesByEdge a map which allows adding generated routes to <code>RouteGraphEdge</code> instances
     */
    public final void generateAllRoutes(MergedSpace mergedSpace, Map<RouteGraphEdge, Route> routesByEdge)
    {
        RouteEndPoint[] vaes = RoutePlugin.getInstance().getEndPoints(mergedSpace);
        // The map must be in place before the subclass starts generating, because addRoute reads
        // this field.
        this.routesByEdge = routesByEdge;
        generateAllRoutes(mergedSpace, vaes);
        // Cleared so that addRoute calls made after generation no longer write into the caller's
        // map.
        this.routesByEdge = null;
    }

    /**
     * Generates routes to all reachable end points from all end points
     *
     * @param mergedSpace the space
     * @param endPoints the end points
     */
    protected abstract void generateAllRoutes(MergedSpace mergedSpace, RouteEndPoint[] endPoints);

    /**
     * To be called by subclasses for each generated <code>Route</code>
     *
     * @param route the route
     * @param target1 the start point
     * @param target2 the end point
     */
    protected final void addRoute(Route route, RouteEndPoint target1, RouteEndPoint target2) {
        // If the graph has no edge between the two end points, the route is not recorded.
        RouteGraphEdge routeGraphEdge = RoutePlugin.getInstance().getGraph().getRouteGraphEdge(target1, target2);
        if (routeGraphEdge != null && routesByEdge != null) {
            // Puts are serialized on the caller's map, so subclasses may call addRoute from
            // several threads at once.
            synchronized (routesByEdge) {
                // A null route is stored as an empty route, so the edge still gets an entry.
                routesByEdge.put(routeGraphEdge, route != null ? route : new Route(new RouteEdge[0]));
            }
        }
    }

    /**
     * Compares the distances of two distinct routes
     *
     * @param route1 the first route to be compared.
     * @param route2 the second route to be compared.
     * @return a negative integer, zero, or a positive integer as the first
     *         route is shorter than, equal to, or greater than the second.
     */
    @Override
    public int compare(Route route1, Route route2) {
        double distance1 = route1.getLength(this);
        double distance2 = route2.getLength(this);
        // Returns exactly -1, 0 or 1, because a subtraction would give a double rather than an
        // int.
        return distance1 == distance2 ? 0 : (distance1 < distance2 ? -1 : 1);
    }

}
