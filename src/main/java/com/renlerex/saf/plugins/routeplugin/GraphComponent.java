/*
 * Holds a routing graph together with lookup tables from model components to route end points,
 * from spaces to graph vertices, and per-generator caches of computed routes. Callers install a
 * graph with setGraph or reset everything with clear, then add mappings with mapEndPoints and
 * mapSpaceVertex, and mark the result with setUpToDate. setGraph empties every table, so mappings
 * must be added after the graph is set. findRoute fills its cache lazily by asking a
 * RouteGenerator for all routes from the merged space at an edge's start. Custom serialization
 * writes the graph as an edge array, then the end-point map and the up-to-date flag, and
 * readObject reads them back in that order.
 */
package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.SpaceVertex;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

@ExtensionInterface
public class GraphComponent
    extends Entity
{
  static final long serialVersionUID = 9202175227215597194L;

  /**
   * Transient, but writeObject writes it explicitly and readObject restores it.
   */
  private transient HashMap<IComponent, RouteEndPoint[]> endPointMap = new HashMap<IComponent, RouteEndPoint[]>(673);

  private transient Boolean upToDate;
  
  private HashMap<SSpace, SpaceVertex> spaceVertexMap = new HashMap<SSpace, SpaceVertex>(673);
  /**
   * Serialized by defaultWriteObject; the outer key is a generator name and the inner map caches
   * the route found for each graph edge.
   */
  private HashMap<String, HashMap<RouteGraphEdge, Route>> routeFinderMap = new HashMap<String, HashMap<RouteGraphEdge, Route>>();
  
  private transient RouteGraph graph = new RouteGraph();
  
  public GraphComponent()
  {
    super();
    this.upToDate = Boolean.FALSE;
  }
  
  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    // Reading through GetField lets each field be fetched by name and checked for presence in the
    // stream's class description.
    ObjectInputStream.GetField gf = s.readFields();

    ObjectStreamClass objectStreamClass = gf.getObjectStreamClass();
    if (objectStreamClass.getField("spaceVertexMap") != null)
    {
      spaceVertexMap = (HashMap<SSpace, SpaceVertex>) gf.get("spaceVertexMap", null);
    } else
    {
      spaceVertexMap = new HashMap<SSpace, SpaceVertex>(673);
    }
    // A stream field named physicalPathsMap is taken in preference to routeFinderMap; when neither
    // is present, or the value read is null, an empty map is used instead.
    if (objectStreamClass.getField("physicalPathsMap") != null)
    {
      routeFinderMap = (HashMap<String, HashMap<RouteGraphEdge, Route>>) gf.get("physicalPathsMap", null);
    } else if (objectStreamClass.getField("routeFinderMap") != null)
    {
      routeFinderMap = (HashMap<String, HashMap<RouteGraphEdge, Route>>) gf.get("routeFinderMap", null);
    }
    if (routeFinderMap == null)
    {
      routeFinderMap = new HashMap<String, HashMap<RouteGraphEdge, Route>>();
    }
    
    // These three reads must match the order and types that writeObject emits after
    // defaultWriteObject, or the cast fails or data is misassigned.
    RouteEdge[] edges = (RouteEdge[]) s.readObject();
    this.endPointMap = (HashMap<IComponent, RouteEndPoint[]>) s.readObject();
    // Does it matter whether the graph is marked as up to date or not, if we have it already
    // built from previous session?
    this.upToDate = (Boolean) s.readObject();
    
    // The graph object itself is not in the stream; a fresh graph is rebuilt by adding each stored
    // edge in array order.
    this.graph = new RouteGraph(); 
    for (int edgeIndex = 0; edgeIndex < edges.length; edgeIndex++)
    {
      this.graph.addEdge(edges[edgeIndex]);
    }
  }  
  
  private void writeObject(ObjectOutputStream stream)
  {
    try
    {
      stream.defaultWriteObject();
      
      // Only the edges are written, as an array, since the transient graph is rebuilt from them on
      // read.
      Set<RouteEdge> edges = this.graph.edgeSet();
      stream.writeObject(edges.toArray(new RouteEdge[edges.size()]));
      stream.writeObject(this.endPointMap);
      stream.writeObject(this.upToDate);
    } catch (Throwable e)
    {
      // Any failure, including a checked IOException, leaves through sneakyThrow undeclared; its
      // return type only lets this line be written as a throw statement, because sneakyThrow never
      // returns normally.
      throw sneakyThrow(e);
    }
  }
  
  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
  
  public RouteGraph getGraph()
  {
    return this.graph;
  }
  
  public void mapEndPoints(IComponent component, RouteEndPoint[] endPoints)
  {
    // Replaces any earlier array mapped for the same component.
    this.endPointMap.put(component, endPoints);
  }
  
  // Doors use the end points of the opening they fill; merged spaces combine the end points of their spaces.
  RouteEndPoint[] getEndPoints(Object component)
  {
    RouteEndPoint[] endPoints = null;
    if (component instanceof SDoor)
    {
      SDoor door = (SDoor) component;
      // Only the first opening in the sorted set is consulted, even when the door fills several;
      // with none, the door's own entry is used.
      SortedSet<SOpening> filledOpenings = door.getRelated(SFills.class, true, SOpening.class);
      if (filledOpenings.isEmpty())
      {
        endPoints = this.endPointMap.get(door);
      } else
      {
        endPoints = this.endPointMap.get(filledOpenings.first());
      }
    } else if (component instanceof MergedSpace)
    {
      Collection<SSpace> spaces = ((MergedSpace) component).getSpaces();
      // A single space's array is returned as stored, so it is null when unmapped; with two or
      // more spaces the result is a deduplicated union in HashSet order, spaces without entries
      // are skipped, and an empty array results when none is mapped.
      if (spaces.size() == 1)
      {
        SSpace space = spaces.iterator().next();
        endPoints = this.endPointMap.get(space);
      } else
      {
        HashSet<RouteEndPoint> endPointSet = new HashSet<RouteEndPoint>();
        for (SSpace space : spaces)
        {
          RouteEndPoint[] spaceEndPoints = this.endPointMap.get(space);
          if (spaceEndPoints == null)
          {
            System.out.println("No end points: " + space.getDisplayName());
            continue;
          }
          for (int endPointIndex = 0; endPointIndex < spaceEndPoints.length; endPointIndex++)
          {
            endPointSet.add(spaceEndPoints[endPointIndex]);
          }
        }
        endPoints = endPointSet.toArray(new RouteEndPoint[endPointSet.size()]);
      }
    } else
    {
      // Any other component is looked up directly and yields null when unmapped.
      endPoints = this.endPointMap.get(component);
    }
    return endPoints;
  }
  
  public void mapSpaceVertex(SSpace space, SpaceVertex vertex)
  {
    this.spaceVertexMap.put(space, vertex);
  }
  
  public SpaceVertex getSpaceVertex(SSpace space)
  {
    return this.spaceVertexMap.get(space);
  }
  
  Route findRoute(RouteGraphEdge routeEdge, RouteGenerator generator)
  {
    // Caches are keyed by generator name, so generators reporting the same name share one cache.
    String key = generator.getName();
    HashMap<RouteGraphEdge, Route> routeMap = this.routeFinderMap.get(key);
    if (routeMap == null)
    {
      routeMap = new HashMap<RouteGraphEdge, Route>(673);
      this.routeFinderMap.put(key, routeMap);
    }
    Route route = routeMap.get(routeEdge);
    if (route == null)
    {
      SSpace startSpace = (SSpace) routeEdge.getComponent(SSpace.class);
      if (startSpace != null)
      {
        RoutePlugin plugin = RoutePlugin.getInstance();
        MergedSpace startSpace2 = plugin.getMergedSpace(startSpace);
        // The generator receives the cache map itself, so every route it stores for this start
        // space stays cached for later calls, not only the one requested here.
        generator.generateAllRoutes(startSpace2, routeMap);
        route = routeMap.get(routeEdge);
      }
      // An edge with no SSpace component, or one the generator did not fill, gets an empty Route
      // cached, so later calls return it without generating again.
      if (route == null)
      {
        route = new Route(new RouteEdge[0]);
        routeMap.put(routeEdge, route);
      }
    }
    return route;
  }
  
  public void setGraph(RouteGraph routeGraph)
  {
    // Unlike clear, this leaves the up-to-date flag as it was.
    this.graph = routeGraph;
    this.endPointMap.clear();
    this.spaceVertexMap.clear();
    this.routeFinderMap.clear();
  }  
  
  public void clear()
  {
    this.graph = new RouteGraph();
    this.endPointMap.clear();
    this.spaceVertexMap.clear();
    this.routeFinderMap.clear();
    this.upToDate = Boolean.FALSE;
  }
  
  public boolean isUpToDate()
  {
    // Auto-unboxes the flag, which the constructor, clear and readObject set.
    return this.upToDate;
  }
  
  public void setUpToDate()
  {
    this.upToDate = Boolean.TRUE;
  }
}
