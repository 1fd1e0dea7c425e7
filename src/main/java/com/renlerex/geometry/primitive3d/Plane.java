package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.algorithms.PlaneUtils;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class Plane {

  /**
   * Constructors and setters copy values in with set(), so later changes to a caller's vectors do
   * not move the plane.
   */
  private final MVector3d point;

  private final MVector3d normal;

  public Plane() {
    point = MVector3d.create();
    normal = MVector3d.create();
  }

  public Plane(Plane other) {
    point = MVector3d.create();
    point.set(other.point);
    normal = MVector3d.create();
    normal.set(other.normal);
  }

  public Plane(Vector3d point, Vector3d normal) {
    this.point = MVector3d.create();
    this.point.set(point);
    this.normal = MVector3d.create();
    this.normal.set(normal);
  }

  /**
   * The normal is (p1 - p0) x (p2 - p0) and is not normalized. For example, (0,0,0), (1,0,0),
   * (0,1,0) give (0,0,1). Points beyond the third are ignored.
   */
  public Plane(Vector3d[] triangle) {
    // Only compute the plane if at least three points are given
    if (triangle.length > 2) {
      // With fewer than three points, point and normal keep the values of MVector3d.create().
      point = MVector3d.create();
      point.set(triangle[0]);
      MVector3d v01 = MVector3d.create(triangle[1]);
      v01.subtract(triangle[0]);
      MVector3d v02 = MVector3d.create(triangle[2]);
      v02.subtract(triangle[0]);
      normal = MVector3d.create();
      normal.set(v01);
      normal.cross(v02);
    } else {
      point = MVector3d.create();
      normal = MVector3d.create();
    }
  }

  public void set(Plane other) {
    point.set(other.point);
    normal.set(other.normal);
  }

  public void set(Vector3d point, Vector3d normal) {
    this.point.set(point);
    this.normal.set(normal);
  }

  /**
   * Returns the internal vector itself, so changes made through it move the plane.
   */
  public MVector3d getPoint() {
    return point;
  }

  public void setPoint(Vector3d point) {
    this.point.set(point);
  }

  public Vector3d getNormal() {
    return normal;
  }

  public void setNormal(Vector3d normal) {
    this.normal.set(normal);
  }

  /**
   * This is the dot product of point and normal. It equals a distance only for a unit normal:
   * point (0,0,2) with normal (0,0,2) gives 4, not 2.
   */
  public double getSignedDistanceFromOrigin() {
    return point.getDotProduct(normal);
  }

  public double distanceSigned(Vector3d point) {
    return PlaneUtils.pointPlaneDistanceSigned(point, this.point, normal);
  }

  public double distance(Vector3d point) {
    return PlaneUtils.pointPlaneDistance(point, this.point, normal);
  }

  public char isOnPlane(Vector3d point, double threshold) {
    return PlaneUtils.pointOnPlane3d(point, this.point, normal, threshold);
  }

  public boolean projectPointOnPlane(Vector3d point, MVector3d projectionResult) {
    return PlaneUtils.projectPointOnPlane(point, this.point, normal, projectionResult);
  }

  /**
   * The other plane's point must lie within distanceEpsilon of this plane, measured against this
   * plane's normal.
   */
  public boolean equals(Plane plane, double distanceEpsilon, double normalEpsilon) {
    return normalEquals(plane, normalEpsilon)
           && PlaneUtils.pointPlaneDistance(plane.point, point, normal) <= distanceEpsilon;
  }

  public boolean normalEquals(Plane plane, double normalEpsilon) {
    return normal.equalsWithTolerance(plane.normal, normalEpsilon);
  }

  /**
   * Project point coordinates to this plane.
   *
   * @param vertices The points to project.
   * @return The projected points.
   */
  public Vector3d[] projectToPlane(Vector3d[] vertices) {
    MVector3d[] projectedPoints = new MVector3d[vertices.length];
    for (int i = 0; i < vertices.length; i++) {
      Vector3d v = vertices[i];
      MVector3d projectedPoint = MVector3d.create();
      PlaneUtils.projectPointOnPlane(v, point, normal, projectedPoint);
      projectedPoints[i] = projectedPoint;
    }
    return projectedPoints;
  }
}
