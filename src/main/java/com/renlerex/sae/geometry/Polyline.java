/*
 * A polyline entity whose outer point curve, drawing style and weight are kept in redox
 * properties, with planar boolean operations built on java.awt Area. add, subtract and intersect
 * turn each curve into an Area through LayoutPlugin, combine them, then walk the resulting path
 * back into closed point contours or new Polyline objects. Static helpers test and flip winding
 * order, and instance methods produce a global-space copy of the points, a space-separated text
 * form and a projection onto a plane.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.PointListProperty;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.geometry.IPlane;
import com.renlerex.sai.geometry.IPolyline;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class Polyline extends GEntity implements IPolyline {
  // (0) Data
  static final long serialVersionUID = 3227724065193376386L;

  /**
   * Every method here reads these points through getOuterCurve, so that curve is the geometry this
   * class works on.
   */
  public PointListProperty points = new PointListProperty(this);
  /**
   * Style and weight both default to 1 and are written as the first two tokens of getGeometryData.
   */
  public IntegerProperty style = new IntegerProperty(this, 1);
  public IntegerProperty weight = new IntegerProperty(this, 1);

  // (1) Constructor
  public Polyline(Entity aSiblingIndex) {
    super(aSiblingIndex, "Polyline");
  }

  public Polyline(Entity aSiblingIndex, Point[] somePoints) {
    this(aSiblingIndex);
    points.setValue(somePoints);
  }

  /**
   * Each point is copied before the global transform is applied, so the stored curve is left in
   * local coordinates; with no outer curve the result is null.
   */
  public Point[] getGlobalPoints() {
    Transform3D t = new Transform3D(getGlobalTransformation());
    Point[] pts = points.getOuterCurve();
    if (pts != null) {
      Point[] globalPts = new Point[pts.length];
      for (int i = 0; i < pts.length; i++) {
        globalPts[i] = new Point(pts[i]);
        t.transform(globalPts[i]);
      }
      return globalPts;
    } else {
      return null;
    }
  }

  // (2) Methods
  @Override
  public double getVolume() {
    return 0; // Polylines have no volume
  }

  @Override
  public String getGeometryData() {
    Point[] pts = points.getOuterCurve();
    if (pts == null) {
      pts = new Point[0];
    }
    // The text is style, weight, point count, then each point, each followed by a space; style 1,
    // weight 1 and two points give "1 1 2 p0 p1 ", and a missing curve gives "1 1 0 ".
    String s =
        style.getValue() + " " + weight.getValue() + " " + new Integer(pts.length).toString() + " ";
    for (int i = 0; i < pts.length; i++) {
      s += pts[i].toString() + " ";
    }
    return s;
  }

  public boolean isCounterclockwise() {
    Point[] pts = points.getOuterCurve();
    return isCounterclockwise(pts);
  }

  /**
   * Adds up the z component of the cross product of each edge with the next, wrapping with modulo
   * n; for the square (0,0),(1,0),(1,1),(0,1) every term is 1, the sum is 4 and the result is
   * true. An empty array sums to 0 and returns false.
   */
  public static boolean isCounterclockwise(Point[] pts) {
    double tArea = 0;
    int n = pts.length;
    for (int i = 0; i < n; i++) {
      int k = (i + 1) % n;
      int k2 = (i + 2) % n;
      tArea += (pts[k].x - pts[i].x) * (pts[k2].y - pts[k].y) - (pts[k].y - pts[i].y) * (pts[k2].x
          - pts[k].x);
    }
    return (tArea > 0); // y pointing up
  }

  /**
   * When reversal is needed, a new array holds the same Point objects in reverse order; an array
   * that is already counterclockwise is returned as it is.
   */
  public static Point[] toCounterclockwise(Point[] pts) {
    if (!isCounterclockwise(pts)) {
      int size = pts.length;
      Point[] ps = new Point[size];
      for (int i = 0; i < size; i++) {
        ps[size - i - 1] = pts[i];
      }
      return ps;
    } else {
      return pts;
    }
  }

  public void toCounterclockwise() {
    Point[] pts = points.getOuterCurve();
    points.setValue(toCounterclockwise(pts), true); // force writing
  }

  private Area toArea() {
    return pointsToArea(points.getOuterCurve());
  }

  private static Area pointsToArea(Point[] ps) {
    return LayoutPlugin.polygonToArea(ps);

  }

  /**
   * Walks the path with an identity transform: a MOVETO records a contour start, MOVETO and LINETO
   * each append a point, and SEG_CLOSE emits the buffered contour and clears the buffer. Other
   * segment types add no points, and the new Polylines get a null sibling entity.
   */
  public static Polyline[] areaToPolylines(Area a) {
    if (a == null) {
      return new Polyline[]{};
    }

    double[] coords = new double[6];
    PathIterator pi = a.getPathIterator(new AffineTransform());
    List buffer = new ArrayList();
    List pls = new ArrayList();
    Point lastMoveTo = new Point(0.0, 0.0, 0.0);
    Point currentPoint = new Point();
    while (!pi.isDone()) {
      int pathSegmentType = pi.currentSegment(coords);
      if (pathSegmentType == PathIterator.SEG_CLOSE) {
        // Each emitted contour is closed explicitly, so MOVETO (0,0), LINETO (4,0), LINETO (4,3),
        // CLOSE yields (0,0),(4,0),(4,3),(0,0).
        if ((currentPoint.x != lastMoveTo.x) || (currentPoint.y != lastMoveTo.y)) {
          buffer.add(lastMoveTo);
        }
        Iterator it = buffer.iterator();
        int i = 0;
        int size = buffer.size();
        Point[] points = new Point[size];
        for (i = 0; i < size; i++) {
          points[i] = (Point) it.next();
        }
        buffer = new ArrayList();
        pls.add(new Polyline(null, points));
      }
      if ((pathSegmentType == PathIterator.SEG_LINETO) || (pathSegmentType
          == PathIterator.SEG_MOVETO)) {
        if (pathSegmentType == PathIterator.SEG_MOVETO) {
          lastMoveTo = new Point(coords[0], coords[1], 0.0);
        }
        buffer.add(new Point(coords[0], coords[1], 0.0));
        currentPoint = new Point(coords[0], coords[1], 0.0);
      }
      pi.next();
    }
    return (Polyline[]) pls.toArray(new Polyline[pls.size()]);
  }

  /**
   * Uses the same path walk and closing rule as the Polyline version but returns raw point arrays
   * without creating entities.
   */
  public static Point[][] areaToPolylines(Area a, boolean closeContour) {
    if (a == null) {
      return new Point[][]{};
    }
    double[] coords = new double[6];
    PathIterator pi = a.getPathIterator(new AffineTransform());
    List buffer = new ArrayList();
    List pls = new ArrayList();
    Point lastMoveTo = new Point(0.0, 0.0, 0.0);
    Point currentPoint = new Point();
    while (!pi.isDone()) {
      int pathSegmentType = pi.currentSegment(coords);
      if (pathSegmentType == PathIterator.SEG_CLOSE) {
        if ((currentPoint.x != lastMoveTo.x) || (currentPoint.y != lastMoveTo.y)) {
          buffer.add(lastMoveTo);
        }
        Iterator it = buffer.iterator();
        int i = 0;
        int size = buffer.size();
        Point[] points = new Point[size];
        for (i = 0; i < size; i++) {
          points[i] = (Point) it.next();
        }
        buffer = new ArrayList();
        pls.add(points);
      }
      if ((pathSegmentType == PathIterator.SEG_LINETO) || (pathSegmentType
          == PathIterator.SEG_MOVETO)) {
        if (pathSegmentType == PathIterator.SEG_MOVETO) {
          lastMoveTo = new Point(coords[0], coords[1], 0.0);
        }
        buffer.add(new Point(coords[0], coords[1], 0.0));
        currentPoint = new Point(coords[0], coords[1], 0.0);
      }
      pi.next();
    }
    return (Point[][]) pls.toArray(new Point[][]{});

  }

  /**
   * The combined area can break into several contours or none, so the result is an array that may
   * be empty.
   */
  public Polyline[] add(Polyline pl) {
    Area a1 = toArea();
    a1.add(pl.toArea());
    return areaToPolylines(a1);
  }

  public Polyline[] subtract(Polyline pl) {
    Area a1 = toArea();
    a1.subtract(pl.toArea());
    return areaToPolylines(a1);

  }

  public Polyline[] intersect(Polyline pl) {
    Area a1 = toArea();
    a1.intersect(pl.toArea());
    return areaToPolylines(a1);

  }

  public static Point[][] subtract(Point[] pts1, Point[] pts2) {
    Area a1 = pointsToArea(pts1);
    a1.subtract(pointsToArea(pts2));
    return areaToPolylines(a1, true);
  }

  public static Point[][] intersect(Point[] pts1, Point[] pts2) {
    Area a1 = pointsToArea(pts1);
    a1.intersect(pointsToArea(pts2));
    return areaToPolylines(a1, true);
  }

  public static Point[][] add(Point[] pts1, Point[] pts2) {
    Area a1 = pointsToArea(pts1);
    a1.add(pointsToArea(pts2));
    return areaToPolylines(a1, true);
  }

  /**
   * A null area is replaced by an empty one; the given area is changed in place and also returned.
   */
  public static Area subtractFromArea(Area a, Polyline b) {
    if (a == null) {
      a = new Area();
    }
    a.subtract(b.toArea());
    return a;
  }

  public static double dot(Tuple3d v1, Tuple3d v2) {
    return (v1.x * v2.x + v1.y * v2.y + v1.z * v2.z);
  }

  /**
   * Like subtractFromArea, this changes and returns the given area, creating one when it is null.
   */
  public static Area addToArea(Area a, Polyline b) {
    if (a == null) {
      a = new Area();
    }
    a.add(b.toArea());
    return a;
  }

  public String pprint() {
    String result = new String("(");
    Point[] points = this.points.getOuterCurve();
    for (int i = 0; i < points.length; i++) {
      result += printPoint(points[i]) + " ";
    }
    result += ")";
    return result;
  }

  /**
   * Coordinates are rounded to whole numbers, so (1.4, 2.6, 0) prints as "(1 3 0)".
   */
  public static String printPoint(Tuple3d p) {
    return new String(
        "(" + Math.round(p.x) + " " + Math.round(p.y) + " " + Math.round(p.z) + ")");
  }

  @Override
  public boolean isSimilar(Object other) {
    return false;
  }

  @Override
  protected GeometryArray createGeometryArray() {
    throw new RuntimeException("getGeometryArray not yet implemented in" + getClass());
  }

  @Override
  protected long calculateGeometryHashValue() {
    System.out.println("Warning: Implementation of getGeometryHashValue function missing.");
    return 0L;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public IVector[] getPoints() {
    return this.points.getOuterCurve();
  }

  @Override
  public void setPoints(IVector[] polylinePoints) {
    // System.arraycopy stores each IVector into a Point array, so any element that is not a Point
    // causes an ArrayStoreException.
    Point[] convertedPoints = new Point[polylinePoints.length];
    System.arraycopy(polylinePoints, 0, convertedPoints, 0, polylinePoints.length);
    this.points.setValue(convertedPoints);
  }

  @Override
  public boolean isPlanar() {
    return true;
  }

  @Override
  public IPlane getHyperPlane() {
    return null;
  }

  /**
   * Lifts each point along z onto the plane n·p = d, keeping x and y; with n=(0,0,1), d=5 the
   * point (2,3,0) becomes (2,3,5). A zero n.z makes the division give an infinite or NaN z.
   */
  public void projectToPlane(Vector3d n, double d) {
    Point[] pts = points.getOuterCurve();
    double a = n.x;
    double b = n.y;
    double c = n.z;

    for (int i = 0; i < pts.length; i++) {
      // The test is exact equality, so only points exactly on the plane are skipped.
      if (dot(pts[i], n) != d) {
        pts[i].z = (d - a * pts[i].x - b * pts[i].y) / c;
      }
    }
    // The points are changed in place first and then written back through setValue.
    points.setValue(pts);
  }
}
