package com.renlerex.sae.geometry;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class GeomUtils
{
    /**
     * Shared, mutable tolerance used by segmentSegmentIntersection and boolean1d; changing it
     * affects every caller.
     */
    public static double epsilon = 1.0D;

    private static Vector3d unitX = new Vector3d(1.0D, 0.0D, 0.0D);

    // Per-thread scratch lists used while filtering polylines
    private static final WeakHashMap<Thread, ArrayList> polylineBuffers = new WeakHashMap<>();
    /**
     * Weak keys let a finished thread's buffers be collected.
     */
    private static final WeakHashMap<Thread, ArrayList> secondaryBuffers = new WeakHashMap<>();


    public static Point[] getEllipsePoints(double x1, double y1, double x2, double y2, double centerX, double centerY, double rx, double ry, boolean arc)
    {
        rx = Math.abs(rx);
        ry = Math.abs(ry);

        // Parametric ellipse angle, not the polar angle: scaling by the opposite radius makes x =
        // centerX + rx*cos(a), y = centerY + ry*sin(a) aim at the start point.
        double ang1 = Math.atan2(rx * (y1 - centerY), ry * (x1 - centerX));
        double ang2 = Math.atan2(rx * (y2 - centerY), ry * (x2 - centerX));

        if (ang1 < 0.0D)
            ang1 += 6.283185307179586D;
        if (ang2 < 0.0D) {
            ang2 += 6.283185307179586D;
        }

        if (ang2 < ang1) {
            ang2 += 6.283185307179586D;
        }

        // With arc true the sweep runs from ang1 up to ang2, within [0, 2pi); with arc false 2pi
        // is subtracted, so delta is negative and the points run the other way round.
        double deltaang = Math.abs(ang2 - ang1) - (arc ? 0.0D : 6.283185307179586D);

        double epsilonangle = 0.2026833970057931D;
        double maxaxis = Math.max(rx, ry);
        if (maxaxis > 2.0D) {
            // Step angle whose chord strays at most 4 units from the arc: radius r gives a gap of
            // r(1 - cos(step/2)) = 4. For maxaxis 8 this is 2*acos(0.5) = 2.094 rad. The maxaxis >
            // 2 guard keeps the acos argument above -1.
            epsilonangle = 2.0D * Math.acos(1.0D - 4.0D / maxaxis);
        }
        // Always at least two points. Example: a sweep of pi with step 2.094 gives 1 + 2 = 3
        // points and delta = pi/2.
        int numpoints = (int)(Math.abs(deltaang) / epsilonangle) + 2;

        double delta = deltaang / (numpoints - 1);

        Point[] points = new Point[numpoints];
        // The ends are the given points, not recomputed ones, so the polyline meets its neighbours
        // exactly even if they lie off the ellipse.
        points[0] = new Point(x1, y1, 0.0D);
        points[(points.length - 1)] = new Point(x2, y2, 0.0D);
        double angle = ang1 + delta;
        for (int index = 1; index < numpoints - 1; index++) {
            double x = centerX + Math.cos(angle) * rx;
            double y = centerY + Math.sin(angle) * ry;
            points[index] = new Point(x, y, 0.0D);
            angle += delta;
        }

        return points;
    }


    public static Point[] filterPolyline(Point[] input)
    {
        return filterPolyline(input, 10.0D, false);
    }


    public static Point[] filterPolyline(Point[] input, double tolerance)
    {
        return filterPolyline(input, tolerance, false);
    }


    public static Point3d[] filterPolyline(Point3d[] input, double tolerance)
    {
        return filterPolyline(input, tolerance, false);
    }


    public static Point[] filterPolyline(Point[] input, double tolerance, boolean removeCollinear)
    {
        // Point arrays reach the Point3d[] signature, so Point is a Point3d subtype. The buffer is
        // reused by the next call on this thread, so it is copied into a new array before
        // returning.
        if (reducePolyline(input, tolerance, 0.05D, removeCollinear)) {
            List buffer = (List)polylineBuffers.get(Thread.currentThread());
            if (buffer == null) {
                return input;
            }
            return (Point[])(Point[])buffer.toArray(new Point[buffer.size()]);
        }

        return input;
    }


    public static Point3d[] filterPolyline(Point3d[] input, double tolerance, boolean removeCollinear)
    {
        if (reducePolyline(input, tolerance, 0.05D, removeCollinear)) {
            List buffer = (List)polylineBuffers.get(Thread.currentThread());
            if (buffer == null) {
                return input;
            }
            return (Point3d[])(Point3d[])buffer.toArray(new Point3d[buffer.size()]);
        }

        return input;
    }


    public static Point[] filterPolyline(Point[] input, double tolerance, double maxAngle)
    {
        if (reducePolyline(input, tolerance, maxAngle, true)) {
            List buffer = (List)polylineBuffers.get(Thread.currentThread());
            if (buffer == null) {
                return input;
            }
            return (Point[])(Point[])buffer.toArray(new Point[buffer.size()]);
        }

        return input;
    }


    /**
     * Fills the current thread's polyline buffer with the input points, dropping near-duplicates
     * and optionally collinear points. Returns true if the buffer differs from the input and
     * still holds at least four points.
     */
    private static synchronized boolean reducePolyline(Point3d[] input, double duplicateTolerance, double maxAngle, boolean reduceCollinear)
    {
        // Inputs under five points are never reduced, and a result under four points is discarded
        // below, so callers keep the input in both cases.
        if (input.length < 5) {
            return false;
        }

        boolean hasDuplicates = false;
        boolean hasCollinears = false;

        ArrayList buffer = polylineBuffers.get(Thread.currentThread());
        if (buffer == null) {
            buffer = new ArrayList(input.length);
            polylineBuffers.put(Thread.currentThread(), buffer);
        }
        buffer.clear();

        buffer.add(input[0]);

        int lastIndex = 0;

        for (int index = 1; index < input.length; index++) {
            // Compared with the last kept point, not the previous input point, so a run of small
            // steps collapses until it drifts past the tolerance. epsilonEquals tests each
            // coordinate separately.
            if (input[index].epsilonEquals(input[lastIndex], duplicateTolerance)) {
                hasDuplicates = true;
            } else {
                buffer.add(input[index]);
                lastIndex = index;
            }
        }

        if ((reduceCollinear) && (buffer.size() > 2)) {
            ArrayList squeezed = secondaryBuffers.get(Thread.currentThread());
            if (squeezed == null) {
                squeezed = new ArrayList(input.length);
                secondaryBuffers.put(Thread.currentThread(), squeezed);
            }
            squeezed.clear();

            squeezed.add(buffer.get(0));
            Vector3d dir0 = new Vector3d();
            Vector3d dir1 = new Vector3d();
            dir0.set((Point3d)buffer.get(1));
            dir0.sub((Point3d)buffer.get(0));
            // dir0 advances only when a point is kept, so each turn is measured against the last
            // kept segment. Angles near 0 (straight on) and near pi (doubling back) both count as
            // collinear. The first and last points are always kept.
            for (int index = 1; index < buffer.size() - 1; index++) {
                dir1.set((Point3d)buffer.get(index + 1));
                dir1.sub((Point3d)buffer.get(index));
                double angle = dir0.angle(dir1);
                if ((Math.abs(angle) < maxAngle) || (Math.abs(angle - Math.PI) < maxAngle)) {
                    hasCollinears = true;
                } else {
                    squeezed.add(buffer.get(index));
                    dir0.set(dir1);
                }
            }
            squeezed.add(buffer.get(buffer.size() - 1));

            if (hasCollinears) {
                buffer.clear();
                buffer.addAll(squeezed);
            }
        }

        // The buffer may now hold a reduced list, but false makes callers return the input
        // instead.
        if (buffer.size() < 4) {
            return false;
        }

        return (hasDuplicates) || (hasCollinears);
    }


    public static double distance(Tuple3d a1, Tuple3d a2, Tuple3d b1, Tuple3d b2)
    {
        double distance = Double.MAX_VALUE;

        Point3d intersection = new Point3d();
        // Perpendicular distances count only when dropPointOnLine gives a foot; the four endpoint
        // distances follow. Any zero returns at once.
        if (dropPointOnLine(b1, b2, a1, intersection) != null) {
            distance = Math.min(distance, linePointDistance(b1, b2, a1));
        }

        if (distance == 0.0D) {
            return distance;
        }

        if (dropPointOnLine(b1, b2, a2, intersection) != null) {
            distance = Math.min(distance, linePointDistance(b1, b2, a2));
        }

        if (distance == 0.0D) {
            return distance;
        }

        if (dropPointOnLine(a1, a2, b1, intersection) != null) {
            distance = Math.min(distance, linePointDistance(a1, a2, b1));
        }

        if (distance == 0.0D) {
            return distance;
        }

        if (dropPointOnLine(a1, a2, b2, intersection) != null) {
            distance = Math.min(distance, linePointDistance(a1, a2, b2));
        }

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a1, b2));

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a1, b1));

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a2, b1));

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a2, b2));

        return distance;
    }


    public static Point segmentSegmentIntersection(Point lp1, Point lp2, Point lp3, Point lp4)
    {
        Point[] intersections = lineLineIntersect(lp1, lp2, lp3, lp4);
        if (intersections == null) {
            return null;
        }
        // Closest points of the two lines farther apart than epsilon mean the lines do not meet;
        // both sides are squared to avoid a root. With epsilon 1, a gap of 0.9 still counts as a
        // crossing.
        double intersectionMaxDist = epsilon * epsilon;
        if (intersections[0].distanceSquared(intersections[1]) > intersectionMaxDist) {
            return null;
        }


        if ((isPointBetweenPoints(lp1, lp2, intersections[0])) && (isPointBetweenPoints(lp3, lp4, intersections[0]))) {
            return intersections[0];
        }

        return null;
    }


    public static Point segmentSegmentIntersection(Tuple3d lp1, Tuple3d lp2, Tuple3d lp3, Tuple3d lp4)
    {
        return segmentSegmentIntersection(new Point(lp1.x, lp1.y, lp1.z), new Point(lp2.x, lp2.y, lp2.z), new Point(lp3.x, lp3.y, lp3.z), new Point(lp4.x, lp4.y, lp4.z));
    }


    /**
     * Intersects segments v1-v2 and v3-v4 in the XY plane and writes the intersection of the
     * lines to po. Returns 'n' for parallel or disjoint segments, 'e' for a proper crossing,
     * 'v' when the intersection is at an end of v1-v2 and 'w' when it is at an end of v3-v4.
     */
    public static char segmentSegmentIntersection2d(Tuple3d v1, Tuple3d v2, Tuple3d v3, Tuple3d v4, Tuple3d po)
    {
        char vi = 'e';
        double denom = v1.x * (v4.y - v3.y) + v2.x * (v3.y - v4.y) + v4.x * (v2.y - v1.y) + v3.x * (v1.y - v2.y);

        // denom is the cross product of the two directions up to sign; the absolute 0.001 limit
        // means very short segments can also be reported as parallel. po is left untouched in that
        // case.
        if (Math.abs(denom) < 0.001D) {
            return 'n';
        }
        double nume_a = v1.x * (v4.y - v3.y) + v3.x * (v1.y - v4.y) + v4.x * (v3.y - v1.y);

        if ((Math.abs(nume_a) < 0.001D) || (Math.abs(nume_a - denom) < 0.001D)) {
            vi = 'v';
        }

        double ua = nume_a / denom;
        double nume_b = -(v1.x * (v3.y - v2.y) + v2.x * (v1.y - v3.y) + v3.x * (v2.y - v1.y));

        // Overwrites a 'v' found above, so 'w' wins when both apply.
        if ((Math.abs(nume_b) < 0.001D) || (Math.abs(nume_b - denom) < 0.001D)) {
            vi = 'w';
        }

        double ub = nume_b / denom;

        // These tests override 'v' and 'w', so those survive only when ua or ub lies near 0 or 1
        // and neither lies outside [-0.001, 1.001].
        if ((ua > 0.001D) && (ua < 0.999D) && (ub > 0.001D) && (ub < 0.999D)) {
            vi = 'e';
        }
        else if ((ua < -0.001D) || (ua > 1.001D) || (ub < -0.001D) || (ub > 1.001D)) {
            vi = 'n';
        }
        // Written for every non-parallel result, including 'n'.
        po.x = (v1.x + ua * (v2.x - v1.x));
        po.y = (v1.y + ua * (v2.y - v1.y));
        po.z = 0.0D;

        return vi;
    }


    public static Point3d circleCenter(Point3d pa, Point3d pb, Point3d pc)
    {
        double nx = pb.x - pa.x;
        double ny = pb.y - pa.y;
        double mx = pc.x - pa.x;
        double my = pc.y - pa.y;

        double termX = nx * (pa.x + pb.x) + ny * (pa.y + pb.y);
        double termY = mx * (pa.x + pc.x) + my * (pa.y + pc.y);

        // Only x and y are used. div is zero for collinear points, giving null, while nearly
        // collinear points give a distant center. Example: (0,0), (2,0), (0,2) give termX 4, termY
        // 4, div 8 and center (1,1).
        double div = 2.0D * (nx * (pc.y - pb.y) - ny * (pc.x - pb.x));


        Point3d center = null;
        if (div != 0.0D) {
            center = new Point3d();
            center.x = ((my * termX - ny * termY) / div);
            center.y = ((nx * termY - mx * termX) / div);
            center.z = 0.0D;
        }

        return center;
    }


    public static boolean circleCenter3d(Tuple3d pa, Tuple3d pb, Tuple3d pc, Tuple3d center)
    {
        Vector3d ab = new Vector3d();
        Vector3d ac = new Vector3d();
        Vector3d normal = new Vector3d();
        Vector3d tempVector = new Vector3d();

        ab.sub(pb, pa);
        ac.sub(pc, pa);

        normal.cross(ab, ac);
        double denom = normal.lengthSquared();
        // Collinear or coincident points; center is left unchanged.
        if (denom == 0.0D) {
            return false;
        }


        // center is cleared before pa is added last, so passing pa as center gives a wrong result.
        // Example: (0,0,0), (2,0,0), (0,2,0) give normal (0,0,4), denom 16, sum (32,32,0) and
        // center (1,1,0).
        center.set(0.0D, 0.0D, 0.0D);
        tempVector.cross(normal, ab);
        tempVector.scale(ac.lengthSquared());
        center.add(tempVector);
        tempVector.cross(ac, normal);
        tempVector.scale(ab.lengthSquared());
        center.add(tempVector);
        center.scale(0.5D / denom);
        center.add(pa);

        return true;
    }


    private static class WeightedDirection
    {
        private double weight = 0.0D;
        private final Vector3d vector;


        private WeightedDirection(Vector3d vector)
        {
            // Copied so later changes to the argument don't move this direction.
            this.vector = new Vector3d(vector);
        }
    }



    /**
     * Returns the closest point on line p1-p2 and on line p3-p4; they coincide only when the lines
     * meet. Null when either line has no length or the lines are parallel.
     */
    public static Point[] lineLineIntersect(Point p1, Point p2, Point p3, Point p4)
    {
        Point p13 = new Point();
        Point p43 = new Point();
        Point p21 = new Point();


        p13.x = (p1.x - p3.x);
        p13.y = (p1.y - p3.y);
        p13.z = (p1.z - p3.z);
        p43.x = (p4.x - p3.x);
        p43.y = (p4.y - p3.y);
        p43.z = (p4.z - p3.z);

        if ((Math.abs(p43.x) < 4.94E-321D) && (Math.abs(p43.y) < 4.94E-321D) && (Math.abs(p43.z) < 4.94E-321D)) {
            return null;
        }

        p21.x = (p2.x - p1.x);
        p21.y = (p2.y - p1.y);
        p21.z = (p2.z - p1.z);
        if ((Math.abs(p21.x) < 4.94E-321D) && (Math.abs(p21.y) < 4.94E-321D) && (Math.abs(p21.z) < 4.94E-321D)) {
            return null;
        }

        double d1343 = p13.x * p43.x + p13.y * p43.y + p13.z * p43.z;
        double d4321 = p43.x * p21.x + p43.y * p21.y + p43.z * p21.z;
        double d1321 = p13.x * p21.x + p13.y * p21.y + p13.z * p21.z;
        double d4343 = p43.x * p43.x + p43.y * p43.y + p43.z * p43.z;
        double d2121 = p21.x * p21.x + p21.y * p21.y + p21.z * p21.z;

        double denom = d2121 * d4343 - d4321 * d4321;
        if (Math.abs(denom) < 4.94E-321D) {
            return null;
        }
        double numer = d1343 * d4321 - d1321 * d4343;

        // mua and mub are unbounded line parameters, 0 and 1 at the segment ends, so the points
        // may lie beyond the segments; callers check bounds.
        double mua = numer / denom;
        double mub = (d1343 + d4321 * mua) / d4343;

        Point pa = new Point();
        Point pb = new Point();
        pa.x = (p1.x + mua * p21.x);
        pa.y = (p1.y + mua * p21.y);
        pa.z = (p1.z + mua * p21.z);
        pb.x = (p3.x + mub * p43.x);
        pb.y = (p3.y + mub * p43.y);
        pb.z = (p3.z + mub * p43.z);

        return new Point[] { pa, pb };
    }


    public static GEntity getClosestGeometry(Entity entity)
    {
        GEntity gEntity = null;
        if ((entity instanceof SEntity)) {
            gEntity = ((SEntity)entity).getGeometry();
            if (gEntity == null) {
                // Falls back to the first SFills-related entity's geometry; the result may still
                // be null, and non-SEntity input always gives null.
                Iterator iter = entity.getRelated(SFills.class).iterator();
                if (iter.hasNext()) {
                    gEntity = ((SEntity)iter.next()).getGeometry();
                }
            }
        }
        return gEntity;
    }


    public static Point[] minimumAreaBoundingBox2d(Point[] hull)
    {
        return RotatingCalipers.minimumAreaBoundingBox2D(hull);
    }


    public static Point[] minimumAreaBoundingBox2d(List hull)
    {
        return RotatingCalipers.minimumAreaBoundingBox2D(hull);
    }


    public static Point[] convexHull2d(Point[] points)
    {
        // Arrays.asList is fixed-size, so the points go into a resizable ArrayList before the hull
        // is built.
        List p2 = convexHull2d(new ArrayList(Arrays.asList(points)));
        return (Point[])(Point[])p2.toArray(new Point[p2.size()]);
    }


    public static synchronized List<Point> convexHull2d(List<Point> points)
    {
        ConvexHull2 convexHull2 = new ConvexHull2(points);
        List hull = convexHull2.getHull();
        return hull;
    }


    public static Point[] projectionOnXY(Point[] points3d)
    {
        int length = points3d.length;
        Point[] points2d = new Point[length];
        for (int i = 0; i < length; i++) {
            points2d[i] = new Point(points3d[i].x, points3d[i].y, 0.0D);
        }
        return points2d;
    }


    public static void reverse(Tuple3d[] vectors)
    {
        int start = 0;
        int end = vectors.length - 1;
        int mid = vectors.length / 2;
        // In place; an odd length leaves the middle element where it is.
        while (start < mid) {
            Tuple3d aux = vectors[start];
            vectors[start] = vectors[end];
            vectors[end] = aux;
            start++;
            end--;
        }
    }


    public static void mean(Tuple3d[] vertices, Tuple3d dest)
    {
        int length = vertices.length;

        // dest is added to, not reset, so it must start at zero. A closing vertex equal to the
        // first (within 1.0 per coordinate) is counted once: a closed square of five vertices
        // averages four. Lengths 0 and 2 leave dest unchanged.
        if (length > 2) {
            int realLength = length;
            if (vertices[0].epsilonEquals(vertices[(length - 1)], 1.0D)) {
                realLength--;
            }

            for (int i = 0; i < realLength; i++) {
                dest.add(vertices[i]);
            }
            dest.scale(1.0D / realLength);
        } else if (length == 1) {
            dest.set(vertices[0]);
        }
    }


    public static Collection boolean1d(Collection dataIn, Point b1, Point b2, char op)
    {
        boolean dirty = true;
        Collection dataOut = new ArrayList(dataIn);
        // Each change restarts the pass, since the collection was modified under the iterator; the
        // loop ends after a pass leaves every segment unchanged. Elements must be two-point Point
        // arrays, and a null result removes the segment.
        while (dirty) {
            dirty = false;
            for (Iterator iterator = dataOut.iterator(); iterator.hasNext();) {
                Point[] line = (Point[])(Point[])iterator.next();
                Point[][] boolResult = boolean1d(line[0], line[1], b1, b2, op);
                boolean same;
                if (boolResult == null) {
                    dirty = true;
                    iterator.remove();
                    break;
                }
                if (boolResult.length == 1) {
                    boolean sameStart = (boolResult[0][0].epsilonEquals(line[0], epsilon)) && (boolResult[0][1].epsilonEquals(line[1], epsilon));

                    boolean sameEnd = (boolResult[0][0].epsilonEquals(line[1], epsilon)) && (boolResult[0][1].epsilonEquals(line[1], epsilon));

                    same = (sameStart) || (sameEnd);
                } else {
                    same = false;
                }

                if (!same) {
                    dirty = true;
                    iterator.remove();
                    dataOut.addAll(Arrays.asList(boolResult));
                    break;
                }
            }
        }

        return dataOut;
    }



    public static Point[][] boolean1d(Point a1, Point a2, Point b1, Point b2, char op)
    {
        // 'a' acts as union, 'c' as a minus b and 'i' as intersection; null means nothing remains.
        // A b shorter than 0.1 per coordinate keeps a for 'a' and 'c' and gives nothing for 'i'.
        if (b1.epsilonEquals(b2, 0.1D)) {
            switch (op) {
                case 'c':
                case 'a':
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    return (Point[][])null;
            }
        }

        Vector3d av = new Vector3d(a2);
        av.sub(a1);
        Vector3d bv = new Vector3d(b2);
        bv.sub(b1);
        // Turns b to run the same way as a, so the cases below can pair a1 with b1 and a2 with b2.
        if (av.dot(bv) < 0.0D) {
            Point temp = b1;
            b1 = b2;
            b2 = temp;
        }

        boolean p1p3 = a1.epsilonEquals(b1, epsilon);
        boolean p2p4 = a2.epsilonEquals(b2, epsilon);
        boolean p1p4 = a1.epsilonEquals(b2, epsilon);
        boolean p2p3 = a2.epsilonEquals(b1, epsilon);
        if ((p1p3) && (p2p4)) {
            switch (op) {
                case 'a':
                case 'i':
                    return new Point[][] { { a1, a2 } };
                case 'c':
                    return (Point[][])null;
            }
        }

        boolean p1OnP3P4 = pointIsOnLine(a1, a2, b1) || p1p3;
        boolean p2OnP3P4 = pointIsOnLine(a1, a2, b2) || p2p4;

        if ((!p1OnP3P4) && (!p2OnP3P4)) {
            boolean p3OnP1P2 = (pointIsOnLine(b1, b2, a1)) && (pointIsOnLine(b1, b2, a2));
            switch (op) {
                case 'a':
                    if (p3OnP1P2) {
                        return new Point[][] { { b1, b2 } };
                    }
                    return new Point[][] { { a1, a2 }, { b1, b2 } };
                case 'c':
                    if (p3OnP1P2) {
                        return null;
                    }
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    if (p3OnP1P2) {
                        return new Point[][] { { a1, a2 } };
                    }
                    return (Point[][])null;
            }

        }
        else if ((p1OnP3P4) && (p2OnP3P4)) {
            switch (op) {
                case 'a':
                    return new Point[][] { { a1, a2 } };
                case 'c':
                    if ((p1p3) || (p2p4)) {
                        if (p1p3)
                            return new Point[][] { { b2, a2 } };
                        if (p2p4)
                            return new Point[][] { { a1, b1 } };
                        return new Point[][] { { a1, a2 } };
                    }
                    return new Point[][] { { a1, b1 }, { b2, a2 } };
                case 'i':
                    return new Point[][] { { b1, b2 } };
            }
        } else if ((p1OnP3P4) && (pointIsOnLine(b1, b2, a2))) {
            switch (op) {
                case 'a':
                    return new Point[][] { { a1, b2 } };
                case 'c':
                    if (p1p3) {
                        return null;
                    }
                    return new Point[][] { { a1, b1 } };
                case 'i':
                    return new Point[][] { { b1, a2 } };
            }
        } else if ((p2OnP3P4) && (pointIsOnLine(b1, b2, a1))) {
            switch (op) {
                case 'a':
                    return new Point[][] { { b1, a2 } };
                case 'c':
                    if (p2p4) {
                        return null;
                    }
                    return new Point[][] { { b2, a2 } };
                case 'i':
                    return new Point[][] { { a1, b2 } };
            }
        } else if (p1p4) {
            switch (op) {
                case 'a':
                    return new Point[][] { { b1, a2 } };
                case 'c':
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    return (Point[][])null;
            }
        } else if (p2p3) {
            switch (op) {
                case 'a':
                    return new Point[][] { { b1, a2 } };
                case 'c':
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    return (Point[][])null;
            }

        }

        // Any other op, or an unmatched case, ends here.
        throw new RuntimeException("Unknown case: a1 = " + a1 + " a2 = " + a2 + " b1 = " + b1 + " b2 = " + b2 + " operation = " + op);
    }
}
