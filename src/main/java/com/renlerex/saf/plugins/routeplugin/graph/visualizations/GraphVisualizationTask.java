/*
 * Sorts the end points of every edge into one of four point lists by the edge's runtime type. It
 * then hands each non-empty list to the visualization interface as one line entity with a fixed
 * colour, the current transparency and a line width of 2. Points come in consecutive pairs:
 * entries 2k and 2k+1 are the two ends of one edge. The edge collection is held by reference, so
 * edges added to it before visualize is called are drawn too.
 */
package com.renlerex.saf.plugins.routeplugin.graph.visualizations;

import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.SpaceEdge;
import com.renlerex.saf.plugins.routeplugin.graph.VerticalEdge;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Draws the edges of the route graph themselves, each kind in its own colour: route graph edges
 * as straight lines between their end points, space edges and vertical edges.
 */
@ExtensionInterface
public class GraphVisualizationTask
    extends VisualizationTask
{
    private static final Color3f ROUTE_GRAPH_EDGE_COLOR = new Color3f(0.0f, 0.6f, 0.0f);
    private static final Color3f SPACE_EDGE_COLOR = new Color3f(0.0f, 0.0f, 1.0f);
    private static final Color3f VERTICAL_EDGE_COLOR = new Color3f(1.0f, 0.5f, 0.0f);
    /**
     * Used for any edge that is none of the three kinds tested in visualize.
     */
    private static final Color3f OTHER_EDGE_COLOR = new Color3f(0.5f, 0.5f, 0.5f);

    private final Collection<? extends RouteEdge> edges;
    /**
     * Read each time visualize runs, so a new value only affects later draws.
     */
    private float transparency = 0.0f;

    public GraphVisualizationTask(Collection<? extends RouteEdge> edges)
    {
        this.edges = edges;
    }

    public void setTransparency(float transparency)
    {
        this.transparency = transparency;
    }

    @Override
    public void visualize(VisualizationInterface vi)
    {
        List<Point3d> graphEdges = new ArrayList<Point3d>();
        List<Point3d> spaceEdges = new ArrayList<Point3d>();
        List<Point3d> verticalEdges = new ArrayList<Point3d>();
        List<Point3d> otherEdges = new ArrayList<Point3d>();
        for (RouteEdge edge : edges) {
            // The first test that matches wins, and an edge matching none of them goes into the
            // grey list.
            List<Point3d> target = edge instanceof RouteGraphEdge ? graphEdges
                : edge instanceof SpaceEdge ? spaceEdges
                : edge instanceof VerticalEdge ? verticalEdges : otherEdges;
            // Each end is copied into a new Point3d, so the line entity does not share point
            // objects with the edge.
            target.add(new Point3d(edge.getSourcePoint()));
            target.add(new Point3d(edge.getTargetPoint()));
        }
        draw(vi, graphEdges, ROUTE_GRAPH_EDGE_COLOR);
        draw(vi, spaceEdges, SPACE_EDGE_COLOR);
        draw(vi, verticalEdges, VERTICAL_EDGE_COLOR);
        draw(vi, otherEdges, OTHER_EDGE_COLOR);
    }

    private void draw(VisualizationInterface vi, List<Point3d> points, Color3f color)
    {
        // Empty lists are skipped, so a kind with no edges adds no entity.
        if (!points.isEmpty()) {
            vi.visualize(new LineArrayEntity(points.toArray(new Point3d[points.size()]), color,
                transparency, 2.0f));
        }
    }
}
