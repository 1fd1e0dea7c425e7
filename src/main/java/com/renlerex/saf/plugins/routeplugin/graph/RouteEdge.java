package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import org._3pq.jgrapht.Edge;

/**
 * The edges used in the route graph. Contains information about the two points on the graph.
 *
 * The getWeight() method can be used to get the weight of the edge.
 */
@ExtensionInterface
public class RouteEdge implements Serializable, Cloneable, Edge {

  static final long serialVersionUID = 4554567680839792149L;

  /** Weight of the edge. */
  protected double weight;

  /** Length of the edge independent of the priority. */
  protected double length;

  /** Priority of the edge. */
  private int priority;

  /** Edge starting point. */
  private final RoutePoint source;

  /** Edge end point. */
  private final RoutePoint target;

  /**
   * Protected constructor for subclasses.
   *
   * @param source2 Starting point.
   * @param target2 End point.
   */
  protected RouteEdge(RoutePoint source2, RoutePoint target2) {
    // Length, weight and priority are left at 0 for subclasses to set.
    source = source2;
    target = target2;
  }

  /**
   * Constructor, where weight is selected from: {distance * priority, 0}.
   *
   * @param source2 Starting point.
   * @param target2 End point.
   * @param priority2 Priority of the edge.
   */
  public RouteEdge(RoutePoint source2, RoutePoint target2, int priority2) {
    source = source2;
    target = target2;
    priority = priority2;
    // Computed once, so moving either point later does not update the length or the weight.
    length = source.distance(target);
    double toWeight = length * priority;
    // E.g. length 3.5 with priority 2 gives weight 7.0; zero or negative priority, or a NaN
    // product, gives 0.
    weight = toWeight > 0 ? toWeight : 0;
  }

  /**
   * Gets the edge starting point.
   *
   * @return The source point.
   */
  @Override
  public Object getSource() {
    return source;
  }

  /**
   * Gets the edge ending point.
   *
   * @return The target point.
   */
  @Override
  public Object getTarget() {
    return target;
  }

  /**
   * Gets the starting point of the edge.
   *
   * @return The source point.
   */
  public RoutePoint getSourcePoint() {
    return source;
  }

  /**
   * Gets the end point of the edge.
   *
   * @return The target point.
   */
  public RoutePoint getTargetPoint() {
    return target;
  }

  /**
   * Gets the weight of the edge.
   *
   * @return The weight of the edge.
   */
  public double getWeight() {
    return weight;
  }

  /**
   * Sets the weight of the edge.
   *
   * @param weight2 new edge weight
   */
  public void setWeight(double weight2) {
    // Changes only the weight; length and priority keep their values.
    this.weight = weight2;
  }


  /**
   * Getter for the length.
   *
   * @return Length of the edge.
   */
  public double getLength() {
    return length;
  }

  /**
   * Getter for the priority.
   *
   * @return Priority of the edge.
   */
  public int getPriority() {
    return priority;
  }

  /**
   * Clones the edge instance.
   *
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    try {
      // Shallow copy: the clone shares the same source and target points.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Not reached, because this class implements Cloneable.
      throw new InternalError();
    }
  }

  /**
   * Gets the common point between two edges.
   *
   * @param e1 1st edge
   * @param e2 2nd edge
   * @return The common point between the two edges
   *         (or null if there is none)
   */
  public static RoutePoint getSharedPoint(RouteEdge e1, RouteEdge e2) {
    // Source is checked first, so two edges with both points in common return e1's source.
    if (e1.source.equals(e2.source) || e1.source.equals(e2.target)) {
      return e1.source;
    } else if (e1.target.equals(e2.source) || e1.target.equals(e2.target)) {
      return e1.target;
    }
    return null;
  }

  // Methods needed by JGrapht.
  /**
   * Checks whether this edge contains the given vertex.
   *
   * @param v  vertex to test
   * @return true if <code>v</code> is equal to source or target
   */
  @Override
  public boolean containsVertex(Object v) {
    return source.equals(v) || target.equals(v);
  }

  /**
   * Gets the vertex opposite to the one given.
   *
   * @param v vertex whose opposite should be returned
   * @return opposite vertex
   *
   * @exception IllegalArgumentException if <code>v</code> is neither
   * source nor target of this edge
   */
  @Override
  public Object oppositeVertex(Object v) {
    // For an edge whose source equals its target, the target is returned.
    if (v.equals(source)) {
      return target;
    } else if (v.equals(target)) {
      return source;
    }
    throw new IllegalArgumentException("no such vertex: " + v.getClass().getSimpleName() + " " + v);
  }

  /**
   * Returns true if either of the two endpoints connects to a deleted component.
   * @return true if either of the two endpoints connects to a deleted component
   */
  public boolean isDeleted() {
    return source.isDeleted() || target.isDeleted();
  }
}
