package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * Utility class providing implementations of various intersection tests between geometry objects.
 */
@ExtensionInterface
public class IntersectionUtils
{
    /**
     * Scratch objects shared by every call of the methods below. Their content has no meaning
     * between calls, and each method sets them before reading them.
     */
    private static Point3d scratchPointA = new Point3d();
    private static Point3d scratchPointB = new Point3d();
    private static Vector3d scratchNormal = new Vector3d();
    private static Vector3d scratchDirection = new Vector3d();
    private static final Vector3d scratchCoeffsE = new Vector3d();
    private static final Vector3d scratchCoeffsF = new Vector3d();
    private static final Vector3d scratchCross = new Vector3d();
    private static final double[] scratchIntervalA = new double[2];
    private static final double[] scratchIntervalB = new double[2];
    private static final Vector2d scratchParamsE = new Vector2d();
    private static final Vector2d scratchParamsF = new Vector2d();

    private static double planeDistance(
        Tuple3d point,
        Tuple3d planePoint,
        Tuple3d normal)
    {
        // The result is the signed distance scaled by the normal's length, and it is a true
        // distance only for a unit normal. With normal (0,0,2), plane point (0,0,1) and point
        // (0,0,3): planeDist = -2 and the result is 6 - 2 = 4, twice the real distance of 2.
        double planeDist = -normal.x * planePoint.x - normal.y * planePoint.y
            - normal.z * planePoint.z;
        double ptToPlane = normal.x * point.x + normal.y * point.y + normal.z * point.z + planeDist;
        return ptToPlane;
    }

    private static char classifyPointToPlane(
        Tuple3d point,
        Tuple3d planePoint,
        Tuple3d normal,
        double eps)
    {
        double ptToPlane = planeDistance(point, planePoint, normal);

        // eps is compared against that scaled value. Both sides of the plane give 'o'.
        if (Math.abs(ptToPlane) < eps) {
            return 'i';
        }
        return 'o';
    }

    /**
     * Intersection of a segment and a plane.
     *
     * @param segStart the start point of the segment.
     * @param segEnd the end point of the segment.
     * @param planePoint the point on the plane.
     * @param planeNormal the normal of the plane.
     * @param intersectionP the return value with the intersection point.
     * @param eps the minimal difference between two values which is considered as an equality.
     * @return 'i' if the segment crosses the plane, 'a' or 'b' if the intersection is at the start
     *         or end point, 'f' if the segment lies in the plane, 'o' otherwise.
     */
    public static char segmentPlaneIntersect3d(
        Tuple3d segStart,
        Tuple3d segEnd,
        Tuple3d planePoint,
        Tuple3d planeNormal,
        Tuple3d intersectionP,
        double eps)
    {
        scratchPointA.set(planePoint);
        scratchPointB.set(segEnd);

        scratchPointA.sub(segStart);
        scratchPointB.sub(segStart);

        scratchNormal.set(planeNormal);

        scratchDirection.set(scratchPointB);
        // denom is n·(end - start). It is zero when the segment is parallel to the plane or has
        // zero length, and only an exact zero takes the parallel branch.
        double denom = scratchNormal.dot(scratchDirection);

        if (denom != 0) {
            scratchDirection.set(scratchPointA);
            // t is the intersection's parameter along start→end. With start (0,0,0), end (0,0,4),
            // plane point (0,0,1) and normal (0,0,1): t = 1 / 4 = 0.25, and the point is (0,0,1).
            double t = scratchNormal.dot(scratchDirection) / denom;
            // t is accepted within [-eps, 1 + eps], so eps acts in parameter units here, not in
            // length units. A near-parallel segment gives a huge |t| and is rejected here.
            if (t < -eps) {
                return 'o';
            }
            if (t > 1 + eps) {
                return 'o';
            }

            // The point is written before the endpoint checks, so 'a' and 'b' also deliver it. On
            // 'o' and 'f', intersectionP is left untouched.
            scratchDirection.set(segEnd);
            scratchDirection.sub(segStart);
            scratchDirection.scale(t);
            intersectionP.set(segStart);
            intersectionP.add(scratchDirection);
            if (Math.abs(t) < eps) {
                return 'a';
            }
            if (Math.abs(t - 1) < eps) {
                return 'b';
            }
            return 'i';
        } else {
            // In the parallel case the whole segment is at one distance, so testing the start
            // point is enough.
            if (classifyPointToPlane(segStart, planePoint, planeNormal, eps) == 'i') {
                return 'f';
            }
            return 'o';
        }
    }

    /**
     * Tests if a segment crosses a plane.
     *
     * @param segStart the start point of the segment.
     * @param segEnd the end point of the segment.
     * @param planePoint the point on the plane.
     * @param planeNormal the normal of the plane.
     * @param eps the minimal difference between two values which is considered as an equality.
     * @return 'i' if the end points are on opposite sides of the plane, 'f' if both lie on the
     *         plane, 'a' or 'b' if only the start or end point lies on it, 'o' otherwise.
     */
    public static char segmentPlaneCross3d(
        Tuple3d segStart,
        Tuple3d segEnd,
        Tuple3d planePoint,
        Tuple3d planeNormal,
        double eps)
    {
        double da = planeDistance(segStart, planePoint, planeNormal);
        double db = planeDistance(segEnd, planePoint, planeNormal);
        // Straddling needs both ends to be more than eps away, on opposite sides.
        if (((da < -eps) && (db > eps)) || ((db < -eps) && (da > eps))) {
            return 'i';
        }
        double absDa = Math.abs(da);
        double absDb = Math.abs(db);
        // Both ends more than eps off the plane, on one side, end the test here.
        if (absDa > eps && absDb > eps) {
            return 'o';
        }
        if (absDa < eps && absDb < eps) {
            return 'f';
        }
        if (absDa < eps) {
            return 'a';
        }
        if (absDb < eps) {
            return 'b';
        }
        return 'o';
    }

    /**
     * Intersection of a line and plane.
     *
     * @param lineStart the start point of the line.
     * @param lineEnd the end point of the line.
     * @param planePoint the point on the plane.
     * @param planeNormal the normal of the plane.
     * @param intersectionP the return value with the intersection point.
     * @return 'i' if the line intersects the plane, 'o' if it is parallel to it.
     */
    public static char linePlaneIntersect3d(
        Tuple3d lineStart,
        Tuple3d lineEnd,
        Tuple3d planePoint,
        Tuple3d planeNormal,
        Tuple3d intersectionP)
    {
        scratchPointA.set(planePoint);
        scratchPointB.set(lineEnd);

        scratchPointA.sub(lineStart);
        scratchPointB.sub(lineStart);

        scratchNormal.set(planeNormal);

        scratchDirection.set(scratchPointB);
        double denom = scratchNormal.dot(scratchDirection);

        if (denom != 0) {
            scratchDirection.set(scratchPointA);
            // Unlike the segment version, t is not bounded, so the point may lie anywhere on the
            // infinite line. On 'o', intersectionP is left untouched.
            double t = scratchNormal.dot(scratchDirection) / denom;

            scratchDirection.set(lineEnd);
            scratchDirection.sub(lineStart);
            scratchDirection.scale(t);
            intersectionP.set(lineStart);
            intersectionP.add(scratchDirection);
            return 'i';
        } else {
            return 'o';
        }
    }

    /**
     * Tests if a line crosses a plane, i.e. is not parallel to it.
     *
     * @param lineStart the start point of the line.
     * @param lineEnd the end point of the line.
     * @param planePoint the point on the plane.
     * @param planeNormal the normal of the plane.
     * @return 'i' if the line crosses the plane, 'o' if it is parallel to it.
     */
    public static char linePlaneCross3d(
        Tuple3d lineStart,
        Tuple3d lineEnd,
        Tuple3d planePoint,
        Tuple3d planeNormal)
    {
        scratchPointA.set(planePoint);
        scratchPointB.set(lineEnd);

        scratchPointA.sub(lineStart);
        scratchPointB.sub(lineStart);

        scratchNormal.set(planeNormal);

        scratchDirection.set(scratchPointB);
        // No tolerance is used; only an exactly zero denominator counts as parallel.
        double denom = scratchNormal.dot(scratchDirection);

        if (denom != 0) {
            return 'i';
        } else {
            return 'o';
        }
    }

    /**
     * Tests whether a polygon and a plane cross.
     *
     * @param polygon the corner points of the polygon.
     * @param planePoint the point on the plane.
     * @param planeNormal the normal of the plane.
     * @param eps the minimal difference between two values which is considered as an equality.
     * @return 'i' if corners lie on both sides of the plane, 'v' if the polygon touches the plane
     *         from one side, 'f' if all corners lie on the plane, 'o' otherwise.
     */
    public static char polygonPlaneCross3d(
        Tuple3d[] polygon,
        Tuple3d planePoint,
        Tuple3d planeNormal,
        double eps)
    {
        int countAbove = 0;
        int countBelow = 0;
        int countOn = 0;

        for (int i = 0; i < polygon.length; ++i) {
            double dist = planeDistance(polygon[i], planePoint, planeNormal);
            // Corners within eps, bounds included, count as lying on the plane.
            if (dist > eps) {
                countAbove++;
            } else if (dist < -eps) {
                countBelow++;
            } else {
                countOn++;
            }
        }

        if (countAbove > 0 && countBelow > 0) {
            return 'i';
        }
        // All off-plane corners are on one side. Any corner on the plane turns this into a touch.
        if (countAbove > 0 || countBelow > 0) {
            if (countOn != 0) {
                return 'v';
            }
            return 'o';
        }
        // An empty polygon leaves all counts at zero and yields 'o'.
        if (countAbove == 0 && countBelow == 0 && countOn != 0) {
            return 'f';
        }
        return 'o';
    }

    /**
     * Fast triangle-triangle intersection test comparing the intervals in which the triangles
     * cut the intersection line of their planes.
     */
    private static boolean triangleTriangleOverlap(
        Tuple3d t0v0,
        Tuple3d t0v1,
        Tuple3d t0v2,
        Vector3d nA,
        Tuple3d t1v0,
        Tuple3d t1v1,
        Tuple3d t1v2,
        Vector3d nB,
        double epsilon)
    {
        // d aliases a shared scratch vector.
        Vector3d d = scratchCross;
        double d0;
        double du0, du1, du2, dv0, dv1, dv2;
        double vp0, vp1, vp2;
        double up0, up1, up2;
        double bb, cc, max;
        int index;

        // compute distance signs of v0 to find out which
        // of v0,v1,v2 lie on the different side of the other triangle plane

        // compute plane equation of plane A
        d0 = -GeomUtils.dot(nA, t0v0);
        // plane equation 1: Nab + d0 = 0

        // put t1v0,t1v1,t1v2 into interval equation of triangle A
        du0 = GeomUtils.dot(nA, t1v0) + d0;
        du1 = GeomUtils.dot(nA, t1v1) + d0;
        du2 = GeomUtils.dot(nA, t1v2) + d0;

        // coplaner test
        if (Math.abs(du0) < epsilon) {
            // Snapping near-zero distances to exactly 0 makes the sign products below come out 0
            // rather than tiny. Vertices within epsilon of the other plane therefore count as on
            // it.
            du0 = 0.0d;
        }
        if (Math.abs(du1) < epsilon) {
            du1 = 0.0d;
        }
        if (Math.abs(du2) < epsilon) {
            du2 = 0.0d;
        }

        // same sign?
        double du0du1 = du0 * du1;
        double du0du2 = du0 * du2;

        // Both products positive means all three vertices of the second triangle lie strictly on
        // one side of plane A, so the triangles cannot meet.
        if (du0du1 > 0.0f && du0du2 > 0.0f) {
            return false;
        }

        // compute plane equation of plane B
        d0 = -GeomUtils.dot(nB, t1v0);
        // plane equation 2: Vab + d0 = 0

        // put t0v0,t0v1,t0v2 into plane equation 2
        dv0 = GeomUtils.dot(nB, t0v0) + d0;
        dv1 = GeomUtils.dot(nB, t0v1) + d0;
        dv2 = GeomUtils.dot(nB, t0v2) + d0;

        if (Math.abs(dv0) < epsilon) {
            dv0 = 0.0d;
        }
        if (Math.abs(dv1) < epsilon) {
            dv1 = 0.0d;
        }
        if (Math.abs(dv2) < epsilon) {
            dv2 = 0.0d;
        }

        double dv0dv1 = dv0 * dv1;
        double dv0dv2 = dv0 * dv2;

        if (dv0dv1 > 0.0f && dv0dv2 > 0.0f) {
            return false;
        }

        // compute direction of intersection line
        d.cross(nB, nA);

        // compute and index to the largest component of d
        max = Math.abs(d.x);
        index = 0;
        bb = Math.abs(d.y);
        cc = Math.abs(d.z);
        if (bb > max) {
            max = bb;
            index = 1;
        }
        if (cc > max) {
            max = cc;
            index = 2;
        }

        // this is the simplified projection onto L
        if (index == 0) {
            vp0 = t0v0.x;
            vp1 = t0v1.x;
            vp2 = t0v2.x;

            up0 = t1v0.x;
            up1 = t1v1.x;
            up2 = t1v2.x;
        } else if (index == 1) {
            vp0 = t0v0.y;
            vp1 = t0v1.y;
            vp2 = t0v2.y;

            up0 = t1v0.y;
            up1 = t1v1.y;
            up2 = t1v2.y;
        } else {
            vp0 = t0v0.z;
            vp1 = t0v1.z;
            vp2 = t0v2.z;

            up0 = t1v0.z;
            up1 = t1v1.z;
            up2 = t1v2.z;
        }

        // compute interval for triangle A
        Vector3d coeffsE = scratchCoeffsE;
        Vector2d e = scratchParamsE;
        // A true result means all three distances were zero, that is the triangles are coplanar.
        if (computeLineInterval(vp0, vp1, vp2, dv0, dv1, dv2, dv0dv1, dv0dv2, coeffsE, e)) {
            return coplanarTrianglesOverlap(nA, t0v0, t0v1, t0v2, t1v0, t1v1, t1v2);
        }

        // compute interval for triangle B
        Vector3d coeffsF = scratchCoeffsF;
        Vector2d f = scratchParamsF;
        if (computeLineInterval(up0, up1, up2, du0, du1, du2, du0du1, du0du2, coeffsF, f)) {
            return coplanarTrianglesOverlap(nA, t0v0, t0v1, t0v2, t1v0, t1v1, t1v2);
        }

        // The interval ends are a + b/e.x and a + c/e.y. Multiplying everything by the shared
        // factor e.x·e.y·f.x·f.y avoids divisions. A negative factor flips both intervals alike
        // and the sorting absorbs it, so the overlap answer is unchanged.
        double e01 = e.x * e.y;
        double f01 = f.x * f.y;
        double edgeSize = e01 * f01;
        double ae = coeffsE.x * edgeSize;
        double be = coeffsE.y * e.y * f01;
        double ce = coeffsE.z * e.x * f01;
        scratchIntervalA[0] = ae + be;
        scratchIntervalA[1] = ae + ce;
        double af = coeffsF.x * edgeSize;
        double bf = coeffsF.y * e01 * f.y;
        double cf = coeffsF.z * e01 * f.x;
        scratchIntervalB[0] = af + bf;
        scratchIntervalB[1] = af + cf;

        sortPair(scratchIntervalA);
        sortPair(scratchIntervalB);

        // Closed intervals are used, so touching ends count as overlap.
        return !(scratchIntervalA[1] < scratchIntervalB[0] || scratchIntervalB[1] < scratchIntervalA[0]);
    }

    private static void sortPair(
        double[] pair)
    {
        if (pair[0] > pair[1]) {
            double tmp = pair[0];
            pair[0] = pair[1];
            pair[1] = tmp;
        }

    }

    /**
     * This picks the vertex that lies alone on its side of the other plane, or on it. coeffs gets
     * that vertex's projection and its scaled differences, and e gets the distance differences.
     * The result is true only when d0 = d1 = d2 = 0.
     */
    private static boolean computeLineInterval(
        double vp0,
        double vp1,
        double vp2,
        double d0,
        double d1,
        double d2,
        double d0d1,
        double d0d2,
        Vector3d coeffs,
        Vector2d e)
    {
        // Example: vp = (0,2,4) and d = (1,1,-1) give coeffs = (4,4,2) and e = (-2,-2). The
        // interval ends are 4 + 4/-2 = 2 and 4 + 2/-2 = 3, where edges 0–2 and 1–2 cross the
        // plane.
        if (d0d1 > 0.0f) {
            /* here we know that d0d2 <= 0.0 */
            /* that is d0, d1 are on the same side, d2 on the other or on the plane */
            coeffs.x = vp2;
            coeffs.y = (vp0 - vp2) * d2;
            coeffs.z = (vp1 - vp2) * d2;

            e.x = d2 - d0;
            e.y = d2 - d1;
        } else {
            if (d0d2 > 0.0f) {

                /*
                 * here we know that d0d1 <= 0.0
                 */
                coeffs.x = vp1;
                coeffs.y = (vp0 - vp1) * d1;
                coeffs.z = (vp2 - vp1) * d1;

                e.x = d1 - d0;
                e.y = d1 - d2;
            } else {
                if ((d1 * d2 > 0.0f) || d0 != 0.0f) {
                    /*
                     * here we know that d0d1 <= 0.0 or that d0 != 0.0
                     */
                    coeffs.x = vp0;
                    coeffs.y = (vp1 - vp0) * d0;
                    coeffs.z = (vp2 - vp0) * d0;

                    e.x = d0 - d1;
                    e.y = d0 - d2;
                } else {
                    if (d1 != 0.0f) {

                        coeffs.x = vp1;
                        coeffs.y = (vp0 - vp1) * d1;
                        coeffs.z = (vp2 - vp1) * d1;

                        e.x = d1 - d0;
                        e.y = d1 - d2;
                    } else {
                        if (d2 != 0.0f) {

                            coeffs.x = vp2;
                            coeffs.y = (vp0 - vp2) * d2;
                            coeffs.z = (vp1 - vp2) * d2;

                            e.x = d2 - d0;
                            e.y = d2 - d1;
                        } else {
                            // triangles are coplanar
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean coplanarTrianglesOverlap(
        Vector3d n,
        Tuple3d t0v0,
        Tuple3d t0v1,
        Tuple3d t0v2,
        Tuple3d t1v0,
        Tuple3d t1v1,
        Tuple3d t1v2)
    {
        Vector3d a = new Vector3d();
        double[] v0 = new double[3];
        double[] v1 = new double[3];
        double[] v2 = new double[3];
        double[] u0 = new double[3];
        double[] u1 = new double[3];
        double[] u2 = new double[3];
        int i0, i1;

        /* first project onto an axis-aligned plane, that maximizes the area */
        /* of the triangles, compute indices: i0,i1. */
        a.x = Math.abs(n.x);
        a.y = Math.abs(n.y);
        a.z = Math.abs(n.z);
        if (a.x > a.y) {
            if (a.x > a.z) {
                i0 = 1; /* a.x is greatest */
                i1 = 2;
            } else {
                i0 = 0; /* a.z is greatest */
                i1 = 1;
            }
        } else {
            if (a.z > a.y) {
                i0 = 0; /* a.z is greatest */
                i1 = 1;
            } else {
                i0 = 0; /* a.y is greatest */
                i1 = 2;
            }
        }

        /* test all edges of triangle 1 against the edges of triangle 2 */
        v0[0] = t0v0.x;
        v0[1] = t0v0.y;
        v0[2] = t0v0.z;

        v1[0] = t0v1.x;
        v1[1] = t0v1.y;
        v1[2] = t0v1.z;

        v2[0] = t0v2.x;
        v2[1] = t0v2.y;
        v2[2] = t0v2.z;

        u0[0] = t1v0.x;
        u0[1] = t1v0.y;
        u0[2] = t1v0.z;

        u1[0] = t1v1.x;
        u1[1] = t1v1.y;
        u1[2] = t1v1.z;

        u2[0] = t1v2.x;
        u2[1] = t1v2.y;
        u2[2] = t1v2.z;

        // Each edge of the first triangle is tested against all three edges of the second in the
        // 2D projection.
        if (triangleEdgesCross(v0, v1, u0, u1, u2, i0, i1)) {
            return true;
        }

        if (triangleEdgesCross(v1, v2, u0, u1, u2, i0, i1)) {
            return true;
        }

        if (triangleEdgesCross(v2, v0, u0, u1, u2, i0, i1)) {
            return true;
        }

        /*
         * finally, test if tri1 is totally contained in tri2 or vice versa
         */
        if (isPointInTriangle(v0, u0, u1, u2, i0, i1)) {
            return true;
        }

        if (isPointInTriangle(u0, v0, v1, v2, i0, i1)) {
            return true;
        }

        return false;
    }

    private static boolean triangleEdgesCross(
        double[] ax,
        double[] bx,
        double[] t1x,
        double[] t1y,
        double[] t1z,
        int i0,
        int i1)
    {
        double As;
        double bs;

        // As and bs are the projected direction of segment ax→bx, shared by the three edge tests.
        As = bx[i0] - ax[i0];
        bs = bx[i1] - ax[i1];
        if (segmentCrossesTriangleEdge(ax, t1x, t1y, i0, i1, As, bs)) {
            return true;
        }
        if (segmentCrossesTriangleEdge(ax, t1y, t1z, i0, i1, As, bs)) {
            return true;
        }
        return segmentCrossesTriangleEdge(ax, t1z, t1x, i0, i1, As, bs);
    }

    // Tests whether the projected point a lies strictly inside the projected triangle o0,o1,o2
    private static boolean isPointInTriangle(
        double[] a,
        double[] o0,
        double[] o1,
        double[] o2,
        int i0,
        int i1)
    {
        double Ax, Ay, Cx, d0, d1, d2;
        // first edge
        Ax = o1[i1] - o0[i1];
        Ay = -(o1[i0] - o0[i0]);
        Cx = -Ax * o0[i0] - Ay * o0[i1];

        // d0, d1 and d2 are signed edge-function values. Matching signs mean strictly inside for
        // either winding, and a point on an edge gives false.
        d0 = Ax * a[i0] + Ay * a[i1] + Cx;

        // second edge
        Ax = o2[i1] - o1[i1];
        Ay = -(o2[i0] - o1[i0]);
        Cx = -Ax * o1[i0] - Ay * o1[i1];

        d1 = Ax * a[i0] + Ay * a[i1] + Cx;

        // third edge
        Ax = o0[i1] - o2[i1];
        Ay = -(o0[i0] - o2[i0]);
        Cx = -Ax * o2[i0] - Ay * o2[i1];

        d2 = Ax * a[i0] + Ay * a[i1] + Cx;

        if (d0 * d1 > 0 && d0 * d2 > 0) {
            return true;
        }
        return false;
    }

    private static boolean segmentCrossesTriangleEdge(
        double[] a,
        double[] v0,
        double[] v1,
        int i0,
        int i1,
        double As,
        double bs)
    {
        double Bn, Bm, Cn, Cm, f, d, e;
        Bn = v0[i0] - v1[i0];
        Bm = v0[i1] - v1[i1];
        Cn = a[i0] - v0[i0];
        Cm = a[i1] - v0[i1];

        // This is a 2D segment-segment test without division. f is the cross product of the two
        // directions, and d and e are the numerators of the two segment parameters. The sign cases
        // check 0 ≤ d/f ≤ 1 and 0 ≤ e/f ≤ 1, and f == 0, parallel or collinear, never reports a
        // crossing.
        f = bs * Bn - As * Bm;
        d = Bm * Cn - Bn * Cm;
        if ((f > 0 && d >= 0 && d <= f) || (f < 0 && d <= 0 && d >= f)) {
            e = As * Cm - bs * Cn;
            if (f > 0) {
                if (e >= 0 && e <= f) {
                    return true;
                }
            } else {
                if (e <= 0 && e >= f) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Test if two triangles are crossing or intersecting.
     *
     * @param nA normal of p1
     * @param nB normal of p2
     * @param p1 points of a triangle
     * @param p2 points of a triangle
     * @param eps the minimal difference between two values which is considered as an equality.
     * @return true if the triangles cross or intersect. False otherwise.
     */
    public static boolean triangleTriangleCross3d(
        Tuple3d[] p1,
        Tuple3d[] p2,
        Vector3d nA,
        Vector3d nB,
        double eps)
    {
        // A NaN normal answers false without testing any geometry.
        if (Double.isNaN(nA.x) || Double.isNaN(nA.y) || Double.isNaN(nA.z) || Double.isNaN(nB.x)
                || Double.isNaN(nB.y) || Double.isNaN(nB.z))
            return false;

        // deal with degenerate triangles
        if (nA.lengthSquared() < eps) // triangle A degenerate, test edges of A with triangle B
        {
            if (segmentIntersectsTriangle(p1[0], p1[1], p2[0], p2[1], p2[2], eps)) {
                return true;
            }
            if (segmentIntersectsTriangle(p1[1], p1[2], p2[0], p2[1], p2[2], eps)) {
                return true;
            }
            return false;
        } else if (nB.lengthSquared() < eps) // triangle B degenerate, test edges of B with
                                             // triangle A
        {
            if (segmentIntersectsTriangle(p2[0], p2[1], p1[0], p1[1], p1[2], eps)) {
                return true;
            }
            if (segmentIntersectsTriangle(p2[1], p2[2], p1[0], p1[1], p1[2], eps)) {
                return true;
            }
            return false;
        }

        // p1 and p2 must each hold at least three points.
        return triangleTriangleOverlap(p1[0], p1[1], p1[2], nA, p2[0], p2[1], p2[2], nB, eps);
    }

    /**
     * Tests if a line segment intersects a triangle, the triangle normal is not required.
     *
     * @param p1 the start point of the segment
     * @param p2 the end point of the segment
     * @param v0 the first corner of the triangle
     * @param v1 the second corner of the triangle
     * @param v2 the third corner of the triangle
     * @param tol the tolerance used in the tests
     * @return true if the line segment intersects the triangle. False otherwise.
     */
    public static boolean segmentIntersectsTriangle(
        Tuple3d p1,
        Tuple3d p2,
        Tuple3d v0,
        Tuple3d v1,
        Tuple3d v2,
        double tol)
    {
        char intersect;
        Point3d intPoint = new Point3d();
        intersect = GeomUtils.segmentTriangleIntersection(p1, p2, v0, v1, v2, intPoint, tol);
        if (intersect == 'p') {
            // Special case for degenerate triangle edges
            Vector3d e0 = new Vector3d();
            Vector3d e1 = new Vector3d();
            e0.sub(v1, v0);
            e1.sub(v2, v1);

            if (e0.lengthSquared() < tol) {
                if (GeomUtils.segmentSegmentIntersection(p1, p2, v0, v2) != null) {
                    return true;
                }
                return false;
            }
            if (e1.lengthSquared() < tol) {
                if (GeomUtils.segmentSegmentIntersection(p1, p2, v0, v1) != null) {
                    return true;
                }
                return false;
            }
            return false;
        } else if (intersect == 'i') {
            return true;
        }
        return false;
    }

    private static void computeOverlapBox(
        javax.media.j3d.BoundingBox boxa,
        javax.media.j3d.BoundingBox boxb,
        Point3d boxMin,
        Point3d boxMax)
    {
        double[] xs = new double[4];
        double[] ys = new double[4];
        double[] zs = new double[4];

        // boxMin and boxMax also serve as temporaries while the bounds are read.
        boxa.getLower(boxMin);
        xs[0] = boxMin.x;
        ys[0] = boxMin.y;
        zs[0] = boxMin.z;
        boxa.getUpper(boxMax);
        xs[1] = boxMax.x;
        ys[1] = boxMax.y;
        zs[1] = boxMax.z;
        boxb.getLower(boxMin);
        xs[2] = boxMin.x;
        ys[2] = boxMin.y;
        zs[2] = boxMin.z;
        boxb.getUpper(boxMax);
        xs[3] = boxMax.x;
        ys[3] = boxMax.y;
        zs[3] = boxMax.z;

        // After sorting, the middle two bounds per axis give the overlap range. For example [0,5]
        // and [3,8] sort to 0,3,5,8, giving [3,5]. For disjoint boxes this would be the gap
        // instead, so callers check intersection first.
        Arrays.sort(xs);
        Arrays.sort(ys);
        Arrays.sort(zs);

        boxMin.set(xs[1], ys[1], zs[1]);
        boxMax.set(xs[2], ys[2], zs[2]);
    }

    /**
     * Test if two PolygonBrep are crossing or intersecting each other.
     *
     * @param brep1 the first shape
     * @param brep2 the second shape
     * @param epsilon the minimal difference between two values which is considered as an equality.
     * @return true if the triangles of the shapes cross each other or one shape contains a point of
     *         the other. False otherwise or if the triangle search is interrupted.
     */
    public static boolean shapesCross3d(
        PolygonBrep brep1,
        PolygonBrep brep2,
        double epsilon)
    {
        int i;
        javax.media.j3d.BoundingBox pbox1 = brep1.getBoundingBox();
        javax.media.j3d.BoundingBox pbox2 = brep2.getBoundingBox();
        // Quick rejection: shapes whose bounding boxes do not meet cannot cross.
        if (!pbox1.intersect(pbox2)) {
            return false;
        }

        Point3d boxMin = new Point3d();
        Point3d boxMax = new Point3d();
        computeOverlapBox(pbox1, pbox2, boxMin, boxMax);

        int numPolys1 = brep1.getNumberOfPolygons();
        int numPolys2 = brep2.getNumberOfPolygons();
        Point3d polyMin = new Point3d();
        Point3d polyMax = new Point3d();
        Point3d tmpP1 = new Point3d();
        Point3d tmpP2 = new Point3d();

        // filteredFaces2 is filled while processing the first brep1 face that passes the
        // overlap-box filter. Later faces reuse it and skip brep2 faces outside the overlap box.
        boolean[] filteredFaces2 = new boolean[numPolys2];
        boolean first = true;
        // Triangle-triangle tests run only when a box surface of the smaller shape crosses the
        // other shape. Otherwise only the containment check below decides.
        if (boxFacesCrossBrep(pbox1, pbox2, boxMin, boxMax, brep1, brep2, epsilon)) {
            // Test all triangles of solid A against solid B
            brep1.resetIter();
            for (i = 0; i < numPolys1; ++i) {
                brep1.getBox(polyMin, polyMax);
                if (boundsOverlap(polyMin, polyMax, boxMin, boxMax)) {
                    Vector3d nA = brep1.getNormal();
                    Point3d[] t1 = { new Point3d(), new Point3d(), new Point3d() };
                    brep1.getPolygon(t1);

                    int j = 0;
                    brep2.resetIter();
                    while (j < numPolys2) {
                        // The interrupt flag is polled every 20 faces. An interrupted search
                        // returns false and leaves the flag set.
                        if (j % 20 == 0) {
                            if (Thread.currentThread().isInterrupted()) {
                                return false;
                            }
                        }
                        if (first) {
                            brep2.getBox(tmpP1, tmpP2);
                            filteredFaces2[j] = boundsOverlap(tmpP1, tmpP2, boxMin, boxMax);
                        }
                        if (filteredFaces2[j]) {
                            if (!first) {
                                brep2.getBox(tmpP1, tmpP2);
                            }
                            if (boundsOverlap(polyMin, polyMax, tmpP1, tmpP2)) {
                                Point3d[] t2 = { new Point3d(), new Point3d(), new Point3d() };
                                brep2.getPolygon(t2);
                                Vector3d nB = brep2.getNormal();

                                if (triangleTriangleCross3d(t1, t2, nA, nB, epsilon)) {
                                    return true; // Early exit
                                }
                            }
                        }
                        // advance() runs for every j, so the iterator stays in step with j even
                        // when a face is skipped.
                        brep2.advance();
                        ++j;
                    }
                    first = false;
                }
                brep1.advance();
            }
        }

        // Check whether either brep contains a vertex of the other
        brep1.resetIter();
        Point3d[] t1 = { new Point3d(), new Point3d(), new Point3d() };
        brep1.getPolygon(t1);
        brep2.resetIter();
        Point3d[] t2 = { new Point3d(), new Point3d(), new Point3d() };
        brep2.getPolygon(t2);
        // Containment is judged from the first vertex of each shape's first polygon only. It runs
        // both after a failed face search and when the box test was false.
        if (PointContainment.isInside(t2[0], brep1)) {
            return true;
        } else if (PointContainment.isInside(t1[0], brep2)) {
            return true;
        }

        return false;
    }

    /**
     * The boxes are closed, so touching faces count as overlapping.
     */
    private static boolean boundsOverlap(
        Tuple3d pmin,
        Tuple3d pmax,
        Tuple3d qmin,
        Tuple3d qmax)
    {
        // Separate axis test
        if (pmin.x > qmax.x) {
            return false;
        }
        if (pmin.y > qmax.y) {
            return false;
        }
        if (pmin.z > qmax.z) {
            return false;
        }
        if (qmin.x > pmax.x) {
            return false;
        }
        if (qmin.y > pmax.y) {
            return false;
        }
        if (qmin.z > pmax.z) {
            return false;
        }
        return true;
    }

    private static boolean boxFacesCrossBrep(
        javax.media.j3d.BoundingBox boxa,
        javax.media.j3d.BoundingBox boxb,
        Point3d boxMin,
        Point3d boxMax,
        PolygonBrep brep1,
        PolygonBrep brep2,
        double eps)
    {
        PolygonBrep brep = null;
        Point3d min = new Point3d();
        Point3d max = new Point3d();
        boxa.getLower(min);
        boxa.getUpper(max);
        // The squared diagonal serves as the size measure for each box.
        double lengthA = min.distanceSquared(max);
        boxb.getLower(min);
        boxb.getUpper(max);
        double lengthB = min.distanceSquared(max);
        // Use the box of the smaller brep and test it against the other brep
        if (lengthA < lengthB) {
            boxa.getLower(min);
            boxa.getUpper(max);
            brep = brep2;
        } else {
            brep = brep1;
        }

        // Corners 0–3 lie at min.y and corners 4–7 at max.y, in matching order. The triangle
        // indices below depend on this layout.
        Point3d[] box = new Point3d[8];
        box[0] = new Point3d(min.x, min.y, min.z);
        box[1] = new Point3d(max.x, min.y, min.z);
        box[2] = new Point3d(max.x, min.y, max.z);
        box[3] = new Point3d(min.x, min.y, max.z);

        box[4] = new Point3d(min.x, max.y, min.z);
        box[5] = new Point3d(max.x, max.y, min.z);
        box[6] = new Point3d(max.x, max.y, max.z);
        box[7] = new Point3d(min.x, max.y, max.z);

        // Indices for the 12 triangles composing the box
        int[][] trigIdx = { { 0, 2, 1 }, { 0, 3, 2 }, { 0, 1, 5 }, { 0, 5, 4 }, { 1, 6, 5 },
                            { 1, 2, 6 }, { 6, 7, 5 }, { 7, 4, 5 }, { 0, 7, 4 }, { 0, 3, 7 },
                            { 3, 7, 6 }, { 3, 6, 2 } };

        // Direction of edges and normal of the box triangles
        Vector3d e0 = new Vector3d();
        Vector3d e1 = new Vector3d();
        Vector3d nA = new Vector3d();

        int numPolys = brep.getNumberOfPolygons();
        Point3d polyMin = new Point3d();
        Point3d polyMax = new Point3d();

        Point3d[] t = { new Point3d(), new Point3d(), new Point3d() };
        boolean[] filteredFaces = new boolean[numPolys];
        boolean first = true;

        for (int i = 0; i < 12; i++) {
            int[] tri = trigIdx[i];
            t[0].set(box[tri[0]]);
            t[1].set(box[tri[1]]);
            t[2].set(box[tri[2]]);

            // min and max are overwritten with this triangle's bounds. The box corners already
            // live in box[].
            min.x = Math.min(t[0].x, Math.min(t[1].x, t[2].x));
            min.y = Math.min(t[0].y, Math.min(t[1].y, t[2].y));
            min.z = Math.min(t[0].z, Math.min(t[1].z, t[2].z));

            max.x = Math.max(t[0].x, Math.max(t[1].x, t[2].x));
            max.y = Math.max(t[0].y, Math.max(t[1].y, t[2].y));
            max.z = Math.max(t[0].z, Math.max(t[1].z, t[2].z));

            if (!boundsOverlap(min, max, boxMin, boxMax)) {
                continue;
            }

            e0.sub(t[1], t[0]);
            e1.sub(t[2], t[0]);
            // nA is not normalized; its length is twice the triangle's area. A box with zero
            // thickness yields zero-area triangles, which take the degenerate path.
            nA.cross(e0, e1);

            int j = 0;
            brep.resetIter();
            while (j < numPolys) {
                if (j % 20 == 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                }
                if (first) {
                    brep.getBox(polyMin, polyMax);
                    filteredFaces[j] = boundsOverlap(polyMin, polyMax, boxMin, boxMax);
                }
                if (filteredFaces[j]) {
                    if (!first) {
                        brep.getBox(polyMin, polyMax);
                    }
                    if (boundsOverlap(min, max, polyMin, polyMax)) {
                        Point3d[] t2 = { new Point3d(), new Point3d(), new Point3d() };
                        brep.getPolygon(t2);
                        Vector3d nB = brep.getNormal();

                        if (triangleTriangleCross3d(t, t2, nA, nB, eps)) {
                            return true;
                        }
                    }

                }
                brep.advance();
                ++j;
            }
            // From here on, filteredFaces is reused instead of being recomputed.
            first = false;
        }
        return false;
    }
}
