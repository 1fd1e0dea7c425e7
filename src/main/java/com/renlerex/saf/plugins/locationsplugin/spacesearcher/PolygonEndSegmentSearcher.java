/*
 * Finds, for a non-convex polygon given as ordered vertices, the two boundary sides at the ends of
 * the longest shortest path inside it. getEndSegments builds a visibility graph of the polygon
 * sides and of the diagonals that no outline blocks. It then runs Dijkstra from each vertex to
 * reach the farthest one, keeps the path with the greatest summed length, and maps each end of
 * that path to a side. The graph is held in a field that the later steps read, so it must be built
 * before any of them run. The inner types supply the edge, its factory, the graph that extracts
 * paths and a path that caches its length.
 */
package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.ui.GraphicsPanel2D;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.MetricRouteGenerator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org._3pq.jgrapht.UndirectedGraph;
import org._3pq.jgrapht.graph.AbstractBaseGraph;
import org._3pq.jgrapht.traverse.ClosestFirstIterator;

/**
 * Finds the end segments of the longest path inside a polygon.
 */

@ExtensionInterface
public class PolygonEndSegmentSearcher
{
    /**
     * Polygon corners in boundary order: consecutive entries, and the last with the first, form
     * the sides.
     */
    private Point[] vertices;
    
    /**
     * Set by buildVisibilityGraph and read by findLongestPath, findEdge and drawDebug; it stays
     * null until getEndSegments has built it.
     */
    private VisibilityGraph graph;

    /**
     * When true, getEndSegments opens a debug panel showing the graph, the path and the end
     * segments.
     */
    private boolean visualize = false;

    public PolygonEndSegmentSearcher(Point[] vertices)
    {
        this.vertices = vertices;
    }

    public void setVisualize(boolean visualize)
    {
        this.visualize = visualize;
    }

    /**
     * Find segments at the end of the longest path in a polygon.
     * 
     * @return null if the polygon is convex or no path is found
     */
    public Point[][] getEndSegments()
    {
        // Convex polygons return null before any graph is built.
        if (GeomUtils.isConvex(vertices))
        { return null; }
        
        buildVisibilityGraph();
        
        WeightedPath longest = findLongestPath();
        
        if (longest == null)
        { return null; }
        
        Point[][] edges = findEndSegments(longest.points);

        if (visualize)
        { drawDebug(longest, edges); }
        return edges;
    }
    
    private Point[][] findEndSegments(Point[] longestPath)
    {
        // The first pair begins at the path's start and the second at its end, so each segment
        // touches one end vertex of the path; this needs a path of at least two points.
        SegmentEdge end1 = findEdge(longestPath[0], longestPath[1]);
        SegmentEdge end2 = findEdge(longestPath[longestPath.length - 1],
                longestPath[longestPath.length - 2]);

        return new Point[][] { { end1.start, end1.end }, { end2.start, end2.end } };
    }
    
    /**
     * Builds a separate graph holding only the polygon sides, so Dijkstra follows a shortest way
     * around the boundary; points[0] is first. Example: on a square A,B,C,D the path from A to C
     * is A,B,C or A,D,C.
     */
    Point[] shortestPath(Point first, Point last)
    {
        VisibilityGraph shortestPathGraph = new VisibilityGraph();
        
        for (Point vertex : vertices)
        { shortestPathGraph.addVertex(vertex); }
        
        for (int i = 0; i < vertices.length; i++)
        {
            Point start = vertices[i];
            Point end = vertices[(i + 1) % vertices.length];
            shortestPathGraph.addEdge(new SegmentEdge(start, end, true));
        }
        WeightedPath shortestPath = shortestPathGraph.findPathTo(first, last);
        return shortestPath.points;
    }

    /**
     * Only edges touching start are candidates, and equality needs both endpoints, so only the
     * first boundary step, from start to its neighbour, can match. The result is that side's
     * visibility-graph edge with its endpoints in stored order, or null when nothing matches.
     */
    private SegmentEdge findEdge(Point start, Point end)
    {
        final Point[] path = shortestPath(start, end);

        List edges = graph.edgesOf(start);

        for (int i = 0; i < path.length - 1; i++)
        {
            final Point curStart = path[i];
            final Point curEnd = path[i + 1];

            SegmentEdge curEdge = new SegmentEdge(curStart, curEnd);
            for (SegmentEdge segmentEdge : (List<SegmentEdge>)edges)
            {
                if (segmentEdge.equals(curEdge))
                { return segmentEdge; }
            }
        }
        return null;
    }

    private void drawDebug(WeightedPath longest, Point[][] ends)
    {
        GraphicsPanel2D panel = new GraphicsPanel2D("test");
        // Sides are drawn black and diagonals green; the path is red and the end segments blue and
        // thicker.
        for(SegmentEdge edge: (Set<SegmentEdge>)graph.edgeSet()) {
            panel.addLine(edge.start, edge.end, edge.boundary ? Color.BLACK : Color.GREEN, 1.0);
        }
        Point[] longestPoints = longest.points;
        for (int i = 0; i < longestPoints.length - 1; i++)
        { panel.addLine(longestPoints[i], longestPoints[(i + 1) % longestPoints.length], Color.RED, 2.0); }
        
        for (Point[] end : ends)
        { panel.addLine(end[0], end[1], Color.BLUE, 2.0); }
    }

    private WeightedPath findLongestPath()
    {
        WeightedPath longest = null;
        // Holds the start vertices already searched. A later search whose farthest vertex is among
        // them yields null, so a pair is not measured again from its other end. Example: if A
        // reaches C and B's farthest vertex is A, the search from B returns null.
        Collection<Point> usedStartPoints = new HashSet<Point>(vertices.length);
        for (Point start : vertices)
        {
            // Edge weights are plain lengths, so the farthest vertex is chosen by the summed
            // segment lengths. WeightedPath.length, used to compare paths, sums plain
            // lengths.
            WeightedPath current = graph.findPathAvoiding(start, usedStartPoints);
            usedStartPoints.add(start);
            if (current != null)
            {
                // The strict comparison keeps the earlier path when lengths tie.
                if (longest == null || longest.length < current.length)
                {
                    longest = current;
                }
            }
        }
        return longest;
    }

    @SuppressWarnings("unchecked")
    private void buildVisibilityGraph()
    {
        graph = new VisibilityGraph();
        // The blocking outlines come from the polygon turned into an area and resized, not from
        // the vertex list itself.
        Area area = LayoutPlugin.polygonToArea(vertices);
        LayoutPlugin.resizeArea(area, 1.0);
        Collection<Point[]> edges = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(area, edges, null);
        // Connect each vertex with the earlier vertices it can see, so every edge is added only once
        for (Point vertex : vertices)
        { graph.addVertex(vertex); }
        for (int i = 0; i < vertices.length; i++)
        {
            Point current = vertices[i];
            Point next = vertices[(i + 1) % vertices.length];
            // Each side, including the closing one from the last vertex to the first, is marked as
            // boundary.
            graph.addEdge(new SegmentEdge(current, next, true));
            for (int j = 0; j < i; j++)
            {
                Point previous = vertices[j];
                boolean addEdge = true;

                for (Point[] edge : edges)
                {
                    // A diagonal is kept only if it meets none of the outline polygons; the first
                    // hit drops it.
                    if (MetricRouteGenerator.intersects(current, previous, edge, null))
                    {
                        addEdge = false;
                        break;
                    }
                }

                if (addEdge)
                { graph.addEdge(new SegmentEdge(current, previous)); }
            }
        }
    }

    /**
     * An undirected segment whose weight is its length; boundary marks polygon sides as opposed to
     * diagonals.
     */
    private class SegmentEdge implements Cloneable, org._3pq.jgrapht.Edge
    {
        private Point start;

        private Point end;

        private boolean boundary = false;
        
        private SegmentEdge(Point start, Point end)
        {
            this.start = start;
            this.end = end;
        }
        
        private SegmentEdge(Point start, Point end, boolean boundary)
        {
            this.start = start;
            this.end = end;
            this.boundary = boundary;
        }

        /**
         * {@inheritDoc}
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof SegmentEdge)
            {
                SegmentEdge edge = (SegmentEdge)obj;
                // Endpoints match in either order, so A->B equals B->A.
                return edge.containsVertex(start) && edge.containsVertex(end);
            }
            else
            { return false; }
        }
        
        /**
         * {@inheritDoc}
         */
        public boolean containsVertex(Object v)
        {
            return start.equals(v) || end.equals(v);
        }
        
        /**
         * {@inheritDoc}
         */
        public Object getSource()
        {
            return start;
        }

        /**
         * {@inheritDoc}
         */
        public Object getTarget()
        {
            return end;
        }
        
        /**
         * {@inheritDoc}
         */
        public double getWeight()
        {
            // The length is used as the Dijkstra weight.
            return start.distance(end);
        }
        
        /**
         * {@inheritDoc}
         */
        public void setWeight(double arg0)
        {
        }

        /**
         * {@inheritDoc}
         */
        public Object oppositeVertex(Object v)
        {
            // buildPath uses this to step from a reached vertex to its predecessor; a vertex that
            // is not on the edge throws.
            if (v.equals(start))
            { return end; }
            else if (v.equals(end))
            { return start; }
            
            throw new IllegalArgumentException("no such vertex: " + v.getClass().getSimpleName() + " " + v);
        }
        
        /**
         * {@inheritDoc}
         */
        public Object clone()
        {
            try
            { return super.clone(); }
            catch (CloneNotSupportedException e)
            { throw new InternalError();  }
        }

        /**
         * {@inheritDoc}
         */
        public String toString()
        {
            return start.toString() + " -> " + end.toString() + " " + (boundary ? 'b' : 'i');
        }
    }
    
    private class SegmentEdgeFactory implements EdgeFactory
    {       
        /**
         * {@inheritDoc}
         */
        @Override
        public Edge createEdge(Object sourceVertex, Object targetVertex)
        {
            // Arguments that are not both points give an edge with null endpoints.
            if (!(sourceVertex instanceof Point)
                    || !(targetVertex instanceof Point))
            {
                sourceVertex = null;
                targetVertex = null;
            }
            return new SegmentEdge((Point)sourceVertex, (Point)targetVertex);
        }
    }
    
    private class VisibilityGraph extends AbstractBaseGraph implements UndirectedGraph
    {
        private static final long serialVersionUID = 1L;

        public VisibilityGraph()
        {
            super(new SegmentEdgeFactory(), false, true);
        }

        /**
         * Find the path from <code>start</code> to the farthest vertex, unless that vertex
         * is one of <code>avoidedFirstVertices</code>.
         * @return the path, or null if none is found
         */
        @SuppressWarnings("unchecked")
        private final WeightedPath findPathAvoiding(
                final Object start,
                Collection<Point> avoidedFirstVertices)
        {
            // Dijkstra visits vertices by increasing distance, so the last one visited is the
            // farthest reachable from start. Only that vertex is checked; if it is avoided, the
            // loop ends and null is returned.
            if (containsVertex(start))
            {
                final ClosestFirstIterator it =
                    new ClosestFirstIterator(this, start, Double.MAX_VALUE);
                while (it.hasNext())
                {
                    final Object nextVertex = it.next();
                    
                    if (!avoidedFirstVertices.contains(nextVertex) && !it.hasNext())
                    { return buildPath(it, nextVertex); }
                }
            }
            return null;
        }
                
        @SuppressWarnings("unchecked")
        private final WeightedPath findPathTo(Object from, Object to)
        {
            // The search stops at the first visit of to, when its shortest distance is final; an
            // absent or unreachable vertex gives null.
            if (containsVertex(from) && containsVertex(to))
            {
                ClosestFirstIterator it = new ClosestFirstIterator(this, from, Double.MAX_VALUE);
                while (it.hasNext())
                {
                    final Object nextVertex = it.next();
                    if (nextVertex.equals(to))
                    { return buildPath(it, to); }
                }
            }
            return null;
        }
        
        /**
         * Get the shortest path to given vertex, which has been reached.
         * @return The path
         */
        protected WeightedPath buildPath(ClosestFirstIterator dijkstraIterator, Object vertex)
        {
            // Follows spanning-tree edges back from the reached vertex to the search root, whose
            // tree edge is null, then reverses the list. Example: root A reaching C through B
            // collects C,B,A and returns A,B,C.
            List<Point> vertexList = new ArrayList<Point>();

            do
            {
                SegmentEdge edge = (SegmentEdge)dijkstraIterator.getSpanningTreeEdge(vertex);
                if (edge != null)
                {
                    vertexList.add((Point)vertex);
                    vertex = edge.oppositeVertex(vertex);
                }
                else
                { break; }
            }
            while (vertex != null);

            // The root is added after the loop, since the loop breaks at the root before adding
            // it.
            vertexList.add((Point)vertex);

            Point[] points = new Point[vertexList.size()];

            for (int i = 0; i < points.length; i++)
            {
                points[i] = vertexList.get(points.length - 1 - i);
            }

            return new WeightedPath(points);
        }
    }
    
    /**
     * Holds the path's points and their length, computed once; paths are ordered by that length.
     */
    private class WeightedPath implements Comparable
    {
        private final Point[] points;
        
        private final double length;
        
        private WeightedPath(Point[] points)
        {
            this.points = points;
            
            double distance = 0;

            // Only segments between consecutive points are summed. Example:
            // points at x=0, 1, 2 give 1 + 1 = 2.
            for (int i = 0; i < points.length - 1; i++)
            {
                Point point1 = points[i];
                Point point2 = points[(i + 1) % points.length];
                distance += point1.distance(point2);
            }
            this.length = distance;
        }

        public int compareLength(WeightedPath o)
        {
            // Gives -1, 0 or 1 from the sign of the difference, so small differences survive the
            // int cast. Example: 2.5 against 2.4 gives 1, where casting 0.1 directly would give 0.
            return (int)Math.signum(this.length - o.length);
        }
        
        /**
         * {@inheritDoc}
         */
        public int compareTo(Object o)
        {
            return compareLength((WeightedPath)o);
        }
    }
}
