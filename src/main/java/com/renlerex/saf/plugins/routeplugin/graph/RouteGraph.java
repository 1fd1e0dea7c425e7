package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.util.ObjectFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org._3pq.jgrapht.UndirectedGraph;
import org._3pq.jgrapht.WeightedGraph;
import org._3pq.jgrapht.graph.AbstractBaseGraph;
import org._3pq.jgrapht.traverse.ClosestFirstIterator;

/**
 * This is the graph used to generate routes.
 * It is an UndirectedGraph (edges are not directed) and a WeightedGraph
 */
@ExtensionInterface
public class RouteGraph
	extends AbstractBaseGraph
	implements UndirectedGraph, WeightedGraph
{
	static final long serialVersionUID = -367617551234309117L;

	// The weight getter is static and kept per thread.
	private static final ThreadLocal<RouteEdgeWeightGetter> weightGetterHolder =
		new ThreadLocal<RouteEdgeWeightGetter>();
	/**
	 * Creates a new route graph.
	 */
	public RouteGraph()
	{
		// Edge factory, then no multiple edges between the same pair of vertices, then loops
		// allowed (the AbstractBaseGraph argument order).
		super(new RouteEdgeFactory(), false, true);
	}

	public RouteGraphEdge getRouteGraphEdge(RouteEndPoint source, RouteEndPoint target)
	{
		// getEdge gives null when the endpoints are not joined. The cast throws if the edge
		// joining them is not a RouteGraphEdge.
		return (RouteGraphEdge)getEdge(source, target);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean addAllEdges(Collection p_col)
	{
		Iterator iter = p_col.iterator();
		while (iter.hasNext())
		{
			RouteEdge edge = (RouteEdge)iter.next();
			// The base graph rejects edges whose endpoints are not vertices, so both ends are
			// added first. Adding an existing vertex does nothing.
			addVertex(edge.getSource());
			addVertex(edge.getTarget());
		}
		return super.addAllEdges(p_col);
	}

	public boolean addEdge(RouteEdge edge)
	{
		// Same as addAllEdges: endpoints must be vertices before the edge is accepted.
		addVertex(edge.getSource());
		addVertex(edge.getTarget());
		return super.addEdge(edge);
	}

	/**
	 * Gets all SpaceEdges in this RouteGraph.
	 * <p>
	 * The performance is O(n) where n is the number of edges in the graph.
	 *
	 * @param p_edges
	 *            the Collection to copy the edges to.
	 */
	@SuppressWarnings("unchecked")
	public void getAllSpaceEdges(Collection<RouteEdge> p_edges)
	{
		Iterator iter = edgeSet().iterator();
		while (iter.hasNext())
		{
			Object o = iter.next();
			if (o instanceof SpaceEdge)
			{
				p_edges.add((SpaceEdge)o);
			}
		}
	}

	/**
	 * Gets all VerticalEdges in this RouteGraph.
	 * <p>
	 * The performance is O(n) where n is the number of edges in the graph.
	 *
	 * @param p_edges
	 *            the Collection to copy the edges to.
	 */
	@SuppressWarnings("unchecked")
	public void getAllVerticalEdges(Collection<RouteEdge> p_edges)
	{
		Iterator iter = edgeSet().iterator();
		while (iter.hasNext())
		{
			Object o = iter.next();
			if (o instanceof VerticalEdge)
			{
				p_edges.add((VerticalEdge)o);
			}
		}
	}

	/**
	 * Gets all RouteGraphEdges in this RouteGraph.
	 * <p>
	 * The performance is O(n) where n is the number of edges in the graph.
	 *
	 * @param p_edges
	 *            the Collection to copy the edges to.
	 */
	@SuppressWarnings("unchecked")
	public void getAllRouteGraphEdges(Collection<RouteEdge> p_edges)
	{
		Iterator iter = edgeSet().iterator();
		while (iter.hasNext())
		{
			Object o = iter.next();
			if (o instanceof RouteGraphEdge)
			{
				p_edges.add((RouteGraphEdge)o);
			}
		}
	}

	/**
	 * Gets a route from a source {@link RoutePoint} to a target {@link RoutePoint} -
	 * using the shortest path algorithm.
	 *
	 * @param source
	 *            is the route starting point.
	 * @param target
	 *            is the route ending point.
	 * @return a Route between source and target, null if no path could be found.
	 */
	public final Route getShortestRoute(RoutePoint source, RoutePoint target)
	{
		RouteEdge[] path = findShortestPathBetween(source, target);
		if (path != null)
		{
			return new Route(path);
		}
		return null;
	}

	/**
	 * Gets routes from a source {@link RoutePoint} to a set of target {@link RoutePoint}s -
	 * using the shortest path algorithm.
	 *
	 * @param source
	 *            is the route starting point.
	 * @param targets
	 *            are the route ending points.
	 * @return an array of Routes between source and targets, null if no path could be found.
	 * If a certain target point could not be reached, no route will be returned for it.
	 * Thus, e.g., then getShortestRoutes(a, { b, c}) might result in a single route {a, c}
	 */
	public final Route[] getShortestRoutes(RoutePoint source, RoutePoint[] targets)
	{
		// The source is dropped by identity so it is not its own target. An equal but distinct
		// point still stays in the set.
		HashSet<Object> targetSet = new HashSet<Object>(targets.length * 2);
		for (int i = 0; i < targets.length; i++)
		{
			if (source != targets[i])
			{
				targetSet.add(targets[i]);
			}
		}
		HashMap<Object, RouteEdge[]> pathMap = findShortestPathsBetween(source, targetSet);
		if (pathMap != null && !pathMap.isEmpty())
		{
			// Routes follow the order of targets with unreachable ones skipped, so routes[i] need
			// not belong to targets[i].
			ArrayList<Route> routes = new ArrayList<Route>(pathMap.size());

			for (int i = 0; i < targets.length; i++)
			{
				RouteEdge[] path = pathMap.get(targets[i]);
				if(path != null)
				{
					routes.add(new Route(path));
				}
			}
			return routes.toArray(new Route[routes.size()]);
		}

		// Returns null, not an empty array, when nothing was reached or every target was the
		// source itself.
		return null;
	}

	/**
	 * Gets a route from a source {@link RoutePoint} to a set of target {@link RoutePoint}s -
	 * using the shortest path algorithm.
	 *
	 * @param source
	 *            is the route starting point.
	 * @param targets
	 *            are the route ending points.
	 * @return a Route to one of the targets, null if no path could be found.
	 */
	public final Route getShortestRoute(RoutePoint source, Set<?> targets)
	{
		RouteEdge[] path = findShortestPath(source, targets);
		if (path != null)
		{
			return new Route(path);
		}
		return null;
	}

	/**
	 * Finds a shortest route from a start vertex to an end vertex.
	 *
	 * @param startVertex the vertex in which the search starts
	 * @param stopVertex the vertex in which the search must stop
	 *
	 * @return the shortest path between start and stop vertices or null if no path found.
	 */
	public final RouteEdge[] findShortestPathBetween(Object startVertex, Object stopVertex)
	{
		RouteEdge[] path = null;
		if (containsVertex(startVertex) && containsVertex(stopVertex))
		{
			// Close enough to act as infinite
			ClosestFirstIterator iterator =
				new ClosestFirstIterator(this, startVertex, 1E08);
			while (iterator.hasNext())
			{
				Object vertex = iterator.next();
				// Vertices come out in increasing weighted distance, so the first match is the
				// shortest. Its spanning tree edges are final at this point, so createPath runs
				// before the iterator moves on.
				if (vertex.equals(stopVertex))
				{
					path = createPath(iterator, stopVertex);
					break;
				}
			}
		}
		return path;
	}

	/**
	 * Finds shortest routes from a start vertex to a set of stop vertices.
	 *
	 * @param startVertex is the start vertex of the routes
	 * @param stopVertices are the destinations to find routes to.
	 * @return an HashMap with vertex as key and shortest path as value.
	 *
	 * @note NOTE A route will not be constructed for stop vertices that are not reachable from the
	 * start vertex. Thus, only when the route is found for all stop vertices, the size of the return
	 * value's entrySet will be the same as stopVertices' size.
	 */
	public final HashMap<Object, RouteEdge[]> findShortestPathsBetween(Object startVertex,
		Set<?> stopVertices)
	{
		HashMap<Object, RouteEdge[]> result = null;

		if (containsVertex(startVertex))
		{
			// Close enough to act as infinite
			ClosestFirstIterator iterator =
				new ClosestFirstIterator(this, startVertex, 1E08);
			while (iterator.hasNext())
			{
				Object vertex = iterator.next();
				if (stopVertices.contains(vertex))
				{
					if (result == null)
					{
						// Created only on the first hit, so the result stays null when no stop
						// vertex is reachable.
						result = new HashMap<Object, RouteEdge[]>(stopVertices.size() * 2);
					}
					result.put(vertex, createPath(iterator, vertex));
					// Stops early once every stop vertex is found. If any is absent or
					// unreachable, the whole reachable part is searched.
					if (result.size() == stopVertices.size())
					{
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds a shortest route starting with source to an end point acceptable to
	 * given filter.
	 *
	 * @param p_source is the route starting point,
	 * @param p_filter is the acceptability criteria for the destination
	 * @return null if no acceptable path found
	 */
	public final RouteEdge[] findShortestPath(Object p_source, ObjectFilterInterface p_filter)
	{
		RouteEdge[] path = null;
		if (containsVertex(p_source))
		{
			ClosestFirstIterator iterator =
				new ClosestFirstIterator(this, p_source, 1E08);
			while (iterator.hasNext())
			{
				Object vertex = iterator.next();
				// The source is visited first. If the filter accepts it, an empty path is returned
				// rather than null.
				if (p_filter.accept(vertex))
				{
					path = createPath(iterator, vertex);
					break;
				}
			}
		}
		return path;
	}

	/**
	 * Finds a shortest route starting with source to an end point contained in
	 * given set.
	 *
	 * @param p_source is the route starting point,
	 * @param p_set are the acceptable destinations
	 * @return null if no acceptable path found
	 */
	public final RouteEdge[] findShortestPath(Object p_source, Set<?> p_set)
	{
		RouteEdge[] path = null;
		if (containsVertex(p_source))
		{
			ClosestFirstIterator iterator =
				new ClosestFirstIterator(this, p_source, 1E08);
			while (iterator.hasNext())
			{
				Object vertex = iterator.next();
				// As with the filter, a set containing the source yields an empty path.
				if (p_set.contains(vertex))
				{
					path = createPath(iterator, vertex);
					break;
				}
			}
		}
		return path;
	}

	/**
	 * Finds the longest path between a source and a set of destinations.
	 *
	 * NOTE: This may be a very time-consuming operation.
	 *
	 * @param p_source is the route starting point,
	 * @param p_targets are the destinations.
	 * @return null if no paths found otherwise the longest path.
	 */
	public final RouteEdge[] findLongestPathBetween(Object p_source, HashSet<?> p_targets)
	{
		RouteEdge[] path = null;
		// Starting at 0 means zero-length paths are never chosen. If every found path has length
		// 0, the result is null.
		double pathLength = 0;

		if (containsVertex(p_source))
		{
			int foundVertices = 0;
			ClosestFirstIterator iterator =
				new ClosestFirstIterator(this, p_source, 1E08);
			while (iterator.hasNext())
			{
				Object vertex = iterator.next();
				if (p_targets.contains(vertex))
				{
					foundVertices++;
					RouteEdge[] newPath = createPath(iterator, vertex);
					// Paths are shortest by weight, but the longest is picked by getLength, so the
					// two measures can disagree.
					double newLength = getPathLength(newPath);
					if (newLength > pathLength)
					{
						path = newPath;
						pathLength = newLength;
					}
					if (foundVertices == p_targets.size())
					{
						break;
					}
				}
			}
		}
		return path;
	}

	/**
	 * Creates a path based on a ClosestFirstIterator and an endpoint.
	 */
	protected static RouteEdge[] createPath(ClosestFirstIterator p_iterator, Object p_vertex)
	{
		ArrayList<RouteEdge> pathList = new ArrayList<RouteEdge>();
		while (true)
		{
			// Walks the spanning tree back from the vertex. The start vertex has no tree edge,
			// which ends the loop.
			RouteEdge spanningTreeEdge = (RouteEdge)p_iterator.getSpanningTreeEdge(p_vertex);
			if (spanningTreeEdge == null)
			{
				break;
			}
			pathList.add(spanningTreeEdge);
			p_vertex = spanningTreeEdge.oppositeVertex(p_vertex);
		}

		// We need to reverse the path since the ClosestFirstIterator works "backwards"
		RouteEdge[] path = new RouteEdge[pathList.size()];
		for (int i = 0; i < path.length; i++)
		{
			// Reversed so path[0] leaves the start vertex and the last edge reaches p_vertex.
			path[i] = pathList.get(path.length - 1 - i);
		}
		return path;
	}

	/**
	 * Calculates the length of a path.
	 */
	protected static double getPathLength(RouteEdge[] p_path)
	{
		double retVal = 0;
		for (int i = 0; i < p_path.length; i++)
		{
			retVal += p_path[i].getLength();
		}
		return retVal;
	}

	public static void setWeightGetter(RouteEdgeWeightGetter p_weightGetter)
	{
		// Stored per thread. A thread that never sets a getter, or sets null, gets the default
		// weight.
		weightGetterHolder.set(p_weightGetter);
	}

	public static RouteEdgeWeightGetter getWeightGetter()
	{
		return weightGetterHolder.get();
	}

	/**
	 * Obtains weight of an edge using RouteEdgeWeightGetter. If no weight getter is
	 * available returns 200000.0 as weight.
	 * @param p_edge edge whose weight is asked
	 * @return route edge weight based on selected weight getter.
	 */
	static double getRouteEdgeWeight(RouteEdge p_edge)
	{
		// Same value as RouteGraphEdge.DEFAULT_ROUTE_GRAPH_EDGE_WEIGHT.
		final double RESULT = 200000.0;
		RouteEdgeWeightGetter getter = getWeightGetter();
		if (getter != null)
		{
			return getter.getWeight(p_edge);
		}
		else
		{
			return RESULT;
		}
	}
}
