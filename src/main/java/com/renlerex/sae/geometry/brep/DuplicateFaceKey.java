/*
 * Lets a LinkedHashSet find, for a face given as a vertex array, a coincident face wound the
 * opposite way. hashCode uses only the vertex count and coordinate sums, so vertex order does not
 * change it. equals also needs equal counts, at least three vertices, nearly opposite normals and
 * the same rounded minimum corner. Hash, normal and corner are computed on first use and cached.
 */
package com.renlerex.sae.geometry.brep;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Vector3d;

/**
 * Class that internally stores a set of a triangle/quad key that is used for
 * duplicates removal of the faces of a Brep.
 *
 */
@ExtensionInterface
final class DuplicateFaceKey {
  final Point[] vertices;

  /**
   * Zero means not yet computed, so a hash that really is zero is recomputed on every call.
   */
  private int m_hash = 0;
  private Vector3d m_normal = null;
  private Point m_min_corner = null;
  /**
   * Scratch vectors shared by every instance; each getNormal call overwrites them before use.
   */
  private static final Vector3d edge1 = new Vector3d();
  private static final Vector3d edge2 = new Vector3d();

  DuplicateFaceKey(Point[] verts) {
    vertices = verts;
  }

  @Override
  public int hashCode() {
    if (this.m_hash == 0) {
      double sumx = 0;
      double sumy = 0;
      double sumz = 0;
      for (int i = 0; i < this.vertices.length; i++) {
        sumx += this.vertices[i].x;
        sumy += this.vertices[i].y;
        sumz += this.vertices[i].z;
      }
      // Folds the vertex count, then the x, y and z sums, through nested getHashValue calls seeded
      // with 991.
      this.m_hash = (int)GeometryCache.getHashValue(sumz, GeometryCache.getHashValue(sumy, GeometryCache.getHashValue(sumx, GeometryCache.getHashValue(this.vertices.length, 991L))));
    }

    return this.m_hash;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DuplicateFaceKey)) {
      return false;
    }

    DuplicateFaceKey f = (DuplicateFaceKey) o;

    // A dot product below -0.99 means the unit normals point almost opposite ways, which is what
    // pairs a face with its reversed twin.
    return this.hashCode() == f.hashCode() &&
        this.vertices.length == f.vertices.length &&
        this.vertices.length > 2 &&
        getNormal().dot(f.getNormal()) < -0.99 &&
        getMinCorner().equals(f.getMinCorner());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < this.vertices.length; i++) {
      sb.append("[" + this.vertices[i] + "]");
    }

    return sb.toString();
  }

  /**
   * Rounding to whole units makes corners such as 2.9999999 and 3.0000001 both compare as 3.
   */
  private Point getMinCorner() {
    if (this.m_min_corner == null) {
      this.m_min_corner = new Point(this.vertices[0]);
      for (int i = 1; i < this.vertices.length; i++) {
        this.m_min_corner.x = Math.min(this.m_min_corner.x, this.vertices[i].x);
        this.m_min_corner.y = Math.min(this.m_min_corner.y, this.vertices[i].y);
        this.m_min_corner.z = Math.min(this.m_min_corner.z, this.vertices[i].z);
      }

      // The coordinate values are rounded to get rid of rounding difference in
      // the comparison of the m_min_coords
      this.m_min_corner.set(Math.round(this.m_min_corner.x),
          Math.round(this.m_min_corner.y), Math.round(this.m_min_corner.z));
    }

    return this.m_min_corner;
  }

  private Vector3d getNormal() {
    if (this.m_normal == null) {
      this.m_normal = new Vector3d();
      // Only the first three vertices count: the normal is (v1 - v0) × (v2 - v0), normalized.
      edge1.sub(this.vertices[1], this.vertices[0]);
      edge2.sub(this.vertices[2], this.vertices[0]);
      this.m_normal.cross(edge1, edge2);
      this.m_normal.normalize();
    }

    return this.m_normal;
  }
}
