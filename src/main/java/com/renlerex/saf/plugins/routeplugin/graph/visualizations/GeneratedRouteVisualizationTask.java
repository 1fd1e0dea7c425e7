package com.renlerex.saf.plugins.routeplugin.graph.visualizations;

import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Task for visualizing <code>Route</code> instances, graph edges or route edges.
 */
@ExtensionInterface
public class GeneratedRouteVisualizationTask extends VisualizationTask
{
    /**
     * A raw collection; items that are not a Route, RouteGraphEdge or RouteEdge are skipped
     * without notice.
     */
    private final Collection sourceItems;

    /**
     * Setters copy values into these final instances, so the Color3f a caller passes in is not
     * kept.
     */
    private final Color3f edgeColor = new Color3f(Color.BLUE);
    private final Color3f failureEdgeColor = new Color3f(Color.RED);
    private float transparency = 0;
    private float lineThickness = 2;
    /**
     * Default lift of 10 units so that lines sit above the floor instead of inside it.
     */
    private double extraElevation = 10;

    private final RouteGenerator routeGenerator;

    /**
     * Constructor
     *
     * @param sourceItems the objects to be visualized, can contain <code>Route</code>,
     *  <code>RouteGraphEdge</code> or <code>RouteEdge</code> instances
     * @param routeGenerator the route generator used for route generation
     */
    public GeneratedRouteVisualizationTask(Collection sourceItems, RouteGenerator routeGenerator)
    {
        this.sourceItems = sourceItems;
        this.routeGenerator = routeGenerator;
    }

    /**
     * Constructor
     *
     * @param sourceItems the objects to be visualized, can contain <code>Route</code>,
     *  <code>RouteGraphEdge</code> or <code>RouteEdge</code> instances
     */
    public GeneratedRouteVisualizationTask(Collection sourceItems)
    {
        this.sourceItems = sourceItems;
        // Without an explicit generator, graph edges are expanded with the plugin's default
        // generator.
        routeGenerator = RoutePlugin.getInstance().getDefaultRouteGenerator();
    }

    /**
     * {@inheritDoc}
     */
    public void visualize(VisualizationInterface vi)
    {
        // Every two consecutive vertices make one line segment, and each list is drawn as a single
        // entity.
        ArrayList<javax.vecmath.Point3d> edgeVertices = new ArrayList<javax.vecmath.Point3d>();
        ArrayList<javax.vecmath.Point3d> failureEdgeVertices = new ArrayList<javax.vecmath.Point3d>();
        Iterator iterator = sourceItems.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            // Top-level items start as non-failure; only a Route can turn the failure flag on.
            collectLines(item, edgeVertices, failureEdgeVertices, false);
        }

        // An entity is created only for a non-empty list, so an empty or unmatched input draws
        // nothing.
        if (!edgeVertices.isEmpty()) {
            vi.visualize(new LineArrayEntity(edgeVertices.toArray(new Point3d[0]), edgeColor, transparency, lineThickness));
        }
        if (!failureEdgeVertices.isEmpty()) {
            vi.visualize(new LineArrayEntity(failureEdgeVertices.toArray(new Point3d[0]), failureEdgeColor, transparency, lineThickness));
        }
    }

    /**
     * Collect lines to be visualized.
     *
     * @param item the <code>Route</code>, <code>RouteGraphEdge</code> or <code>RouteEdge</code> instance to be visualized
     * @param edgeVertices the collection to which the edge vertices are added
     * @param failureEdgeVertices the collection to which the failure edge vertices are added
     * @param failure is this a route failure edge
     */
    private void collectLines(Object item, ArrayList<javax.vecmath.Point3d> edgeVertices, ArrayList<javax.vecmath.Point3d> failureEdgeVertices, boolean failure)
    {
        if (item instanceof Route) {
            Route route = (Route) item;
            // Only failure type 1 gives the red color; any other value draws the route with
            // edgeColor.
            failure = route.getFailureType() == 1;
            RouteEdge[] routeEdges = route.getEdges();
            for (int i = 0; i < routeEdges.length; i++) {
                // The flag is passed down so that all edges of one route go into the same list.
                collectLines(routeEdges[i], edgeVertices, failureEdgeVertices, failure);
            }
        } else if (item instanceof RouteGraphEdge) {
            RouteGraphEdge graphEdge = (RouteGraphEdge) item;
            RouteEdge[] routeEdges = graphEdge.getRouteEdges(routeGenerator);
            for (int i = 0; i < routeEdges.length; i++) {
                addEdgeVertices(routeEdges[i], failure ? failureEdgeVertices : edgeVertices);
            }
        } else if (item instanceof RouteEdge) {
            addEdgeVertices((RouteEdge) item, failure ? failureEdgeVertices : edgeVertices);
        }
    }

    /**
     * Adds two end points of an edge line to the list of edge vertices
     *
     * @param edge the edge whose end points are added
     * @param edgeVertices the collection to which the vertices are added
     */
    @SuppressWarnings("unchecked")
    private final void addEdgeVertices(RouteEdge edge, Collection edgeVertices) {
        javax.vecmath.Point3d v1 = new javax.vecmath.Point3d(edge.getSourcePoint());
        javax.vecmath.Point3d v2 = new javax.vecmath.Point3d(edge.getTargetPoint());
        // The vertices are copies, so lifting them leaves the edge's own points unchanged.
        v1.z += extraElevation;
        v2.z += extraElevation;
        edgeVertices.add(v1);
        edgeVertices.add(v2);
    }

    /**
     * Sets the route edge color. Default is blue.
     *
     * @param edgeColor the edge color
     */
    public void setEdgeColor(Color3f edgeColor)
    {
        // Copies the components into the existing color rather than keeping the caller's object.
        this.edgeColor.set(edgeColor);
    }

    /**
     * Sets the transparency of the edge lines. By default the transparency is 0.
     *
     * @param transparency the transparency
     */
    public void setTransparency(float transparency)
    {
        this.transparency = transparency;
    }

    /**
     * Sets the edge line thickness. By default, line thickness is 2;
     *
     * @param lineThickness line thickness
     */
    public void setLineThickness(float lineThickness)
    {
        this.lineThickness = lineThickness;
    }

    /**
     * Sets the extra elevation added to the route when visualizing the route.
     *
     * @param extraElevation the extra elevation
     */
    public void setExtraElevation(double extraElevation)
    {
        this.extraElevation = extraElevation;
    }

    /**
     * Sets the failure edge color. Default is red.
     *
     * @param failureEdgeColor the failure edge color
     */
    public void setFailureEdgeColor(Color3f failureEdgeColor)
    {
        this.failureEdgeColor.set(failureEdgeColor);
    }
}
