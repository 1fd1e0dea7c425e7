package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.vectorcalculus.Vec3;
import com.renlerex.geometry.vectorcalculus.Vec3Utils;

import java.awt.geom.Line2D;

public class Line2dUtils
{

    public static double pointLineDistance(Vec3 a1, Vec3 a2, Vec3 p)
    {
        return Math.sqrt(pointLineDistanceSqr(a1, a2, p));
    }

    /**
     * Works in x and y only, and measures to the infinite line through a1 and a2. Endpoints closer
     * than 0.001 on both axes are treated as one point, and the distance is then taken to a1.
     */
    public static double pointLineDistanceSqr(Vec3 a1, Vec3 a2, Vec3 p)
    {
        double distance = 0;
        boolean aIsPoint = Math.abs(a1.x - a2.x) < 0.001 &&
            Math.abs(a1.y - a2.y) < 0.001;
        if (aIsPoint) {
            distance = Segment2dUtils.lengthSquared(a1, p);

        } else { // not point
            distance = Line2D.ptLineDistSq(a1.x, a1.y, a2.x, a2.y, p.x, p.y);
        }
        return distance;
    }

    /**
     * Calculate intersection of two lines and return result to the specified Vec3 objects
     *
     * @param p1     line1 start
     * @param p2     line1 end
     * @param p3     line2 start
     * @param p4     line2 end
     * @param result intersecting point
     * @return true if the intersecting point was found
     */
    public static boolean lineLineIntersection(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Vec3 result)
    {
        double bx = p2.x - p1.x;
        double by = p2.y - p1.y;
        double dx = p4.x - p3.x;
        double dy = p4.y - p3.y;
        // 2D cross product of the two directions. The 0.001 limit is absolute, so short lines fail
        // it: two perpendicular lines of length 0.01 give 0.0001 and are reported parallel.
        double b_dot_d_perp = bx * dy - by * dx;

        // don't continue if they are parallel
        if (Math.abs(b_dot_d_perp) < 0.001) {
            return false;
        }

        double cx = p3.x - p1.x;
        double cy = p3.y - p1.y;
        // t is the position along the first line, 0 at p1 and 1 at p2. It is not clamped, so the
        // point may lie outside both segments. Only x and y of result are written, and result may
        // be null to test only.
        double t = (cx * dy - cy * dx) / b_dot_d_perp;
        if (result != null) {
            result.x = p1.x + t * bx;
            result.y = p1.y + t * by;
        }

        return true;
    }

    /**
     * Returns tau in x and y: 0 at p1, 1 at p2. Example: p1=(0,0), p2=(2,0), p=(1,5) gives 0.5 and
     * result (1,0). If the squared length is under 0.001 it returns 0 and leaves result untouched.
     */
    public static double projectPointOnLine(Vec3 p, Vec3 p1, Vec3 p2, Vec3 result)
    {
        double lengthSqr = Segment2dUtils.lengthSquared(p1, p2);
        if (lengthSqr < 0.001) {
            return 0;
        }

        double tau = ((p2.x - p1.x) * (p.x - p1.x) + (p2.y - p1.y) * (p.y - p1.y)) / lengthSqr;

        if (result != null) {
            result.x = p1.x + (p2.x - p1.x) * tau;
            result.y = p1.y + (p2.y - p1.y) * tau;
        }

        return tau;
    }

    /**
     * Calculates the squared distance from a point to the line through s0 and s1.
     *
     * @param p      point to be tested
     * @param s0     line begin
     * @param s1     line end
     * @param result nearest point is written to this
     * @return squared distance from p to the line
     */
    public static double pointLineDistanceSqr(Vec3 p, Vec3 s0, Vec3 s1, Vec3 result)
    {
        Vec3 v = new Vec3();
        v.sub(s1, s0);
        if (v.x == 0 && v.y == 0 && v.z == 0) {
            // s0 and s1 are the same point.
            result.set(s0);
        } else {
            Vec3 w = new Vec3();
            w.sub(p, s0);
            double c1 = Vec3Utils.dot(w, v);
            double c2 = Vec3Utils.dot(v, v);
            double b = c1 / c2;
            result.scaleAdd(b, v, s0);
        }
        return Vec3Utils.distanceSquared(p, result);
    }

    public static double pointLineDistance(Vec3 p, Vec3 s0, Vec3 s1, Vec3 result)
    {
        return Math.sqrt(pointLineDistanceSqr(p, s0, s1, result));
    }

    public static double linePointDistance(Vec3 start, Vec3 end, Vec3 point)
    {
        double nom =
            (point.x - start.x) * (end.x - start.x) +
                (point.y - start.y) * (end.y - start.y) +
                (point.z - start.z) * (end.z - start.z);

        double denom =
            Math.sqrt(
                (end.x - start.x) * (end.x - start.x) +
                    (end.y - start.y) * (end.y - start.y) +
                    (end.z - start.z) * (end.z - start.z));

        // denom squared is the squared segment length, so u is the position of the closest point
        // along start to end.
        double u = nom / (denom * denom);

        double x = start.x + u * (end.x - start.x);
        double y = start.y + u * (end.y - start.y);
        double z = start.z + u * (end.z - start.z);

        return Math.sqrt((x - point.x) * (x - point.x) +
            (y - point.y) * (y - point.y) + (z - point.z) * (z - point.z));
    }

    /**
     * Projects point p on line defined by points p1 and p2. If allowOutOfSegmentPoints is set to
     * true, then projected point can be located outside the segment defined by points p1 and p2.
     * Returns true, if the projected point was found, or false, if projection is impossible e.g.
     * points p1 and p2 are the same.
     */
    public static synchronized boolean projectPointOnLine(Vec3 p, Vec3 p1, Vec3 p2,
        Vec3 result, boolean allowOutOfSegmentPoints)
    {
        if (p1.epsilonEquals(p2, 0.0001)) {
            return false;
        }

        Vec3 projectVec1 = new Vec3();
        Vec3 projectVec2 = new Vec3();
        projectVec1.sub(p2, p1);
        double lengthSqr = projectVec1.lengthSquared();
        if (lengthSqr == 0.0) {
            return false;
        }
        projectVec2.sub(p, p1);

        double tau = projectVec1.dot(projectVec2) / lengthSqr;
        // Without out-of-segment points, both endpoints are still accepted, since tau of exactly 0
        // or 1 passes. On false, result is left unchanged.
        if (!allowOutOfSegmentPoints && (tau < 0.0 || tau > 1)) { // projected point outside the original segment
            return false;
        }

        result.scaleAdd(tau, projectVec1, p1);
        return true;
    }

    /**
     * Checks if the point is on the left side of the ray defined by the points start and end.
     *
     * @param start A point on the ray
     * @param end   A point on the ray
     * @param point The point in question
     * @return true if the point is on the left side of the ray.
     */
    public static boolean isLeftSide(Vec3 start, Vec3 end, Vec3 point)
    {
        // Sign of the 2D cross product. Points on the line give zero, so they are neither left nor
        // right.
        return ((end.x - start.x) * (point.y - start.y) - (point.x - start.x) * (end.y - start.y)) > 0;
    }

    public static boolean isRightSide(Vec3 start, Vec3 end, Vec3 point)
    {
        return ((end.x - start.x) * (point.y - start.y) - (point.x - start.x) * (end.y - start.y)) < 0;
    }

    /**
     * An empty array returns true.
     */
    public static boolean isRightSide(Vec3 start, Vec3 end, Vec3[] points)
    {
        for (Vec3 point : points) {
            if (!isRightSide(start, end, point)) {
                return false;
            }
        }
        return true;
    }
}
