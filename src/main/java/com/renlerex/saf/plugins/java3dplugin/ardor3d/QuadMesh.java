/*
 * Builds a flat quad from two triangles over six vertices, with z fixed and every normal facing
 * +z. Its vertex and texture-coordinate buffers are rewritten in place, so a quad can be moved or
 * re-mapped every frame. The texture buffer is allocated on its first use.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.scenegraph.FloatBufferData;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.util.geom.BufferUtils;

import java.nio.FloatBuffer;

import javax.vecmath.Point3f;

/**
 * A quad with mutable corners and texture coordinates.
 */
class QuadMesh extends Mesh {
  // Amount of vertex to use to set up a quad -- 2 triangles with 3 vertex.
  protected static final int N_VERTS = 6;

  QuadMesh(String name) {
    super(name);
    // Both buffers hold six 3-component vectors; the normals are filled once here and never
    // changed.
    _meshData.setVertexBuffer(BufferUtils.createVector3Buffer(N_VERTS));
    _meshData.setNormalBuffer(BufferUtils.createVector3Buffer(N_VERTS));
    for (int i = 0; i < N_VERTS; i++) {
      _meshData.getNormalBuffer().put(0f).put(0f).put(1f);
    }
  }

  /**
   * At least four corners are expected. Triangles are (0,1,2) and (0,2,3), and each corner's z is
   * replaced by 0.
   */
  void setCorners(Point3f[] xs) {
    final FloatBuffer buff = _meshData.getVertexBuffer();
    // clear resets only the position, so the six new vertices overwrite the previous ones.
    buff.clear();
    buff.put(xs[0].x).put(xs[0].y).put(0f);
    buff.put(xs[1].x).put(xs[1].y).put(0f);
    buff.put(xs[2].x).put(xs[2].y).put(0f);
    buff.put(xs[0].x).put(xs[0].y).put(0f);
    buff.put(xs[2].x).put(xs[2].y).put(0f);
    buff.put(xs[3].x).put(xs[3].y).put(0f);
  }

  void setRect(float x1, float x2, float y1, float y2) {
    setQuad(x1, x2, y1, y2, 0f);
  }

  void setQuad(float x1, float x2, float y1, float y2, float z) {
    FloatBuffer buff = _meshData.getVertexBuffer();
    buff.clear();
    // Corner 0 is (x1, y2), giving triangles (x1,y2),(x1,y1),(x2,y1) and (x1,y2),(x2,y1),(x2,y2).
    buff.put(x1).put(y2).put(z);
    buff.put(x1).put(y1).put(z);
    buff.put(x2).put(y1).put(z);
    buff.put(x1).put(y2).put(z);
    buff.put(x2).put(y1).put(z);
    buff.put(x2).put(y2).put(z);
  }

  void setTexCoords(float x1, float x2, float y1, float y2) {
    FloatBuffer tbuff = _meshData.getTextureBuffer(0);
    // The buffer is created on the first call only and reused afterwards.
    if (tbuff == null) {
      tbuff = BufferUtils.createVector2Buffer(QuadMesh.N_VERTS);
      _meshData.setTextureCoords(new FloatBufferData(tbuff, 2), 0);
    }

    tbuff.clear();
    // Given setCorners' order, corner 0 gets (x1, y2), corner 1 (x1, y1), corner 2 (x2, y1) and
    // corner 3 (x2, y2).
    tbuff.put(x1).put(y2);
    tbuff.put(x1).put(y1);
    tbuff.put(x2).put(y1);
    tbuff.put(x1).put(y2);
    tbuff.put(x2).put(y1);
    tbuff.put(x2).put(y2);
  }
}
