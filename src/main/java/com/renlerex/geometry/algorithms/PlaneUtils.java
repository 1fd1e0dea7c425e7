package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.brep.CollectionPointIterator;
import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.List;

/**
 * This class gathers useful functions that simplify working with planes
 * in various ways. Each plane is presented by its normal vector and one
 * point on the plane.
 */
@ExtensionInterface
public final class PlaneUtils {

    /**
     * Tests whether a point lies on the plane within the given tolerance.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param pt
     *        Point to be tested.
     * @param point
     *        Point on the plane.
     * @param normal
     *        Plane normal.
     * @param eps
     *        Distance tolerance.
     * @return {@code 'i'} if the point is on the plane, {@code 'o'} otherwise.
     */
    public static char pointOnPlane3d(Vector3d pt, Vector3d point, Vector3d normal, double eps) {
        // The signed distance is a true distance only for a unit normal; otherwise eps is compared
        // against the distance scaled by the normal length.
        if (Math.abs(pointPlaneDistanceSigned(pt, point, normal)) < eps) {
            return 'i';
        }
        return 'o';
    }

    /**
     * Projects single 3d point onto plane defined by (P, N). If N is not normalized
     * vector, projection is not executed.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param pt
     *        Input point to project.
     * @param P
     *        Origin point of plane.
     * @param N
     *        Plane normalized normal.
     * @param result
     *        Projected point is written to this vector. Method output.
     * @return Flag that indicates whether everything went without trouble.
     */
    public static boolean projectPointOnPlane(Vector3d pt, Vector3d P, Vector3d N, MVector3d result) {
        // |N|² must be within 1e-5 of 1; otherwise result is left untouched and false is returned.
        if (Math.abs(N.getLengthSquared() - 1.0) > 1e-05) {
            return false;
        }
        MVector3d t = MVector3d.create(pt.getX() - P.getX(), pt.getY() - P.getY(), pt.getZ()
                - P.getZ());
        MVector3d n = MVector3d.create(N);
        // n is the component of pt - P along N, which is subtracted to land on the plane.
        n.scale(N.getDotProduct(t));
        // Each coordinate reads only its own component of pt, so result may be the same object as
        // pt.
        result.setX(pt.getX() - n.getX());
        result.setY(pt.getY() - n.getY());
        result.setZ(pt.getZ() - n.getZ());
        return true;
    }

    /**
     * Returns true if point pt is approximately above plane defined by P and N.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param pt Point to be tested.
     * @param P Origin point of plane.
     * @param N Plane normalized normal.
     * @return True if above the plane, false otherwise.
     */
    public static boolean pointIsAbovePlane(Vector3d pt, Vector3d P, Vector3d N) {
        MVector3d projection = MVector3d.create();
        projectPointOnPlane(pt, P, N, projection);
        // Only Z is compared, so "above" means higher Z rather than the normal side; a vertical
        // plane always gives false.
        return pt.getZ() > projection.getZ();
    }

    /**
     * Computes the signed distance of the given point from the given plane.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param pt
     *        Point to be tested.
     * @param point
     *        Point on the plane.
     * @param normal
     *        Plane normal.
     * @return Positive if point is on the normal side, negative if point is
     * not on the normal side.
     */
    public static double pointPlaneDistanceSigned(Vector3d pt, Vector3d point, Vector3d normal) {
        // d = -normal·point, so the result is normal·(pt - point); e.g. normal (0,0,1), point
        // (0,0,2), pt (5,5,5) gives 3.
        double d = -normal.getX() * point.getX()
                   - normal.getY() * point.getY()
                   - normal.getZ() * point.getZ();
        return (normal.getX() * pt.getX()
                + normal.getY() * pt.getY()
                + normal.getZ() * pt.getZ()
                + d);
    }

    /**
     * Computes the shortest distance between a point and a plane.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param pt
     *        Point to be tested.
     * @param point
     *        Point on the plane.
     * @param normal
     *        Normal of the plane.
     * @return Distance between the point and the plane.
     */
    public static double pointPlaneDistance(Vector3d pt, Vector3d point, Vector3d normal) {
        return Math.abs(pointPlaneDistanceSigned(pt, point, normal));
    }

    /**
     * Computes the shortest distances between points and a plane.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param pts
     *        Points to be tested.
     * @param normal
     *        Normal of the plane.
     * @param point
     *        Point on the plane.
     * @return Shortest distances between the given points and a given plane.
     */
    public static double[] getPointsToPlaneDistances(MVector3d[] pts, Vector3d normal, Vector3d point) {
        return getPointsToPlaneDistances(Arrays.asList(pts), normal, point);
    }

    /**
     * Computes the shortest distances between points and a plane.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param pts
     *        Points to be tested.
     * @param normal
     *        Normal of the plane.
     * @param point
     *        Point on the plane.
     * @return Shortest distances between the given points and a given plane.
     */
    public static double[] getPointsToPlaneDistances(List<MVector3d> pts, Vector3d normal, Vector3d point) {
        return getPointsToPlaneDistances(new CollectionPointIterator(pts), normal, point);
    }

    /**
     * Computes the shortest distances between points and a plane.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param iter
     *        Points to be tested.
     * @param normal
     *        Normal of the plane.
     * @param point
     *        Point on the plane.
     * @return Shortest distances between the given points and a given plane.
     */
    public static double[] getPointsToPlaneDistances(PointIterator iter, Vector3d normal, Vector3d point) {
        double[] distances = new double[iter.size()];
        MVector3d pt = MVector3d.create();
        // Rewound before and after reading so both this loop and the caller start at the first
        // point; one MVector3d is reused for every point.
        iter.reset();
        for (int i = 0; i < iter.size(); i++) {
            iter.next(pt);
            distances[i] = PlaneUtils.pointPlaneDistance(pt, point, normal);
        }
        iter.reset();
        return distances;
    }

    /**
     * Computes a signed distance of the ray direction (point, pointSpin) to
     * plane. The direction (point, pointSpin) is extended in both directions.
     * The ray is expected to have unit length.
     * <p>
     * Positive return value means that you must travel towards pointSpin to
     * reach the plane intersection point. Negative value mean that you must
     * travel towards point.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param point
     *        Origin point of ray.
     * @param pointSpin
     *        Direction point of ray.
     * @param P
     *        Point on the plane.
     * @param N
     *        Normal of the plane.
     * @return The signed distance of plane from the origin.
     */
    public static double pointPlaneProjectedDistanceSigned(
            Vector3d point,
            Vector3d pointSpin,
            Vector3d P,
            Vector3d N) {
        // pointSpin is used as a direction vector, not as a second point; the result is the t
        // where point + t·pointSpin meets the plane.
        double d = N.getDotProduct(pointSpin); // assuming unit normal
        if (d != 0.0) {
            // e.g. point at the origin, pointSpin (0,0,1), P (0,0,5), N (0,0,1) gives 5.
            d = N.getDotProduct(P.getDifference(point)) / d;
            return d;
        } else {
            // A direction parallel to the plane returns 0, the same value as a point already on
            // the plane.
            return 0.0;
        }
    }

    /**
     * Computes a distance of the ray direction (point, pointSpin) to
     * plane. The direction (point, pointSpin) is extended in both directions.
     * The ray is expected to have unit length.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param point
     *        Origin point of ray.
     * @param pointSpin
     *        Direction point of ray.
     * @param P
     *        Point on the plane.
     * @param N
     *        Normal of the plane.
     * @return The absolute distance of plane from the origin.
     */
    public static double pointPlaneProjectedDistance(Vector3d point, Vector3d pointSpin, Vector3d P, Vector3d N) {
        return Math.abs(pointPlaneProjectedDistanceSigned(point, pointSpin, P, N));
    }

    /**
     * Computes the point on the intersection segment of a plane and a
     * triangle that is closest to P.
     * <p>
     * Please consider overriding guidelines: This method
     * should not be overridden.
     *
     * @param P
     *        Point on the plane.
     * @param N
     *        Normal of the plane.
     * @param A
     *        Triangle point 1.
     * @param B
     *        Triangle point 2.
     * @param C
     *        Triangle point 3.
     * @param result
     *        The closest point is written to this vector. Method output.
     * @return {@code true} if triangle intersects plane, {@code false} otherwise.
     */
    public static boolean pointTriangleOnPlaneDistance(Vector3d P, Vector3d N, Vector3d A, Vector3d B, Vector3d C, MVector3d result) {
        double distA = pointPlaneDistanceSigned(A, P, N);
        double distB = pointPlaneDistanceSigned(B, P, N);
        double distC = pointPlaneDistanceSigned(C, P, N);

        // An edge counts when the product of its end distances is zero or less, so vertices lying
        // on the plane count as crossings.
        MVector3d intersecting1 = null;
        MVector3d intersecting2 = null;

        // vertices A and B on different sides
        if (distA * distB <= 0.0) {
            intersecting1 = MVector3d.create();
            double d = distA - distB;
            // d is zero only when both distances are zero, since their product is not positive;
            // the edge then lies in the plane and A is used.
            if (d == 0.0) {
                intersecting1.set(A);
            } else {
                intersecting1.set(A);
                // |distA / d| is the fraction along AB where the signed distance reaches zero;
                // e.g. distA = 1, distB = -3 gives 0.25.
                intersecting1.interpolate(B, Math.abs(distA / d));
            }
        }

        // vertices B and C on different sides
        if (distB * distC <= 0.0) {
            intersecting2 = MVector3d.create();
            double d = distB - distC;
            if (d == 0.0) {
                intersecting2.set(B);
            } else {
                intersecting2.set(B);
                intersecting2.interpolate(C, Math.abs(distB / d));
            }
        }

        // vertices A and C on different sides
        if (distA * distC <= 0.0) {
            MVector3d isect = MVector3d.create();
            double d = distA - distC;
            if (d == 0.0) {
                isect.set(A);
            } else {
                isect.set(A);
                isect.interpolate(C, Math.abs(distA / d));
            }
            // The AC crossing fills the first empty slot, or replaces the BC one when both
            // already set slots hold vertex B.
            if (intersecting1 == null) {
                intersecting1 = isect;
            } else if (intersecting2 == null || (distB == 0.0 && distA != 0.0)) {
                intersecting2 = isect;
            }
        }

        if (intersecting1 != null && intersecting2 != null) {
            MSegment3d seg = MSegment3d.create(intersecting1, intersecting2);
            result.set(seg.getClosestPoint(P));
            return true;
        } else {
            // Fewer than two crossings give no segment, and result is left unchanged.
            return false;
        }
    }
}
