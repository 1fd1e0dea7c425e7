/*
 * Holds a polygon as an outer contour of points plus optional hole contours, and computes its area
 * as the outer contour's area minus each hole's area through GeomUtils.polygonArea. Several
 * IPolygon queries return null or a fixed origin, and setTransform does nothing.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sai.geometry.ICurve;
import com.renlerex.sai.geometry.IPolygon;
import com.renlerex.sai.geometry.ITransform;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

@ExtensionInterface
public class Polygon
  implements IPolygon, Serializable
{
  static final long serialVersionUID = 2963701249045638610L;
  protected Point[] outer;
  /**
   * Raw list whose elements are Point[] hole contours; null and empty both mean no holes, and
   * addHole creates it on first use.
   */
  protected List holes;

  public Polygon()
  {
  }

  public Polygon(Point[] outer)
  {
    this.outer = outer;
  }

  public Polygon(Point[] outer, List holes)
  {
    this.outer = outer;
    this.holes = holes;
  }

  public Point[] getOuterContour()
  {
    return this.outer;
  }

  public IVector[] getVertices()
  {
    // Returns the same array as getOuterContour, so changes to it alter this polygon.
    return this.outer;
  }

  public double getArea()
  {
    double area = GeomUtils.polygonArea(this.outer);
    if ((this.holes != null) && (this.holes.size() != 0)) {
      for (Point[] hole : (List<Point[]>)this.holes) {
        area -= GeomUtils.polygonArea(hole);
      }
    }
    return area;
  }

  public IObject getObjectParent()
  {
    return null;
  }

  public ITransform getTransform()
  {
    return null;
  }

  public ICurve getXYProjection()
  {
    return null;
  }

  public IVector getNormal()
  {
    return null;
  }

  public void setOuterContour(Point[] vectors)
  {
    this.outer = vectors;
  }

  public void setVertices(IVector[] vectors)
  {
    Point[] points = new Point[vectors.length];
    // arraycopy throws ArrayStoreException if any element is not a Point.
    java.lang.System.arraycopy(vectors, 0, points, 0, vectors.length);
    setOuterContour(points);
  }

  public void setTransform(ITransform transform)
  {
  }

  public boolean hasHoles()
  {
    if ((this.holes == null) || (this.holes.size() == 0)) {
      return false;
    }
    return true;
  }

  public int getNumHoles()
  {
    if (this.holes == null) {
      return 0;
    }
    return this.holes.size();
  }

  public List getHoles()
  {
    return this.holes;
  }

  public void setHoles(List holes)
  {
    this.holes = holes;
  }

  public void addHole(Point[] hole)
  {
    if (this.holes == null) {
      this.holes = new Vector();
    }
    this.holes.add(hole);
  }

  public Point[] getHole(int index)
  {
    // Requires holes to exist; with a null list this throws NullPointerException.
    return (Point[])this.holes.get(index);
  }

  public IVector getLocation()
  {
    return new Point(0.0D, 0.0D, 0.0D);
  }

  public void clearHoles()
  {
    // Replacing with null rather than emptying leaves a list obtained through getHoles or given to
    // setHoles untouched.
    this.holes = null;
  }

  public boolean isValid()
  {
    // Requires the outer contour to be set; the outer contour and each hole need at least three
    // points.
    if (this.outer.length < 3) {
      return false;
    }
    if (this.holes != null) {
      for (int i = 0; i < this.holes.size(); i++) {
        if (((Point[])this.holes.get(i)).length < 3) {
          return false;
        }
      }
    }
    return true;
  }
}
