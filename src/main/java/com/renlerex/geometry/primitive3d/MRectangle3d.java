package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.RectangleUtils3d;

import com.renlerex.geometry.impl.primitive3d.MRectangle3dImpl;

import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.List;

/**
 * A 3D representation of a mutable rectangle.
 */
public interface MRectangle3d extends MPolygon3d, Rectangle3d {

  /**
   * Factory method from a vertex list for creating an instance of {@link MRectangle3d}.
   *
   * @param vertices The vertices used as input. The vertices constructing the rectangle.
   * @return The created {@link MRectangle3d}.
   * @throws IllegalArgumentException if the vertices don't form a valid rectangle.
   */
  static MRectangle3d create(List<? extends Vector3d> vertices) {
    // The corners are put in order before the check, so the vertices may come in any order. The
    // ordered list is what gets stored, not the input.
    List<Vector3d> orderedVertices = RectangleUtils3d.orderCorners(vertices);
    if (RectangleUtils3d.isRectangle(orderedVertices)) {
      return new MRectangle3dImpl(orderedVertices);
    }
    // The message shows the vertices as they were given, not the reordered list.
    throw new IllegalArgumentException("The given points do not form a rectangle: " + vertices);
  }

  /**
   * Factory method from a rectangle for creating an instance of {@link MRectangle3d}.
   *
   * @param rectangle A reference to a 3D rectangle used as a construction basis.
   * @return The created {@link MRectangle3d}.
   * @throws IllegalArgumentException if the points of the input rectangle doesn't form a valid
   * rectangle.
   */
  static MRectangle3d create(Rectangle3d rectangle) {
    // Ordering and the rectangle check run again on the source's vertices, so this can throw too.
    return create(rectangle.getVertices());
  }

  /**
   * Resize the rectangle by the given value.
   *
   * @param percentage The amount to resize by.
   */
  void resize(double percentage);

  boolean setPoints(List<? extends Vector3d> vertices);
}
