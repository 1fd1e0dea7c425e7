package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.MTriangle3dImpl;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Arrays;
import java.util.List;

/**
 * Mutable 3D triangle class.
 */
public interface MTriangle3d extends MPolygon3d, Triangle3d {

  /**
   * Factory method from a vertex list for creating an instance of {@link Triangle3d}.
   *
   * @param vertices The vertices used as input for creating the triangle.
   * @return The created {@code Triangle3d}.
   * @throws IllegalArgumentException if not exactly three vertices are given.
   */
  static MTriangle3d create(List<? extends Vector3d> vertices) {
    // Any other count is rejected before construction, so every triangle made through these
    // factories starts with exactly three vertices.
    if (vertices.size() != 3) {
      throw new IllegalArgumentException("Triangle must have exactly three points");
    }
    return new MTriangle3dImpl(vertices); //The order of the input list will be used.
  }

  /**
   * Factory method from three vertices for creating an instance of {@link Triangle3d}.
   *
   * @param vertexA The first vertex used as input for creating the triangle.
   * @param vertexB The second vertex used as input for creating the triangle.
   * @param vertexC The third vertex used as input for creating the triangle.
   * @return The created {@code Triangle3d}.
   */
  static MTriangle3d create(Vector3d vertexA, Vector3d vertexB,
      Vector3d vertexC) {
    // Goes through the list factory, so the count check applies and the vertex order stays A, B,
    // C.
    return create(Arrays.asList(vertexA, vertexB, vertexC));
  }

  /**
   * Factory method from a triangle for creating an instance of {@link Triangle3d}.
   *
   * @param triangle A reference to a triangle used as input.
   * @return The created {@code Triangle3d}.
   */
  static MTriangle3d create(Triangle3d triangle) {
    // The given triangle's vertex list goes through the same size check as any other list.
    return create(triangle.getVertices());
  }

  static MTriangle3d create() {
    // All three vertices come from the no-argument MVector3d.create(); they are meant to be placed
    // later with the setters.
    return create(MVector3d.create(), MVector3d.create(), MVector3d.create());
  }

  void setFirstPoint(Vector3d point);

  void setSecondPoint(Vector3d point);

  void setThirdPoint(Vector3d point);

  void setPoints(Vector3d first, Vector3d second, Vector3d third);
}
