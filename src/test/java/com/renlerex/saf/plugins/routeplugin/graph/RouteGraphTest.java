package com.renlerex.saf.plugins.routeplugin.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The shortest-path search the route generators rest on (a generated route is the lightest path
 * of its graph): an edge weighs its length times its priority, and a vertex that no edge reaches
 * gets no route.
 */
public class RouteGraphTest
{
    @Test
    public void lightestPathWinsAndUnreachablePointsGetNoRoute()
    {
        RoutePoint a = new RoutePoint(0, 0, 0);
        RoutePoint b = new RoutePoint(4000, 0, 0);
        RoutePoint c = new RoutePoint(2000, 1000, 0);
        RoutePoint alone = new RoutePoint(9000, 9000, 0);
        RouteGraph graph = new RouteGraph();
        // the direct way is shorter but three times as heavy (as stairs would be)
        graph.addEdge(new RouteEdge(a, b, 3));
        graph.addEdge(new RouteEdge(a, c, 1));
        graph.addEdge(new RouteEdge(c, b, 1));
        graph.addVertex(alone);

        RouteEdge[] path = graph.findShortestPathBetween(a, b);

        assertEquals(2, path.length);
        assertEquals(2 * Math.hypot(2000, 1000), new Route(path).getLength(null), 1e-6);
        assertNull(graph.findShortestPathBetween(a, alone));

        Set<RoutePoint> targets = new HashSet<>();
        targets.add(c);
        targets.add(alone);
        HashMap<Object, RouteEdge[]> paths = graph.findShortestPathsBetween(a, targets);
        assertEquals(1, paths.get(c).length);
        assertNull(paths.get(alone));
    }
}
