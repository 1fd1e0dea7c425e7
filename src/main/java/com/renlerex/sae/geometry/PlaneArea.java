/*
 * Groups the triangles of an entity's mesh by the plane they lie in and sums the triangle area
 * found on each plane. The constructor turns a point and unit normal into plane coefficients
 * scaled so that coplanar triangles give matching values, and equals compares those coefficients
 * within 1e-9. getPlaneAreas walks the triangles, folds each normal to non-negative z, merges it
 * into a stored plane or stores a new one, adds the triangle's area, and returns the planes with
 * the largest area first.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Point4i;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class PlaneArea implements Comparable<PlaneArea>
{
  private final Point point;
  private final Vector3d normal;
  private final Point4d plane;
  private final int hash;
  /**
   * Accumulated by getPlaneAreas; hashCode and equals ignore it, so it can change while the object
   * is a map key.
   */
  private double area = 0.0;

  public PlaneArea(Point point, Vector3d normal)
  {
    this.point = point;
    this.normal = normal;
    // d is the plane's offset, the dot product of point and normal. Example: normal (0,0,1)
    // through (0,0,5) gives d = 5 and plane (0,0,1,-5), scaled by 1/5 to (0,0,0.2,-1), which every
    // point of that plane reproduces.
    double d = point.x * normal.x + point.y * normal.y + point.z * normal.z;
    // Near-zero offsets snap to zero, so planes through the origin skip the division below and
    // keep the raw normal as coefficients.
    if (Math.abs(d) < 1e-9) {
      d = 0.0;
    }
    this.plane = new Point4d(normal.x, normal.y, normal.z, -d);
    if (d != 0.0) {
      this.plane.scale(1.0 / d);
    }
    this.hash = new Point4i((int) (this.plane.x * 1e9),
                            (int) (this.plane.y * 1e9),
                            (int) (this.plane.z * 1e9),
                            (int) (this.plane.w * 1e9)).hashCode();
  }

  public double getArea()
  {
    return area;
  }

  public void setArea(double area)
  {
    this.area = area;
  }

  public Vector3d getNormal()
  {
    return normal;
  }

  public Point getPoint()
  {
    return point;
  }

  public int hashCode()
  {
    return hash;
  }

  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    PlaneArea other = (PlaneArea) obj;
    if (this.plane == null) {
      if (other.plane != null) {
        return false;
      }
    } else if (!this.plane.epsilonEquals(other.plane, 1e-9)) {
      return false;
    }
    return true;
  }

  public int compareTo(PlaneArea o)
  {
    if (o != null) {
      // Arguments are swapped so larger areas sort first: areas 3 and 5 order as 5, then 3.
      return Double.compare(o.area, this.area);
    }
    return 0;
  }

  public static PlaneArea[] getPlaneAreas(SEntity entity)
  {
    return getPlaneAreas(entity, true);
  }

  public static PlaneArea[] getPlaneAreas(SEntity entity, boolean sortedUp)
  {
    TriangleIterator iterator = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(entity);
    // An entity with no triangles yields an empty array.
    if (!iterator.hasNext()) {
      return new PlaneArea[0];
    }
    Vector3d v1 = new Vector3d();
    Vector3d v2 = new Vector3d();
    Vector3d normal = new Vector3d();

    Point3d p1 = new Point3d();
    Point3d p2 = new Point3d();
    Point3d p3 = new Point3d();

    Map<PlaneArea, PlaneArea> map = new HashMap<PlaneArea, PlaneArea>(
        31);
    while (iterator.hasNext())
    {
      iterator.next(p1, p2, p3);
      v1.sub(p2, p1);
      v2.sub(p3, p1);
      normal.cross(v1, v2);
      double areaSq = normal.lengthSquared();
      // The cross product's length is twice the triangle's area, so only triangles with area above
      // 50 (length above 100) are counted.
      if (areaSq > 10000.0)
      {
        normal.normalize();
        // Flipping to non-negative z lets both windings of one plane share a single normal.
        if (normal.z < 0.0) {
          normal.negate();
        }
        // With sortedUp, faces whose normal z is at most 0.001, the vertical ones, are dropped;
        // the flag does not affect sort order.
        if ((!sortedUp) || (normal.z > 0.001))
        {
          PlaneArea area = new PlaneArea(new Point(p1), new Vector3d(normal));
          PlaneArea area2 = null;
          // A match is found by calling equals on every stored plane rather than by hash lookup.
          for (PlaneArea existing : map.values()) {
            if (existing.equals(area)) {
              area2 = existing;
              break;
            }
          }
          if (area2 != null) {
            area = area2;
          } else {
            map.put(area, area);
          }
          // When a match was found, area is the stored instance, so the triangle's area
          // accumulates there.
          area.area += Math.sqrt(areaSq) / 2.0;
        }
      }
    }
    Collection c = map.values();
    PlaneArea[] areas = (PlaneArea[]) c.toArray(new PlaneArea[c.size()]);
    Arrays.sort(areas);
    return areas;
  }
}
