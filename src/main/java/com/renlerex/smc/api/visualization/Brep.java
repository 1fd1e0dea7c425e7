package com.renlerex.smc.api.visualization;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A visualization item made of triangles. The vertices are x, y, z floats; three vertices make a
 * triangle unless index triples say which vertices form each triangle. The normals, when set,
 * hold one x, y, z normal per vertex.
 */
@ExtensionInterface
public final class Brep extends VisualizationItem
{
  private float[] vertices;
  private float[] normals;
  private int[] indices;

  public float[] getVertices()
  {
    return this.vertices;
  }

  public void setVertices(float[] vertices)
  {
    this.vertices = vertices;
  }

  public float[] getNormals()
  {
    return this.normals;
  }

  public void setNormals(float[] normals)
  {
    this.normals = normals;
  }

  /**
   * @return the index triples of the triangles, or null when every three vertices form one
   */
  public int[] getIndices()
  {
    return this.indices;
  }

  public void setIndices(int[] indices)
  {
    this.indices = indices;
  }
}
