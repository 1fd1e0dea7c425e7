package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.MPolygon3dImpl;

import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.List;

/**
 * A mutable interface for a 3D polygon.
 */
public interface MPolygon3d extends Polygon3d {

  /**
   * Factory method from a 3D polygon for creating an instance of {@link Polygon3d}.
   *
   * @param polygon A reference to a polygon used as input.
   * @return The created {@code Polygon3d}.
   */
  static MPolygon3d create(Polygon3d polygon) {
    // Only the vertex list of the given polygon is passed on, so the new polygon keeps that vertex
    // order.
    return new MPolygon3dImpl(polygon.getVertices());
  }

  /**
   * Factory method from a vertex list for creating an instance of {@link Polygon3d}.
   *
   * @param vertices A list of vertices used as input.
   * @return The created {@code Polygon3d}.
   */
  static MPolygon3d create(List<? extends Vector3d> vertices) {
    return new MPolygon3dImpl(vertices);
  }

  void translate(Vector3d offset);

  void transform(Matrix4d transformation);
}
