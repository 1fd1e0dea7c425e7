package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.impl.primitive3d.MSegment3dImpl;

import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * A 3D line segment.
 */
public interface MSegment3d extends Segment3d {

  /**
   * Factory method for creating an instance of {@link Segment3d}.
   *
   * @param startPoint The starting {@code Point} for the {@code Segment3d}.
   * @param endPoint The endpoint for the {@code Segment3d}.
   * @return The created {@code Segment3d}.
   */
  static MSegment3d create(Vector3d startPoint, Vector3d endPoint) {
    // Returns the mutable implementation, so the end points can be moved later with the setters
    // below.
    return new MSegment3dImpl(startPoint, endPoint);
  }

  void setStartPoint(Vector3d startPoint);

  void setEndPoint(Vector3d endPoint);

  /** Sets a new line segment, represented by two vectors. */
  void set(Vector3d start, Vector3d end);

  void resize3d(double factor);
}
