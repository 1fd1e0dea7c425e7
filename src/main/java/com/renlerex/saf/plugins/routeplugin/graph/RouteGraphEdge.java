package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * This class represents the communication between different spaces across
 * components like doors and stair landings.
 */
@ExtensionInterface
public class RouteGraphEdge extends RouteEdge 
{
	static final long serialVersionUID = 2506560161797869535L;

	/**
	 * Null means the route is generated on demand through RoutePlugin instead of stored.
	 */
	private final RouteEdge[] routeEdges;
	private final IComponent[] components;	
	
	public static final double DEFAULT_ROUTE_GRAPH_EDGE_WEIGHT = 200000.0;
	
	public RouteGraphEdge(RouteEndPoint source, RouteEndPoint target, IComponent[] comps)
	{
		super(source, target);
		this.routeEdges = null;
		this.components = comps;
		this.weight = DEFAULT_ROUTE_GRAPH_EDGE_WEIGHT;
		// Kept at 0; getLength is overridden to measure the generated route instead.
		this.length = 0.0;
	}

	/**
	 * Constructor that creates a connection made of the given route edges.
	 * The length is the sum of the route edges' lengths.
	 */
	public RouteGraphEdge(RouteEndPoint source, RouteEndPoint target, RouteEdge[] edges,
		IComponent[] comps)
	{
		super(source, target);
		this.routeEdges = edges;
		this.components = comps;
		this.weight = DEFAULT_ROUTE_GRAPH_EDGE_WEIGHT;
		this.length = 0.0;

		for (int i = 0; i < edges.length; i++)
		{
			// Sums the stored length fields, not getLength(), so nested edges trigger no route
			// generation here.
			this.length += edges[i].length;
		}
	}
	
	/**
	 * Gets the source of this connection.
	 */
	public RouteEndPoint getSourceEndPoint()
	{
		return (RouteEndPoint)getSourcePoint();	
	}

	/**
	 * Gets the target of this connection.
	 */
	public RouteEndPoint getTargetEndPoint()
	{
		return (RouteEndPoint)getTargetPoint();
	}

    /**
     * Returns a shared end point of two RouteGraphEdges, or null if no shared endpoint exists.
     *
     * @return The shared end point, or null.
     */
    public static RouteEndPoint getSharedEndPoint(RouteGraphEdge site1, RouteGraphEdge site2)
    {
        return (RouteEndPoint) getSharedPoint(site1, site2);
    }


	/**
	 * Gets the components which this connection is based on.
	 */
	public IComponent[] getComponents()
	{
		return this.components;
	}

	/**
	 * Gets the first component with class p_classObject.
	 *
	 * @param p_classObject
	 *            the class of the component.
	 * @return the component of the class and null if not found.
	 */
	public IComponent getComponent(Class<?> p_classObject)
	{
		for (IComponent component : components)
		{
			// Exact class match only; subclasses of p_classObject are not returned.
			if (component.getClass() == p_classObject)
			{
				return component;
			}
		}
		return null;
	}

	public Route getGeneratedRoute(RouteGenerator p_rg)
	{
		if (this.routeEdges == null)
		{
			// Delegates to the plugin each call; nothing is cached in this edge.
			return RoutePlugin.getInstance().getGeneratedRoute(this, p_rg);
		}
		else
		{
			return new Route(this.routeEdges);
		}
	}
	
	/**
	 * Gets the length of this edge.
	 * 
	 * @param p_rg the route generator used in calculating the length.
	 * This routegenerator is used if routes are generated.
	 */
	public double getLength(RouteGenerator p_rg)
	{
		if (this.routeEdges == null)
		{
			Route generatedRoute = getGeneratedRoute(p_rg);
			// An empty generated route means the connection cannot be traveled. It is given the
			// large default value so it ranks as very long, not as zero.
			if (generatedRoute.getEdges().length == 0)
			{
				// No Edges -> no route. This edge can not be traveled on
				return DEFAULT_ROUTE_GRAPH_EDGE_WEIGHT;
			}
			return generatedRoute.getLength(p_rg);
		}
		else
		{
			return super.getLength();
		}
	}

	/**
	 * Gets the RouteEdges that represent this RouteGraphEdge.
	 *
	 * @param p_rg
	 *            the route generator used in generating the routes if they are not set.
	 *
	 * @return route edges that this RouteEdge represents.
	 */
	public RouteEdge[] getRouteEdges(RouteGenerator p_rg)
	{
		if (this.routeEdges == null)
		{
			Route generatedRoute = getGeneratedRoute(p_rg);
			return generatedRoute.getEdges();
		}
		else
		{
			return this.routeEdges;
		}
	}	
	
	@Override
	public double getLength()
	{
		// Uses the plugin's default generator, which may generate a route for component-based
		// edges.
		return getLength(RoutePlugin.getInstance().getDefaultRouteGenerator());
	}

	@Override
	public double getWeight()
	{
		// Ignores the weight field; the per-thread getter in RouteGraph decides, with 200000 when
		// none is set.
		return RouteGraph.getRouteEdgeWeight(this);
	}

	/**
	 * @return True if this RouteEdge has been deleted.
	 */
	@Override
	public boolean isDeleted()
	{
		// Deleted if this edge, any of its components or any of its stored route edges is deleted.
		if (super.isDeleted())
		{
			return true;
		}
		if (this.components != null)
		{
			for (IComponent component : this.components)
			{
				if (component.isDeleted())
				{
					return true;
				}
			}
		}
		if (this.routeEdges != null)
		{
			for (RouteEdge edge : this.routeEdges)
			{
				if (edge.isDeleted())
				{
					return true;
				}
			}
		}

		return false;
	}
}
