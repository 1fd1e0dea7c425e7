package com.renlerex.geometry.impl.algorithms;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.List;

/**
 * Set of {@code static} functions and constants for dealing with circles and
 * ellipses.
 */
@ExtensionInterface
public final class CircleUtils {

    /**
     * The default minimum number of points to represent a discretized circle.
     * Actual number is likely computed using {@link #getCirclePoints} with a
     * larger number.
     */
    public static final int MIN_ARC_POINTS = 10;

    /**
     * The default maximum number of points to represent a discretized circle.
     * Actual number is likely computed using {@link #getCirclePoints} with a
     * smaller number.
     */
    public static final int MAX_ARC_POINTS = 256;

    /**
     * The default maximum distance for visualizing a discretized circle in the
     * user interface.
     */
    public static final double MIN_ARC_DISTANCE = 0.002;

    /**
     * Define as a constant TWO_PI which is often used.
     */
    public static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Prevent of accidentally creating any instances of this class.
     */
    private CircleUtils() {
        // Does nothing.
    }

    /**
     * Computes an appropriate number of points representing a circle with a
     * given radius.
     * <p>
     * If radius is zero, minimum number of edges {@link #MIN_ARC_POINTS} is
     * used. If radius is large, maximum number of edges {@link #MAX_ARC_POINTS}
     * is used.
     *
     * @param radius
     *        Radius of the circle.
     * @return Number of circle points.
     */
    public static int getNumberOfCirclePoints(double radius) {
        return getNumberOfCirclePoints(radius,
                                       TWO_PI,
                                       MIN_ARC_DISTANCE,
                                       MIN_ARC_POINTS,
                                       MAX_ARC_POINTS);
    }

    /**
     * Computes an appropriate number of points representing an arc with a given
     * radius and subtending angle.
     * <p>
     * If radius is zero, minimum number of edges {@link #MIN_ARC_POINTS} is
     * used. If radius is large, maximum number of edges {@link #MAX_ARC_POINTS}
     * is used.
     *
     * @param radius
     *        Radius of the circle.
     * @param angle
     *        Subtending angle of the arc in radians.
     * @return Number of circle points.
     */
    public static int getNumberOfCirclePoints(double radius, double angle) {
        return getNumberOfCirclePoints(radius,
                                       angle,
                                       MIN_ARC_DISTANCE,
                                       MIN_ARC_POINTS,
                                       MAX_ARC_POINTS);
    }

    /**
     * Computes an appropriate number of points representing an arc with a given
     * radius, subtending angle and maximum distance of actual circle to this
     * visualization.
     * <p>
     * If radius is zero, minimum number of edges is used. If radius is large,
     * maximum number of edges is used.
     *
     * @param radius
     *        Radius of the circle.
     * @param angle
     *        Subtending angle of the arc in radians.
     * @param maxDist
     *        Maximum distance between actual circle and approximation.
     * @param minCount
     *        Minimum number of points.
     * @param maxCount
     *        Maximum number of points.
     * @return Number of circle points.
     */
    public static int getNumberOfCirclePoints(
            double radius,
            double angle,
            double maxDist,
            int minCount,
            int maxCount) {
        // Radius and angle are used as magnitudes, so a negative radius or a clockwise angle gives
        // the same count as its positive counterpart.
        double absRadius = Math.abs(radius); // negative value is not meaningful
        double absAngle = Math.abs(angle);

        // A zero radius skips the sagitta step and keeps minCount.
        int numPoints = minCount;
        if (absRadius > 0.0) {
            double sagittaAngle = AngleUtils.getSagittaAngle(absRadius,
                                                             maxDist);
            // One point per sagittaAngle step plus the closing point; e.g. an angle of 2π with a
            // sagitta angle of 0.1 gives (int) 62.83 + 1 = 63 points.
            numPoints = (int) (absAngle / sagittaAngle) + 1;
        }
        // maxCount is applied first, so minCount wins if it is larger than maxCount; a zero angle
        // gives 1 before clamping and then minCount.
        return Math.max(minCount, Math.min(maxCount, numPoints));
    }

    /**
     * Computes a point array representing circle using default tolerances.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param cx
     *        X-coordinate of circle center.
     * @param cy
     *        Y-coordinate of circle center.
     * @param radius
     *        Radius of the circle.
     * @return An array of points representing the circle.
     */
    public static MVector3d[] getCirclePoints(double cx, double cy, double radius) {
        return getEllipsePoints(cx, cy, radius, radius);
    }

    /**
     * Computes a point array representing ellipse using default tolerances.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param cx
     *        X-coordinate of ellipse center.
     * @param cy
     *        Y-coordinate of ellipse center.
     * @param rx
     *        radius1
     * @param ry
     *        radius2
     * @return An array of points representing the ellipse.
     */
    public static MVector3d[] getEllipsePoints(
            double cx, double cy, double rx, double ry) {

        // The count comes from the larger radius alone; the default counts keep numPoints at 10 or
        // more, so numPoints - 1 is never zero below.
        int numPoints = getNumberOfCirclePoints(Math.max(rx, ry));
        MVector3d[] points = new MVector3d[numPoints];

        for (int i = 0; i < numPoints; i++) {
            // Dividing by numPoints - 1 puts the last point at angle 2π, so the first and last
            // points coincide up to rounding and the polygon is closed.
            double angle = 2 * Math.PI * i / (numPoints - 1);
            MVector3d point = MVector3d.create();
            point.setX(cx + rx * Math.cos(angle));
            point.setY(cy + ry * Math.sin(angle));
            points[i] = point;
        }
        return points;
    }

    /**
     * Computes a point array representing arc using default tolerances.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param x1
     *        X-coordinate of arc first point.
     * @param y1
     *        Y-coordinate of arc first point.
     * @param x2
     *        X-coordinate of arc last point.
     * @param y2
     *        Y-coordinate of arc last point.
     * @param cx
     *        X-coordinate of the center of the circle whose arc slice
     *        (x1, y1) and (x2, y2) represent.
     * @param cy
     *        Y-coordinate of the center of the circle whose arc slice
     *        (x1, y1) and (x2, y2) represent.
     * @param r
     *        Radius of the circle whose arc slice (x1, y1) and (x2, y2)
     *        represent.
     * @param shortArc
     *        {@code true} to calculate the shorter part of the circle in
     *        case that (x1, y1) and (x2, y2) are the same (i.e. forming a
     *        "0-degree" angle).
     * @return An array of points representing the arc.
     */
    public static MVector3d[] getCirclePoints(double x1, double y1,
                                              double x2, double y2,
                                              double cx, double cy,
                                              double r, boolean shortArc) {
        return getEllipsePoints(x1, y1, x2, y2, cx, cy, r, r, shortArc);
    }

    /**
     * Computes a point array representing arc using default tolerances.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param x1
     *        X-coordinate of arc first point.
     * @param y1
     *        Y-coordinate of arc first point.
     * @param x2
     *        X-coordinate of arc last point.
     * @param y2
     *        Y-coordinate of arc last point.
     * @param cx
     *        X-coordinate of the center of the circle whose arc slice
     *        (x1, y1) and (x2, y2) represent.
     * @param cy
     *        Y-coordinate of the center of the circle whose arc slice
     *        (x1, y1) and (x2, y2) represent.
     * @param rx
     *        Radius of the circle whose arc slice (x1, y1) and (x2, y2)
     *        represent.
     * @param ry
     *        Radius of the circle whose arc slice (x1, y1) and (x2, y2)
     *        represent.
     * @param shortArc
     *        {@code true} to calculate the shorter part of the circle in
     *        case that (x1, y1) and (x2, y2) are the same (i.e. forming a
     *        "0-degree" angle).
     * @return An array of points representing the arc.
     */
    public static MVector3d[] getEllipsePoints(double x1, double y1, double x2, double y2,
                                               double cx, double cy, double rx, double ry,
                                               boolean shortArc) {
        double absRX = Math.abs(rx);
        double absRY = Math.abs(ry);
        double maxR = Math.max(absRX, absRY);
        // Calculate arc angles
        double alpha1 = Math.atan2(absRX * (y1 - cy), absRY * (x1 - cx));
        // Scaling each offset by the opposite radius gives the ellipse parameter t of x = cx +
        // rx·cos t, y = cy + ry·sin t, without dividing by a radius that may be zero.
        double alpha2 = Math.atan2(absRX * (y2 - cy), absRY * (x2 - cx));
        // We want alpha1 and alpha2 to be in range [0, 2pi], but atan2
        // returns range [-pi, pi]
        if (alpha1 < 0) {
            alpha1 += 2 * Math.PI;
        }
        if (alpha2 < 0) {
            alpha2 += 2 * Math.PI;
        }
        // After this alpha2 lies in [alpha1, alpha1 + 2π), so alpha2 - alpha1 is the
        // counterclockwise sweep from the first point to the second.
        if (alpha2 < alpha1) {
            alpha2 += 2 * Math.PI;
        }
        // With shortArc the counterclockwise sweep is kept; otherwise the complementary sweep is
        // taken clockwise, e.g. a sweep of π/2 becomes -3π/2 and a zero sweep becomes a full
        // clockwise turn.
        double arcAngle = Math.abs(alpha2 - alpha1) - (shortArc ? 0.0 : 2 * Math.PI);
        // The count uses the magnitude of arcAngle, so a negative sweep gets the same density;
        // incr then carries the sign.
        int numPoints = getNumberOfCirclePoints(maxR, arcAngle);
        double incr = arcAngle / (numPoints - 1);
        MVector3d[] points = new MVector3d[numPoints];
        // The ends are the given points rather than computed ones, so the arc meets adjacent
        // geometry exactly; only interior points are generated.
        points[0] = MVector3d.create(x1, y1, 0.0);
        points[numPoints - 1] = MVector3d.create(x2, y2, 0.0);
        double angle = alpha1 + incr;
        for (int i = 1; i < numPoints - 1; i++) {
            points[i] = MVector3d.create(cx + Math.cos(angle) * absRX,
                                         cy + Math.sin(angle) * absRY, 0.0);
            angle += incr;
        }
        return points;
    }

    /**
     * Checks whether a set of points can be seen as located on an actual circle,
     * given a set tolerance for the maximum distance to the circle.
     *
     * @param points Points to check for circularity.
     * @param centerPoint If circle, will be the center point. Method output.
     * @return True for circular, false otherwise.
     */
    public static boolean isCircular(Vector3d[] points, MVector3d centerPoint) {
        // Fewer than seven points are never reported as circular.
        if (points.length < 7) {
            return false;
        }

        if (centerPoint == null) {
            centerPoint = MVector3d.create();
        }

        /* This is an easy and safe method of checking if points are on a
         * circle. Does not however work when points are on an ellipse. */
        Vector3d p1 = points[0];
        // The three defining points are spread at thirds of the array so the fitted circle is not
        // driven by neighbouring points.
        Vector3d p2 = points[points.length / 3];
        Vector3d p3 = points[points.length * 2 / 3];

        MVector3d center = circleCenter(p1, p2, p3);
        if (center == null) {
            return false;
        }
        // Only X and Y of the center carry meaning here; circleCenter sets Z to 0.
        centerPoint.set(center);
        double ds = centerPoint.getDistanceSquared(p1);
        // A squared radius above 1e10, i.e. a radius over 100000, or a NaN is treated as not
        // circular.
        if (ds > 10000000000.0 || Double.isNaN(ds)) {
            return false;
        }

        // Reject when p2 or p3 is closer to p1 than the radius
        if (p1.getDistanceSquared(p2) < ds || p1.getDistanceSquared(p3) < ds) {
            // A chord shorter than the radius spans less than 60 degrees (chord = 2r·sin(θ/2)), so
            // the sampled points cover too little of a circle to trust the fit.
            return false;
        }

        // Maximum distance and relative distance tolerance squared
        double limit = Math.min(0.0006250000000000001 * ds, 10.0 * 10.0);

        /* The points lie on a circle if each of the points is approximately
         * the same distance away, with respect to the tolerance, from a
         * calculated center point. */
        for (int i = 1; i < points.length; i++) {
            // The limit bounds the difference of squared distances, not of distances, and is
            // capped at 100; copying each point's Z makes only the X and Y offsets count.
            centerPoint.setZ(points[i].getZ()); // Circle center is assumed to always be on constant Z plane.
            if (Math.abs(centerPoint.getDistanceSquared(points[i]) - ds) > limit) {
                return false;
            } else if ((points[i].getDistanceSquared(points[i - 1]) - 0.01) > ds) {
                // Consecutive points whose squared gap exceeds the squared radius by more than
                // 0.01 also reject the set.
                return false;
            }
        }
        // On success the center takes the Z of the first point.
        centerPoint.setZ(p1.getZ());
        return true;
    }

    /**
     * Computes the center point for a circle determined by three points.
     * <p>
     * Returns {@code false} if <code>points</code> are collinear or are
     * equal, or if <code>center</code> is {@code null}.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param point1
     *        First point of the circle.
     * @param point2
     *        Second point of the circle.
     * @param point3
     *        Third point of the circle.
     * @param center
     *        Center of the circle. Method output.
     * @return {@code true} if the center coordinates are valid.
     */
    public static boolean circleCenter(Vector3d point1, Vector3d point2,
                                       Vector3d point3, MVector3d center) {
        if (center == null) {
            return false;
        }

        double epsilon = 1.0e-10;
        double ax = point2.getX() - point1.getX();
        double ay = point2.getY() - point1.getY();
        double bx = point3.getX() - point1.getX();
        double by = point3.getY() - point1.getY();
        // Equal distance from center C to point1 and point2 gives 2·a·C = a·(point1 + point2) = m;
        // n is the same with b and point3.
        double m = ax * (point1.getX() + point2.getX()) + ay * (point1.getY() + point2.getY());
        double n = bx * (point1.getX() + point3.getX()) + by * (point1.getY() + point3.getY());
        // Since point3 - point2 equals b - a, q is twice the determinant ax·by - ay·bx; it is near
        // zero for collinear or coincident points.
        double q = 2.0 * (ax * (point3.getY() - point2.getY()) - ay * (point3.getX() - point2.getX()));

        if (q < -epsilon || q > epsilon) {
            // Cramer's rule on the 2x2 system; e.g. (0,0), (2,0), (0,2) gives m = 4, n = 4, q = 8
            // and center (1, 1).
            center.setX((by * m - ay * n) / q);
            center.setY((ax * n - bx * m) / q);
            center.setZ(0.0);
            return true;
        }
        // On failure center is left unchanged.
        return false;
    }

    /**
     * Computes the center point for a circle determined by three points.
     * <p>
     * Returns {@code null} if <code>points</code> are collinear or are of
     * equal.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param point1
     *        First point of the circle.
     * @param point2
     *        Second point of the circle.
     * @param point3
     *        Third point of the circle.
     * @return A {@link MVector3d} representing the center of the circle or
     * {@code null} if points are invalid.
     */
    public static MVector3d circleCenter(Vector3d point1, Vector3d point2, Vector3d point3) {
        MVector3d result = MVector3d.create();
        if (circleCenter(point1, point2, point3, result)) {
            return result;
        }
        return null;
    }

    /**
     * Computes the points of a circular arc bounded by three points.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param center
     *        Center point of the circle.
     * @param point1
     *        First boundary point of the arc.
     * @param point2
     *        Second boundary point of the arc.
     * @param numPoints
     *        The number of points representing the arc segment. Defines
     *        the length of the returned array.
     * @return An array of points representing the arc.
     */
    public static MVector3d[] getCircleArc(
            Vector3d center,
            Vector3d point1,
            Vector3d point2,
            int numPoints) {
        // Squared distances under 1e-6 mean points closer than 0.001; such input yields just the
        // two boundary points, whatever numPoints is.
        if (point1.getDistanceSquared(point2) < 1.0e-6
                || point1.getDistanceSquared(center) < 1.0e-6
                || point2.getDistanceSquared(center) < 1.0e-6) {
            return new MVector3d[] {MVector3d.create(point1),
                                    MVector3d.create(point2)};
        } else {
            MVector3d[] points = new MVector3d[numPoints];
            MVector3d edge1 = MVector3d.create(point1);
            edge1.subtract(center);
            MVector3d edge2 = MVector3d.create(point2);
            edge2.subtract(center);

            // calculate the average radius
            double r = (edge1.getLength() + edge2.getLength()) / 2.0;

            // Lengths are read before normalizing; the averaged r lets the arc bridge boundary
            // points at slightly different distances from the center, so the first point is center
            // + r·edge1 rather than exactly point1.
            edge1.normalize();
            edge2.normalize();

            // calculate the angle to rotate
            double angle = Math.acos(edge1.getDotProduct(edge2));
            // acos gives [0, π], so the arc takes the shorter way; xDirection is the normal of the
            // plane of both edges, and crossing it with edge1 gives an in-plane direction
            // perpendicular to edge1 pointing toward edge2.
            MVector3d xDirection = edge1.getCrossProduct(edge2);
            if (xDirection.getLength() < 1.0e-10) {
                // Opposite edges span no plane; the arc is then taken counterclockwise in the XY plane.
                xDirection = MVector3d.create(0.0, 0.0, 1.0);
            }
            xDirection.normalize();
            MVector3d yDirection = xDirection.getCrossProduct(edge1);
            yDirection.normalize();
            for (int i = 0; i < numPoints; i++) {
                // phi runs from 0 at i = 0 to angle at i = numPoints - 1.
                double phi = i / (numPoints - 1.0) * angle;
                double cosPhi = Math.cos(phi);
                MVector3d x = MVector3d.create(edge1);
                x.scale(r * cosPhi);
                double sinPhi = Math.sin(phi);
                MVector3d y = MVector3d.create(yDirection);
                y.scale(r * sinPhi);
                MVector3d point = x;
                point.add(y);
                point.add(center);
                points[i] = point;
            }
            return points;
        }
    }
    /**
    * Returns sum of all distances between the points in the given list.
    * Note that the polygon is not closed from the last vertex to the first vertex.
    * @param polygon
    *        Vertices of the open polygon.
    * @return perimeter of open polygon
    */
    private static double sumSegmentLengths(List<Vector3d> polygon) {
        double perimeter = 0;
        // Empty and single-point lists give 0; the last vertex is not joined back to the first.
        for (int i = 0; i < polygon.size() - 1; i++) {
            perimeter += polygon.get(i).getDistance(polygon.get(i + 1));
        }
        return perimeter;
    }

    /**
     * Computes the perimeter of a sequence of vertices i.e. contour.
     * Note that the contour is not closed from the last vertex to the first vertex.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param vertices
     *        The array of vertices that form the contour.
     * @return the perimeter of the contour.
     */
    protected static double openPolygonLength(Vector3d[] vertices) {
        return sumSegmentLengths(Arrays.asList(vertices));
    }
}
