/*
 * Walks a mesh's vertex buffer one vertex at a time, copying each position into the caller's point
 * and mapping it through the optional transform held by PointIterator. A null mesh gives zero
 * vertices, so hasNext is false at once, and reset rewinds to the first vertex.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.math.Vector3;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.FloatBuffer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

@ExtensionInterface
final class MeshPointIterator extends PointIterator {

  private int index = 0;
  private final int vertexCount;
  private final Vector3 tempVector = new Vector3();
  private FloatBuffer vertexBuffer;

  MeshPointIterator(Mesh mesh, Transform3D transform) {
    // transform is the inherited field; when it is null, points stay in mesh-local coordinates.
    this.transform = transform;

    if (mesh != null) {
      vertexBuffer = mesh.getMeshData().getVertexBuffer();
      vertexCount = mesh.getMeshData().getVertexCount();
    } else {
      vertexBuffer = null;
      vertexCount = 0;
    }
  }

  @Override
  public boolean hasNext() {
    return index < vertexCount;
  }

  @Override
  public void next(Point3d p) {
    // Reads three floats starting at index * 3 for the current vertex; next does not check hasNext
    // itself.
    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, index);
    p.set(tempVector.getX(), tempVector.getY(), tempVector.getZ());

    if (transform != null) {
      transform.transform(p);
    }

    index++;
  }

  @Override
  public void next(Point3f p) {
    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, index);
    p.set(tempVector.getXf(), tempVector.getYf(), tempVector.getZf());

    if (transform != null) {
      transform.transform(p);
    }

    index++;
  }

  @Override
  public void reset() {
    this.index = 0;
  }

  @Override
  public int size() {
    return vertexCount;
  }
}
