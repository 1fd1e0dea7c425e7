package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Represents a route between start and end points. Contains the set of edges of the route.
 */
@ExtensionInterface
public class Route implements Serializable {
  /** The failure type of the route. */
  private final int failureType;

  /**
   * Held by reference: getEdges returns this array, and reverse() reorders it in place.
   */
  private final RouteEdge[] edges;

  /** The cached total length of the route. */
  private double length = -1.0;

  /** The value of failure type for normal route. */
  public static final int FAILURE_TYPE_ROUTE_OK = 0;

  /** The value of failure type for invalid route. */
  public static final int FAILURE_TYPE_INVALID_ROUTE = 1;

  static final long serialVersionUID = -4806459627582724249L;

  /**
   * Constructor.
   *
   * @param edges Edges in this route.
   * @param failureType Type of failure if route is unsuccessful
   */
  public Route(RouteEdge[] edges, final int failureType) {
    this.failureType = failureType;
    this.edges = edges;
  }

  /**
   * Constructor.
   *
   * @param edges Edges in this route.
   */
  public Route(RouteEdge[] edges) {
    this(edges, FAILURE_TYPE_ROUTE_OK);
  }

  /**
   * Returns an array of edges in this route.
   *
   * @return Edges in this route.
   */
  public RouteEdge[] getEdges() {
    return edges;
  }

  /**
   * Returns the total length of this route as well as the routes children.
   *
   * @param generator RouteGenerator instance used for getting the edges.
   *
   * @return Total length.
   */
  public double getLength(RouteGenerator generator) {
    // -1 marks the length as not yet computed. The first result is kept, so later calls with
    // another generator, or after edits to the array, return the cached value. An empty route
    // caches 0.
    if (length == -1.0d) {
      double totalLen = 0.0d;
      for (int i = 0; i < edges.length; i++) {
        // Graph edges need the generator to total their sub-edges; plain edges use their stored
        // length.
        if (edges[i] instanceof RouteGraphEdge) {
          RouteGraphEdge subEdge = (RouteGraphEdge) edges[i];
          totalLen += subEdge.getLength(generator);
        } else {
          totalLen += edges[i].getLength();
        }
      }
      length = totalLen;
    }
    return length;
  }

  /**
   * Reverse the order of the edges in the route.
   */
  public void reverse() {
    // E.g. with 5 edges, maxIndex is 2: 0 and 4 swap, 1 and 3 swap, and 2 stays. Routes with 0 or
    // 1 edges are unchanged.
    int maxIndex = edges.length / 2;
    int frontIndex = 0;
    int backIndex = edges.length - 1;
    while (frontIndex < maxIndex) {
      RouteEdge temp = edges[frontIndex];
      edges[frontIndex] = edges[backIndex];
      edges[backIndex] = temp;
      ++frontIndex;
      --backIndex;
    }
  }

  /**
   * Getter for failure type.
   *
   * @return the failureType.
   */
  public int getFailureType() {
    return failureType;
  }

  /**
   * Method for routes to be equal when their set of edges is equal.
   *
   * @param object The object with which to compare.
   * @return true if the other object is equal to this one based on edges.
   */
  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }

    // Requires the exact same class, so a subclass instance never equals a Route.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    Route other = (Route) object;
    if (edges.length != other.edges.length) {
      return false;
    }

    for (int i = 0; i < edges.length; ++i) {
      // Compares edges by identity and in order, so a route and its reversed copy are not equal.
      if (edges[i] != other.edges[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Calculates the hashcode based on edges.
   *
   * @return The hashcode of this route.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    for (int i = 0; i < edges.length; ++i) {
      RouteEdge edge = edges[i];
      // Null entries contribute 0 here, but isDeleted would throw on them.
      result = prime * result + ((edge == null) ? 0 : edge.hashCode());
    }
    return prime * 1 + result;
  }

  /**
   * Checks if this object has been deleted.
   *
   * @return true if it has been deleted; otherwise false.
   */
  public boolean isDeleted() {
    // An empty route is never deleted.
    for (RouteEdge edge : edges) {
      if (edge.isDeleted()) {
        return true;
      }
    }

    return false;
  }
}
