package com.renlerex.sae.geometry;

import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.sai.geometry.IHalfspace;
import com.renlerex.sai.geometry.IPlane;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Represents a halfspace, i.e., the space left to the x-y-plane when the x-y-plane is transformed using a TransformationMatrix. The halfspace is infinite.
 */
@ExtensionInterface
public class Halfspace extends GEntity implements IHalfspace {

  private static final long serialVersionUID = 2773911556006865687L;
  /**
   * Half the side of the square profile. The profile spans -500000 to 500000 on both local axes of
   * the z = 0 plane.
   */
  protected static final double INF = 500000;
  /**
   * The route end point is scaled by this, so the extrusion runs 100000000 units along its
   * direction.
   */
  protected static final double ROUTE_INF = 100000000;

  protected Point normal;
  protected Point pt;

  /**
   * Version of the serialized form; streams with version 0 get their normal corrected when read.
   */
  private int versionOnStream = 1;

  /**
   * The route of a halfspaces can be relative or global.
   */
  public boolean isRelative = true;

  /**
   * Creates a new Halfspace. For use only when implementing external plugin. Set the parameters by
   * {@link Halfspace#set(Tuple3d, Tuple3d, TransformationMatrix)}.
   */
  public Halfspace() {
    // Leaves pt and normal null until set is called.
    super(null, "Halfspace");
  }

  /**
   * Creates a new Halfspace.
   *
   * @param normal
   *          The normal direction of halfspace
   * @param point
   *          A point on the halfspace
   * @param m
   *          The matrix representing the halfspace
   */
  public Halfspace(Tuple3d normal, Tuple3d point, TransformationMatrix m) {
    super(null, "Halfspace");
    set(normal, point, m);
    setPresentationType(NO_PRESENTATION);
  }

  /**
   * Sets this halfspace.
   *
   * @param normal
   *          The normal direction of halfspace
   * @param point
   *          A point on the halfspace
   * @param m
   *          The matrix representing the halfspace
   */
  public void set(Tuple3d normal, Tuple3d point, TransformationMatrix m) {
    // The point and normal are copied into new Points, so later changes to the caller's tuples do
    // not reach this halfspace. All three hash inputs change here, so the cached hash is reset.
    setTransformation(m);
    this.pt = new Point(point);
    this.normal = new Point(normal);
    resetGeometryHashValue();
  }

  /**
   * Creates a new Halfspace
   *
   * @param a
   *          Plane parameter a.
   * @param b
   *          Plane parameter b.
   * @param c
   *          Plane parameter c.
   * @param d
   *          Plane parameter d.
   */
  public Halfspace(double a, double b, double c, double d) {
    super(null, "Halfspace");

    // Plane convention is a*x + b*y + c*z = d. For example, a=0, b=0, c=2, d=4 gives point (0,0,2)
    // and direction (0,0,1).
    Point point = getHalfspacePoint(a, b, c, d, new Point());
    Vector3d direction = getHalfspaceClipDirection(a, b, c, d);

    TransformationMatrix m = new TransformationMatrix(SolidOps.createTransform(point, direction));

    // Get the plane for the halfspace by applying the initial plane transformation on direction.
    getHalfspaceClipDirectionFromPlaneTransformation(direction, m);

    // direction was overwritten with the transformed z-axis, so the stored normal follows the
    // matrix rather than the raw (a,b,c).
    setTransformation(m);
    this.pt = point;
    this.normal = new Point(direction);
    setPresentationType(NO_PRESENTATION);
  }

  public Point getNormal() {
    return normal;
  }

  @Override
  public IBrep getBrep() {
    return null;
  }

  /**
   * Checks if the halfspace is relative to the building or to the world coordinate system.
   *
   * @return Whether this Halfspace is relative.
   */
  public boolean isRouteRelative() {
    return isRelative;
  }

  /**
   * Set the relativity relative to the world coordinate system.
   *
   * @param isRelative
   *          whether this Halfspace is relative
   */
  public void setRouteRelative(boolean isRelative) {
    this.isRelative = isRelative;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public IPlane getPlane() {
    return null;
  }

  @Override
  public void setPlane(IPlane plane) {

  }

  @Override
  public IVector getPlaneNormal() {
    return normal;
  }

  /**
   * Stores the given instance itself, so later changes to that Point change this normal.
   */
  public void setNormal(Point normal) {
    this.normal = normal;
    resetGeometryHashValue();
  }

  public Point getPoint() {
    return pt;
  }

  /**
   * Creates single horizontal point array to be used as the Java 3d profile. The two points at the
   * ends are duplicates by convention, to make the profile polygon valid.
   *
   * @param transform
   *          Transform applied to the points.
   * @return Three dimensional point array.
   */
  protected Point[] getTransformedProfile(Transform3D transform) {
    // Five corners with the first repeated last to close the square.
    Point[] points = { new Point(-1 * INF, -1 * INF, 0), new Point(INF, -1 * INF, 0),
        new Point(INF, INF, 0), new Point(-1 * INF, INF, 0), new Point(-1 * INF, -1 * INF, 0) };
    if (transform != null) {
      for (int i = 0; i < points.length; i++) {
        transform.transform(points[i]);
      }
    }

    return points;
  }

  /**
   * Creates a vertical point array to be used as the Java 3d extrusion route.
   *
   * @param transform
   *          Transform to be applied to the points.
   * @return Three dimensional point array.
   */
  protected Point[] getTransformedRoute(Transform3D transform) {
    // Compares the normal with the transformed model z-axis to choose the route direction.
    Vector3d worldUpDirection = new Vector3d(getNormal());
    Vector3d modelUpDirection = new Vector3d(0, 0, 1);
    getTransformation().transform(modelUpDirection);

    Point[] points = { new Point(0, 0, 0), new Point(0, 0, 1) };
    double dot = worldUpDirection.dot(modelUpDirection);
    // Nearly perpendicular (|dot| < 0.001): the route follows the normal. Clearly opposite: the
    // route goes along -z. Otherwise it stays +z.
    if (Math.abs(dot) < 0.001) {
      points[1].set(getNormal());
    } else if (dot < -0.001) {
      points[1].z = -1; // end point in down direction
    }

    // Extrude with a big enough value.
    points[1].scale(ROUTE_INF);
    if (transform != null) {
      transform.transform(points[0]);
      transform.transform(points[1]);

      // In the following, the extrusion route is transformed back to the origin.
      // The profile will be transformed to keep the geometry intact.
      // Changing the profile would be more complicated, because it's first placed into the
      // horizontal plane and then rotated to the correct plane.
      worldUpDirection.sub(points[1], points[0]);
      // The translation is dropped and only the route vector is kept. For example, transformed
      // ends (5,0,0) and (5,0,1e8) become (0,0,0) and (0,0,1e8).
      points[0].set(0, 0, 0);
      points[1].set(worldUpDirection);
    }

    return points;
  }

  @Override
  protected GeometryArray createGeometryArray() {
    return (GeometryArray) createHalfspaceGeometry(getGlobalTransformation());
  }

  /**
   * Generates the geometric data of this halfspace.
   *
   * @param transform
   *          World transform
   * @return Java 3d geometry for this halfspace
   */
  public Geometry createHalfspaceGeometry(Transform3D transform) {
    Point[] path = getTransformedRoute(transform);
    Point[] profile = getTransformedProfile(transform);
    return GeometryFactory.getInstance().createHalfspace(profile, path);
  }

  @Override
  public String getGeometryData() {
    return null;
  }

  /**
   * Returns the volume of the halfspace, which is infinite.
   *
   * @return Positive infinity.
   */
  @Override
  public double getVolume() {
    return Double.POSITIVE_INFINITY;
  }

  @Override
  public boolean isSimilar(Object o) {
    return false;
  }

  @Override
  protected long calculateGeometryHashValue() {
    // Normal, point and transformation are combined in this order; a different order gives
    // different hash values.
    long hashValue = GeometryCache.getHashValue(normal, 1000.0, 5381L);
    hashValue = GeometryCache.getHashValue(pt, hashValue);
    hashValue = GeometryCache.getHashValue(getTransformation(), hashValue);
    return hashValue;
  }

  @Override
  public boolean geometryEquals(GEntity obj) {
    if (!super.geometryEquals(obj)) {
      return false;
    }
    // Two deleted halfspaces count as equal whatever their fields hold.
    if (isDeleted() && obj.isDeleted()) {
      return true;
    }
    // The cast assumes obj is a Halfspace once super.geometryEquals has accepted it.
    final Halfspace o = (Halfspace) obj;
    if (this.isRelative != o.isRelative) {
      return false;
    }
    if (!objectsEqual(this.normal, o.normal)) {
      return false;
    }
    if (!objectsEqual(this.pt, o.pt)) {
      return false;
    }
    return true;
  }

  /**
   * Earlier the halfspace profile vertical distance to plane was inverted (up direction was going
   * down). Makes the normal match the transformed z-axis when a halfspace is read from an old
   * stream.
   */
  private void fixNormalFromTransformation() {
    // The transformed -z axis is normalized, then the normal is kept if it matches either that
    // axis or its negation within 0.0001.
    TransformationMatrix matrix = getTransformation();
    Vector3d vec = new Vector3d(0, 0, -1);
    matrix.transform(vec);
    vec.normalize();
    if (vec.epsilonEquals(normal, 0.0001)) {
      return;
    }

    // Neither direction matched, so the normal becomes the transformed +z axis.
    vec.negate();
    if (vec.epsilonEquals(normal, 0.0001)) {
      return;
    }
    normal.set(vec);// set normal to point to up by default
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Field initializers do not run during deserialization, so a stream without versionOnStream
    // reads it as 0.
    if (versionOnStream == 0) {
      fixNormalFromTransformation();
    }
    // Set again here because constructors do not run when reading from a stream.
    setPresentationType(NO_PRESENTATION);
  }

  /**
   * Returns the final Halfspace place by adding the given point to the point calculated by plane
   * parameters. A special case is handled when c is nearly 0. In that case z can't be calculated so
   * the point is taken on the y-axis instead.
   *
   * @param a
   *          Plane parameter a.
   * @param b
   *          Plane parameter b.
   * @param c
   *          Plane parameter c.
   * @param d
   *          Plane parameter d.
   * @param point
   *          Point to be added to the halfspace location point.
   * @return Point on the halfplane.
   */
  protected Point getHalfspacePoint(double a, double b, double c, double d, Tuple3d point) {
    // Calculate halfspace point on xy-plane by default.
    // Use smaller value to define that the plane is nearly vertical.
    double epsilon = 0.001;
    // With |c| <= 0.001, the y-intercept is used, or the x-intercept when |b| <= 0.001 as well.
    // For example, a=0, b=2, c=0, d=6 gives (0,3,0)
    // before point is added.
    Point vec = null;
    // z = (-a*x -b*y +d) / c
    if (Math.abs(c) > epsilon) {
      vec = new Point(0, 0, d / c);
    } else if (Math.abs(b) > epsilon) {
      // y = (-a*x -c*z +d) / b
      vec = new Point(0, d / b, 0);
    } else {
      // x = (-b*y -c*z +d) / a
      vec = new Point(d / a, 0, 0);
    }
    vec.add(point);
    return vec;
  }

  /**
   * Returns direction from the Plane parameters.
   *
   * @param a
   *          Plane parameter a.
   * @param b
   *          Plane parameter b.
   * @param c
   *          Plane parameter c.
   * @param d
   *          Plane parameter d.
   * @return Returns a normalized vector with direction presented by plane parameters.
   */
  protected Vector3d getHalfspaceClipDirection(double a, double b, double c, double d) {
    // Example: (0,3,4) normalizes to (0,0.6,0.8).
    Vector3d direction = new Vector3d(a, b, c);
    direction.normalize();
    return direction;
  }

  /**
   * Sets the direction to the normalized z-axis transformed by the given transformation.
   *
   * @param direction
   *          Vector that receives the direction of the Plane.
   * @param m
   *          Transformation to apply to halfspace.
   */
  protected void getHalfspaceClipDirectionFromPlaneTransformation(Vector3d direction,
      Transform3D m) {
    // The incoming value of direction is ignored and overwritten.
    direction.set(0, 0, 1);
    m.transform(direction);
    direction.normalize();
  }

}
