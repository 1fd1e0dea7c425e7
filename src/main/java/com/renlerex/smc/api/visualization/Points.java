package com.renlerex.smc.api.visualization;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class to represent points in 3D space for the visualization.
 *
 */
@ExtensionInterface
public final class Points extends VisualizationItem
{
  /**
   * The three consecutive components of the vector create one point
   */
  private final List<Vector3d> vertices;

  /**
   * Stays 0 until setPointSize is called, and no range check is made.
   */
  private float pointSize;

  public Points()
  {
    this.vertices = new ArrayList<>();
  }

  /**
   * Get the vertices that defined the individual points.
   */
  public List<Vector3d> getVertices()
  {
    // The view is unmodifiable but live, so it reflects later setVertices calls.
    return Collections.unmodifiableList(this.vertices);
  }

  /**
   * Set the vertices that defines the individual points.
   */
  public void setVertices(List<? extends Vector3d> newVertices)
  {
    // Clears before copying. A null list therefore throws after the old points are gone, leaving
    // the item empty.
    this.vertices.clear();
    // Each vertex goes through MVector3d.create rather than being stored directly.
    newVertices.forEach(vertex -> this.vertices.add(MVector3d.create(vertex)));
  }

  /**
   * Get the size of the individual points.
   */
  public float getPointSize()
  {
    return this.pointSize;
  }

  /**
   * Sets the size of the individual points.
   */
  public void setPointSize(float pointSize)
  {
    this.pointSize = pointSize;
  }

}
