/*
 * Reads a mesh's vertex buffer as consecutive vertex triples, one triangle per three vertices, and
 * hands each triangle's corners to the caller after the optional transform. The normal variant
 * steps the same way and also derives the unit normal and area. A null mesh yields no triangles,
 * and reset rewinds to the first one.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.math.Vector3;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.FloatBuffer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

@ExtensionInterface
final class MeshTriangleIterator extends TriangleIterator {

  private int index = 0;
  private final int triangleCount;
  private final FloatBuffer vertexBuffer;
  private final Vector3 tempVector = new Vector3();

  /**
   * Scratch storage for next(Vector3d), which needs the corners but has no caller points to fill.
   */
  private final Point3d vertex0 = new Point3d();
  private final Point3d vertex1 = new Point3d();
  private final Point3d vertex2 = new Point3d();
  private final Vector3d edge1 = new Vector3d();
  private final Vector3d edge2 = new Vector3d();

  MeshTriangleIterator(Mesh mesh, Transform3D transform) {
    this.transform = transform;

    if (mesh != null) {
      vertexBuffer = mesh.getMeshData().getVertexBuffer();
      vertexBuffer.position(0);
      // The count is the primitive count of the mesh's first section, index 0; no index buffer is
      // used, so triangle i reads vertices 3i, 3i+1 and 3i+2.
      triangleCount = mesh.getMeshData().getPrimitiveCount(0);
    } else {
      vertexBuffer = null;
      triangleCount = 0;
    }
  }

  @Override
  public boolean hasNext() {
    return index < triangleCount;
  }

  @Override
  public void next(Point3d p1, Point3d p2, Point3d p3) {
    // For example, triangle 2 starts at vertex 6.
    int vIndex = index * 3;

    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, vIndex);
    p1.set(tempVector.getX(), tempVector.getY(), tempVector.getZ());
    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, vIndex + 1);
    p2.set(tempVector.getX(), tempVector.getY(), tempVector.getZ());
    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, vIndex + 2);
    p3.set(tempVector.getX(), tempVector.getY(), tempVector.getZ());

    if (transform != null) {
      transform.transform(p1);
      transform.transform(p2);
      transform.transform(p3);
    }
    index++;
  }

  @Override
  public void next(Point3f p1, Point3f p2, Point3f p3) {
    int vIndex = index * 3;

    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, vIndex);
    p1.set(tempVector.getXf(), tempVector.getYf(), tempVector.getZf());
    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, vIndex + 1);
    p2.set(tempVector.getXf(), tempVector.getYf(), tempVector.getZf());
    BufferUtils.populateFromBuffer(tempVector, vertexBuffer, vIndex + 2);
    p3.set(tempVector.getXf(), tempVector.getYf(), tempVector.getZf());

    if (transform != null) {
      transform.transform(p1);
      transform.transform(p2);
      transform.transform(p3);
    }
    index++;
  }

  @Override
  public double next(Vector3d normal) {
    // The corners are already transformed, so the normal and area are in the transformed space.
    this.next(vertex0, vertex1, vertex2);
    edge1.sub(vertex1, vertex0);
    edge2.sub(vertex2, vertex0);
    // The cross product's length is twice the triangle's area: corners (0,0,0), (1,0,0), (0,1,0)
    // give (0,0,1) with length 1, so the unit normal is (0,0,1) and the returned area 0.5.
    normal.cross(edge1, edge2);
    double lenSq = normal.lengthSquared();
    if (lenSq > 0) {
      double area = Math.sqrt(lenSq);
      normal.scale(1 / area);
      return 0.5 * area;
    } else {
      // Triangles with collinear or coincident corners get a fallback +Z normal and zero area.
      normal.set(0, 0, 1);
      return 0;
    }
  }

  @Override
  public void reset() {
    this.index = 0;
  }

  @Override
  public int size() {
    return triangleCount;
  }
}
