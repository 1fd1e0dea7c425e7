package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.MLine3dImpl;

import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * A 3D line which does not limit the direction of the line.
 */
public interface MLine3d extends Line3d {

  /**
   * Factory method for creating an instance of {@link Line3d}.
   *
   * @param startPoint The starting {@code Point} for the {@code Line3d}.
   * @param endPoint The endpoint for the {@code Line3d}.
   * @return The created {@code Line3d}.
   */
  static MLine3d create(Vector3d startPoint, Vector3d endPoint) {
    // Returns the mutable implementation, so either end point can be moved later through the
    // setters below.
    return new MLine3dImpl(startPoint, endPoint);
  }

  /** Sets the start point of the line. */
  void setStartPoint(Vector3d startPoint);

  /** Sets the end point of the line. */
  void setEndPoint(Vector3d EndPoint);

  /** Sets a new line, represented by two vectors. */
  void set(Vector3d StartPoint, Vector3d EndPoint);
}
