package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.Polygon3dUtils;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A 3D polygon representation.
 */
public interface Polygon3d extends Iterable<Vector3d> {

  /**
   * Factory method from a 3D polygon for creating an instance of {@link Polygon3d}.
   *
   * @param polygon A reference to a polygon used as input.
   * @return The created {@code Polygon3d}.
   */
  static Polygon3d create(Polygon3d polygon) {
    return MPolygon3d.create(polygon.getVertices());
  }

  /**
   * Factory method from a vertex list for creating an instance of {@link Polygon3d}.
   *
   * @param vertices A list of vertices used as input.
   * @return The created {@code Polygon3d}.
   */
  static Polygon3d create(List<? extends Vector3d> vertices) {
    return MPolygon3d.create(vertices);
  }

  /**
   * Check whether this {@link Polygon3d} contains the given instance.
   *
   * @param other A reference to another polygon.
   * @return {@code true} if the polygon contains the input polygon vertices.
   */
  default boolean contains(Polygon3d other) {
    // Argument order matters: the other polygon's vertices go first and this polygon's second.
    return Polygon3dUtils.containsPolygon(other.getVertices(), getVertices());
  }

  /**
   * Check whether this {@link Polygon3d} contains the given 3D point.
   *
   * @param point A reference to the point in 3D.
   * @return {@code true} if the polygon contains the input point.
   */
  default boolean contains(Vector3d point) {
    return Polygon3dUtils.containsPoint(point, getVertices());
  }

  /**
   * Check whether this {@link Polygon3d} and the given instance intersect on their edges.
   *
   * @param other A reference to another polygon.
   * @return {@code true} if the edges of this polygon intersect the edges of the input polygon.
   */
  default boolean edgesIntersect(Polygon3d other) {
    return Polygon3dUtils.edgesIntersect(getVertices(), other.getVertices());
  }

  /**
   * Get the area of the polygon.
   *
   * @return The area of the polygon.
   */
  default double getArea() {
    // The array is sized from getVertexCount(), which calls getVertices() again.
    return Polygon3dUtils.computeArea(getVertices().toArray(new Vector3d[getVertexCount()]));
  }

  /**
   * Get the centroid of the polygon. This is different from the {@link #getMean()}.
   *
   * @return The centroid of the polygon.
   */
  default MVector3d getCentroid() {
    MVector3d centroid = MVector3d.create();
    Polygon3dUtils.computeCentroid(getVertices().toArray(new Vector3d[getVertexCount()]), centroid);
    return centroid;
  }

  /**
   * Getter for the 3D axis-aligned bounding box of this polygon.
   *
   * @return An instance of a 3D AABB of the polygon.
   */
  AABB3d getBoundingBox();

  /**
   * Get the edge iterator of the polygon.
   *
   * @return The iterator of edges.
   */
  default Iterator<Segment3d> getEdgeIterator() {
    // All edges are built up front, before the iterator is handed out.
    List<Segment3d> edges = new ArrayList<>();
    for (int i = 0; i < getVertexCount(); i++) {
      // The modulo wraps the last vertex back to the first, so n vertices give n edges, including
      // the closing one. With 4 vertices, i = 3 gives j = 0. A single vertex gives one edge from
      // itself to itself; no vertices give no edges.
      int j = (i + 1) % getVertexCount();
      edges.add(MSegment3d.create(getVertices().get(i), getVertices().get(j)));
    }
    return edges.iterator();
  }

  /**
   * Get the intersection point of a given segment and the polygon.
   *
   * @param segment A segment in 3D space.
   * @return The intersection point if intersection occurs, or null.
   */
  default MVector3d getIntersectionPoint(Segment3d segment) {
    return Polygon3dUtils.getIntersectionPoint(segment.getStartPoint(), segment.getEndPoint(),
        getVertices().toArray(new Vector3d[getVertexCount()]));
  }

  /**
   * Get the mean of the vertices of the polygon. This is different from the {@link
   * #getCentroid()}.
   *
   * @return The average vertex location.
   */
  default MVector3d getMean() {
    MVector3d mean = MVector3d.create();
    Polygon3dUtils.computeMean(getVertices().toArray(new Vector3d[getVertexCount()]), mean);
    return mean;
  }

  /**
   * Get the normal of the polygon.
   *
   * @return The normal of the polygon; null if it can't be calculated.
   */
  default MVector3d getNormal() {
    MVector3d normal = MVector3d.create();
    // Returns null, not a zero vector, when Polygon3dUtils.computeNormal reports failure, so callers must
    // check for null.
    return Polygon3dUtils.computeNormal(getVertices(), true, normal) ? normal : null;
  }

  /**
   * Get the amount of vertices.
   *
   * @return the number of vertices.
   */
  default int getVertexCount() {
    return getVertices().size();
  }

  /**
   * Get the vertices of the polygon.
   *
   * @return A list of ordered vertex points of the polygon.
   */
  List<Vector3d> getVertices();

  /**
   * Check if this polygon intersect with the input segment.
   *
   * @param segment A reference to the 3D segment.
   * @return true if intersects.
   */
  default boolean intersects(Segment3d segment) {
    // Relies on getIntersectionPoint returning null when there is no hit.
    return getIntersectionPoint(segment) != null;
  }

  /**
   * Check whether this polygon is convex or not.
   *
   * @return A boolean which is {@code true} if all the polygon's corner angles are less than 180
   * degrees.
   */
  default boolean isConvex() {
    return Polygon3dUtils.isConvex(getVertices());
  }
}
