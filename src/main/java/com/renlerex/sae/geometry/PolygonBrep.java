/*
 * Holds a polygon surface, usually triangles read from a TriangleIterator, in a growable array
 * whose first polygonCount slots are in use, together with a running point count. Derived data
 * (bounding box, volume, octree and bintree) is built on first request and cached; addPolygon,
 * removePolygon and transform reset these caches so they are rebuilt from current geometry. A
 * cursor moved by advance and resetIter drives the getters that take no index. The nested Polygon
 * keeps each vertex array by reference, with a normal and bounds computed when first needed.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.sae.geometry.bintree.BintreeNode;
import com.renlerex.sae.geometry.octree.Octree;
import com.renlerex.sae.geometry.octree.OctreeNode;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class PolygonBrep
{
  /**
   * Inverted start box: the first combined point becomes both corners.
   */
  private static final Point3d minCorner = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

  private static final Point3d maxCorner = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
  /**
   * Index for the getters without an index argument; advance never checks it against polygonCount.
   */
  private int cursor = 0;
  private Polygon[] polygons;
  private int polygonCount = 0;
  private int pointCount = 0;
  private javax.media.j3d.BoundingBox boundingBox = null;
  /**
   * Negative means not yet computed; getVolume caches its result here.
   */
  private double volume = -1.0D;
  /**
   * Stays true until a polygon with more than three points is added.
   */
  private boolean onlyTriangles = true;
  private Octree<Polygon> polygonOctree = null;
  private Bintree<Polygon> polygonBintree = null;

  public PolygonBrep()
  {
    this.polygons = new Polygon[12];
  }

  public PolygonBrep(int polygonCount)
  {
    this.polygons = new Polygon[Math.max(12, polygonCount)];
  }

  public PolygonBrep(PolygonBrep brep)
  {
    this.onlyTriangles = brep.onlyTriangles;
    this.polygonCount = brep.polygonCount;
    // The copy gets an array of exactly polygonCount slots holding the same Polygon objects, so
    // transform on either brep moves the other's points too; trees are rebuilt on demand and the
    // cursor starts at 0.
    this.polygons = new Polygon[brep.polygonCount];
    java.lang.System.arraycopy(brep.polygons, 0, this.polygons, 0, brep.polygonCount);
    if (brep.boundingBox != null) {
      this.boundingBox = new javax.media.j3d.BoundingBox(brep.boundingBox);
    }
    this.pointCount = brep.pointCount;
    this.volume = brep.volume;
  }

  public PolygonBrep(GeometryArray array, Transform3D transform)
  {
    this(new Java3dTriangleIterator(array, transform));
  }

  public PolygonBrep(SEntity entity)
  {
    this(Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(entity));
  }

  public PolygonBrep(TriangleIterator iterator)
  {
    this.polygons = new Polygon[iterator.size()];
    while (iterator.hasNext()) {
      // New points for each triangle are needed because the Polygon keeps this array and its
      // points by reference.
      Point3d p1 = new Point3d();
      Point3d p2 = new Point3d();
      Point3d p3 = new Point3d();
      iterator.next(p1, p2, p3);
      addPolygon(new Point3d[] { p1, p2, p3 }, null, null, null);
    }
  }

  public String toString()
  {
    return "Number of Polygons: " + this.polygonCount;
  }

  // Sums signed tetrahedron volumes spanned by the first vertex and each triangle
  public double getVolume()
  {
    if (this.volume >= 0.0D) {
      return this.volume;
    }
    this.volume = 0.0D;
    // A point count that is not a multiple of three prints an error and caches 0.
    if (this.pointCount % 3 != 0) {
      java.lang.System.err.println("Problem in volume calculation: Invalid count of points");
    } else if (this.pointCount >= 12) {
      Point3d v1 = new Point3d();
      Point3d v2 = new Point3d();
      Point3d axis = new Point3d();
      Point3d p1 = this.polygons[0].points[0];
      Matrix3d m = new Matrix3d();
      double[] datas = new double[9];
      // Starts at 1 because triangle 0 contains p1 and would only add a zero determinant.
      for (int i = 1; i < this.polygonCount; i++) {
        Polygon t = this.polygons[i];
        Point3d tt = t.points[0];
        v1.sub(p1, tt);
        v2.sub(t.points[2], tt);
        axis.sub(t.points[1], tt);

        // Rows are p1, the third vertex and the second vertex, each taken relative to the first
        // vertex; the determinant is six times the signed tetrahedron volume. Example: rows
        // (1,0,0), (0,1,0), (0,0,1) give a determinant of 1, so a volume of 1/6.
        datas[0] = v1.x;
        datas[1] = v1.y;
        datas[2] = v1.z;
        datas[3] = v2.x;
        datas[4] = v2.y;
        datas[5] = v2.z;
        datas[6] = axis.x;
        datas[7] = axis.y;
        datas[8] = axis.z;
        m.set(datas);

        this.volume += m.determinant();
      }
      this.volume /= 6.0D;
      // The sum is treated as cubic millimetres and converted to the internal volume unit.
      this.volume = VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(this.volume);
    }
    return this.volume;
  }

  public boolean hasOnlyTriangles()
  {
    return this.onlyTriangles;
  }

  public void advance()
  {
    this.cursor += 1;
  }

  public void resetIter()
  {
    this.cursor = 0;
  }

  public void ensureCapasity(int prefCapacity)
  {
    int oldCapacity = this.polygons.length;
    if (prefCapacity > oldCapacity) {
      Polygon[] oldPolys = this.polygons;
      // Grows by half plus one, e.g. 12 to 19, or straight to prefCapacity when that is larger;
      // only the old slots are copied.
      int newCapacity = oldCapacity * 3 / 2 + 1;
      if (newCapacity < prefCapacity) {
        newCapacity = prefCapacity;
      }
      this.polygons = new Polygon[newCapacity];
      java.lang.System.arraycopy(oldPolys, 0, this.polygons, 0, oldCapacity);
    }
  }

  public Octree<Polygon> getPolygonOctree()
  {
    if (this.polygonOctree == null) {
      // Built from the used slots only and cached until the next mutation.
      ArrayList list = new ArrayList(this.polygonCount);
      for (int i = 0; i < this.polygonCount; i++) {
        list.add(this.polygons[i]);
      }
      this.polygonOctree = Octree.createOctree(list);
    }
    return this.polygonOctree;
  }

  public Bintree<Polygon> getPolygonBintree()
  {
    if (this.polygonBintree == null) {
      ArrayList list = new ArrayList(this.polygonCount);
      for (int i = 0; i < this.polygonCount; i++) {
        list.add(this.polygons[i]);
      }
      this.polygonBintree = Bintree.createBintree(list);
    }
    return this.polygonBintree;
  }

  public void addPolygons(PolygonBrep brep)
  {
    // Presizing avoids repeated growth; added polygons share their point arrays and normals with
    // brep, while min and max are copied.
    ensureCapasity(this.polygonCount + brep.polygonCount);
    final int addCount = brep.polygonCount;
    for (int i = 0; i < addCount; i++) {
      Polygon polygon = brep.polygons[i];
      addPolygon(polygon.points, polygon.normal, polygon.min, polygon.max);
    }
  }

  public void addPolygon(Point3d[] points, Vector3d precalculatedNormal,
      Point3d min, Point3d max)
  {
    // Polygons with fewer than three points are silently ignored.
    if (points.length > 2) {
      this.onlyTriangles &= points.length == 3;

      Polygon polygon = new Polygon(points, precalculatedNormal, min, max);

      // The count is raised first so ensureCapasity makes room for the new slot.
      this.polygonCount += 1;
      ensureCapasity(this.polygonCount);
      this.polygons[(this.polygonCount - 1)] = polygon;
      this.pointCount += polygon.points.length;
      // An existing box is widened in place; otherwise it is built from all polygons on the next
      // request.
      if (this.boundingBox != null) {
        extendBoundingBox(points);
      }
      this.volume = -1.0D;
      this.polygonOctree = null;
      this.polygonBintree = null;
    }
  }

  public void addPolygonReversed(Point3d[] points, Vector3d precalculatedNormal)
  {
    // Reversing [a,b,c] to [c,b,a] flips the winding; the given normal is passed on unchanged and
    // bounds are left to be computed later.
    Point3d[] flippedPoints = new Point3d[points.length];
    for (int i = 0; i < points.length; i++) {
      flippedPoints[i] = points[(points.length - 1 - i)];
    }
    addPolygon(flippedPoints, precalculatedNormal, null, null);
  }

  public int[] getStrips()
  {
    int[] strips = new int[this.polygonCount];
    for (int i = 0; i < this.polygonCount; i++) {
      // Each entry is one polygon's vertex count, e.g. 3 for every triangle.
      strips[i] = this.polygons[i].points.length;
    }
    return strips;
  }

  public int getNumberOfPolygons()
  {
    return this.polygonCount;
  }

  public int getNumberOfPoints()
  {
    return this.pointCount;
  }

  public Point3d[] getPoints()
  {
    // Concatenates vertices in polygon order; the array holds the same Point3d objects the
    // polygons use.
    Point3d[] points = new Point3d[this.pointCount];
    int start = 0;
    for (int j = 0; j < this.polygonCount; j++) {
      Polygon polygon = this.polygons[j];
      java.lang.System.arraycopy(polygon.points, 0, points, start,
          polygon.points.length);
      start += polygon.points.length;
    }
    return points;
  }

  public void removePolygon(int index)
  {
    Polygon polygon = this.polygons[index];
    this.pointCount -= polygon.points.length;

    // num counts the polygons after index: with 5 polygons and index 1, slots 2 to 4 shift to 1 to
    // 3 and slot 4 is cleared.
    int num = this.polygonCount - index - 1;
    if (num > 0) {
      java.lang.System.arraycopy(this.polygons, index + 1, this.polygons,
          index, num);
    }
    this.polygons[(--this.polygonCount)] = null;

    // Extending can only grow a box, so removal discards it for a full rebuild.
    this.boundingBox = null;
    this.volume = -1.0D;
    this.polygonOctree = null;
    this.polygonBintree = null;
  }

  public void getBox(Point3d min, Point3d max)
  {
    // Reads the polygon at the cursor without a range check.
    this.polygons[this.cursor].getBox(min, max);
  }

  public Point3d getBoxMin(int index)
  {
    return this.polygons[index].getMin();
  }

  public Point3d getBoxMax(int index)
  {
    return this.polygons[index].getMax();
  }

  public void getBox(int index, Point3d min, Point3d max)
  {
    this.polygons[index].getBox(min, max);
  }

  public Vector3d getNormal()
  {
    return this.polygons[this.cursor].getNormal();
  }

  public Vector3d getNormal(int index)
  {
    return this.polygons[index].getNormal();
  }

  public Point3d[] getPolygon()
  {
    return this.polygons[this.cursor].points;
  }

  public Point3d[] getPolygon(int index)
  {
    return this.polygons[index].points;
  }

  public Polygon getPolygonObject(int index)
  {
    return this.polygons[index];
  }

  public void getPolygon(Point3d[] array)
  {
    getPolygon(this.cursor, array);
  }

  public void getPolygon(int index, Point3d[] array)
  {
    // An index past the last polygon copies nothing; array must hold at least that polygon's
    // vertex count.
    if (index < this.polygonCount) {
      Point3d[] pnt = this.polygons[index].points;
      java.lang.System.arraycopy(pnt, 0, array, 0, pnt.length);
    }
  }

  public void transform(Transform3D transform)
  {
    // Points are transformed in place, so arrays from getPoints or a copied brep see the new
    // coordinates.
    if (this.boundingBox != null) {
      this.boundingBox.transform(transform);
    }
    for (int i = 0; i < this.polygonCount; i++) {
      this.polygons[i].applyTransform(transform);
    }
    this.volume = -1.0D;
    this.polygonOctree = null;
    this.polygonBintree = null;
  }

  private void computeBoundingBox()
  {
    if (this.boundingBox == null) {
      this.boundingBox = new javax.media.j3d.BoundingBox(minCorner, maxCorner);
    }
    for (int i = 0; i < this.polygonCount; i++) {
      extendBoundingBox(this.polygons[i].points);
    }
  }

  private void extendBoundingBox(Point3d[] points)
  {
    for (int i = 0; i < points.length; i++) {
      // combine widens the box to include each point.
      this.boundingBox.combine(points[i]);
    }
  }

  public javax.media.j3d.BoundingBox getBoundingBox()
  {
    if (this.boundingBox == null) {
      computeBoundingBox();
    }
    return this.boundingBox;
  }

  public void getBoundingBox(Point3d min, Point3d max)
  {
    getBoundingBox().getLower(min);
    getBoundingBox().getUpper(max);
  }

  /**
   * Nested polygon type, separate from the package's Polygon class, passed to the octree and
   * bintree as their node type.
   */
  public static final class Polygon
    implements BintreeNode, OctreeNode
  {
    private final Point3d[] points;
    private Vector3d normal = null;
    private Point3d min = null;
    private Point3d max = null;

    private Polygon(Point3d[] points, Vector3d normal, Point3d min, Point3d max)
    {
      this.points = points;
      this.normal = normal;
      // Bounds are copied so they do not follow later changes to the caller's points; the points
      // array and normal are kept by reference.
      this.min = (min != null ? new Point3d(min) : null);
      this.max = (max != null ? new Point3d(max) : null);
    }

    public Point3d[] getPoints()
    {
      return this.points;
    }

    public void getBox(Point3d lowerLeft, Point3d upperRight)
    {
      if (this.min == null) {
        computeBounds();
      }
      lowerLeft.set(this.min);
      upperRight.set(this.max);
    }

    public Point3d getMin()
    {
      if (this.min == null) {
        computeBounds();
      }
      return this.min;
    }

    public Point3d getMax()
    {
      if (this.max == null) {
        computeBounds();
      }
      return this.max;
    }

    private void computeBounds()
    {
      // Starts from the first vertex, so at least one point is required. The else-if holds because
      // min never exceeds max: x values 2, 5, 1 give min 1 and max 5.
      this.min = new Point3d(this.points[0]);
      this.max = new Point3d(this.points[0]);
      for (int i = 1; i < this.points.length; i++) {
        Point3d p = this.points[i];
        if (p.x < this.min.x)
          this.min.x = p.x;
        else if (p.x > this.max.x) {
          this.max.x = p.x;
        }
        if (p.y < this.min.y)
          this.min.y = p.y;
        else if (p.y > this.max.y) {
          this.max.y = p.y;
        }
        if (p.z < this.min.z)
          this.min.z = p.z;
        else if (p.z > this.max.z)
          this.max.z = p.z;
      }
    }

    private void applyTransform(Transform3D transform)
    {
      for (int i = 0; i < this.points.length; i++) {
        transform.transform(this.points[i]);
      }
      // Transforming a Vector3d ignores translation, so the normal is only rotated or scaled and
      // is not renormalised here.
      if (this.normal != null) {
        transform.transform(this.normal);
      }
      // Bounds are recomputed only if they already existed; otherwise they stay uncomputed until
      // requested.
      if (this.min != null || this.max != null) {
        computeBounds();
      }
    }

    public synchronized Vector3d getNormal()
    {
      // Computed once from the first three vertices, normalised through GeomUtils and cached;
      // synchronized so concurrent callers on one polygon do not both compute it.
      if (this.normal == null) {
        this.normal = new Vector3d(0.0D, 0.0D, 1.0D);
        GeomUtils.triangleCrossProduct(this.points[0], this.points[1],
            this.points[2], this.normal);
        GeomUtils.safeNormalize(this.normal);
      }
      return this.normal;
    }
  }
}
