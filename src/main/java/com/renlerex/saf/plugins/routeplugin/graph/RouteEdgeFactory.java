package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

/**
 * Generic factory for Route graph edges.
 */
@ExtensionInterface
public class RouteEdgeFactory implements Serializable, EdgeFactory {
  static final long serialVersionUID = -2932127805496308530L;

  @Override
  public Edge createEdge(Object sourceVertex, Object targetVertex) {
    // Use null end points unless both objects are of the type RoutePoint
    if (!(sourceVertex instanceof RoutePoint) || !(targetVertex instanceof RoutePoint)) {
      sourceVertex = null;
      targetVertex = null;
    }

    return new RouteEdge((RoutePoint) sourceVertex, (RoutePoint) targetVertex);
  }
}
