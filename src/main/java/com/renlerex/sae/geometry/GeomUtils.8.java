package com.renlerex.sae.geometry;

import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.Collections;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class GeomUtils {

    /**
     * Finds the smallest distance between two triangle sets, trying every triangle pair. Crossing
     * edges, edge pairs and vertex-to-triangle projections along +Z are the candidates. Returns
     * the distance, not its square, and fills the two closest points.
     */
    public static double horizontalDistance(TriangleIterator iter1, TriangleIterator iter2,
                                            Tuple3d clossestPoint1, Tuple3d clossestPoint2) {
        TriangleBounds fromTriangles[] = buildTriangleBoxes(iter1);
        TriangleBounds toTriangles[] = buildTriangleBoxes(iter2);

        Point pClosest1 = new Point();
        Point pClosest2 = new Point();
        Vector3d up = new Vector3d(0, 0, 1);

        // Squared distance; the square root is taken only once, on return.
        double minDist2 = Double.MAX_VALUE;

        for (int i = 0; i < fromTriangles.length && minDist2 > 0; i++) {
            TriangleBounds tFrom = fromTriangles[i];

            // Early reject with bounding box
            final Point aMin = tFrom.min;
            final Point aMax = tFrom.max;
            final Point a1 = tFrom.vertex1;
            final Point a2 = tFrom.vertex2;
            final Point a3 = tFrom.vertex3;

            for (int j = 0; j < toTriangles.length && minDist2 > 0; j++) {
                TriangleBounds tTo = toTriangles[j];

                final Point bMin = tTo.min;
                final Point bMax = tTo.max;

                // Pairs whose height ranges are more than 0.1 apart are skipped before any
                // triangle test. This can leave every pair skipped, and then nothing is measured
                // at all.
                if (aMin.z > bMax.z + 0.1 || bMin.z > aMax.z + 0.1) {
                    continue;
                }

                final Point b1 = tTo.vertex1;
                final Point b2 = tTo.vertex2;
                final Point b3 = tTo.vertex3;

                // Early rejects passed, do the triangle tests now.

                if (segmentTriangleIntersection(a1, a2, b1, b2, b3, pClosest1) == 'i') {
                    // A crossing makes the distance 0, and both output points get the crossing
                    // point. The break leaves only the inner loop; the outer loop then stops
                    // through its minDist2 > 0 condition.
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(a2, a3, b1, b2, b3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(a3, a1, b1, b2, b3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(b1, b2, a1, a2, a3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(b2, b3, a1, a2, a3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(b3, b1, a1, a2, a3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentSegmentHorizontalDistance(a1, a2, b1, b2, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a1, a2, b2, b3, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a1, a2, b3, b1, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }

                if (segmentSegmentHorizontalDistance(a2, a3, b1, b2, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a2, a3, b2, b3, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a2, a3, b3, b1, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }

                if (segmentSegmentHorizontalDistance(a3, a1, b1, b2, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a3, a1, b2, b3, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a3, a1, b3, b1, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }

                // The vertex checks use <= where the edge checks use <. On a tie, the later vertex
                // result wins.
                if (pointTriangleOnPlaneDistance(a1, up, b1, b2, b3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(a1, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(a1);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(a2, up, b1, b2, b3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(a2, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(a2);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(a3, up, b1, b2, b3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(a3, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(a3);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(b1, up, a1, a2, a3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(b1, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(b1);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(b2, up, a1, a2, a3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(b2, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(b2);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(b3, up, a1, a2, a3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(b3, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(b3);
                        clossestPoint2.set(pClosest1);
                    }
                }
            }
        }

        // MAX_VALUE means no pair got past the height check, or an iterator gave no triangles. In
        // that case clossestPoint1 and clossestPoint2 are left as the caller passed them.
        if (minDist2 < Double.MAX_VALUE) {
            return Math.sqrt(minDist2);
        } else {
            return Double.MAX_VALUE;
        }
    }

    /**
     * Stores the vertex objects themselves, not copies, and computes min and max once here. If a
     * vertex changes later, the box goes stale.
     */
    private static final class TriangleBounds {
        private final Point min = new Point();
        private final Point max = new Point();

        private final Point vertex1;
        private final Point vertex2;
        private final Point vertex3;

        TriangleBounds(Point vertex1, Point vertex2, Point vertex3) {
            this.vertex1 = vertex1;
            this.vertex2 = vertex2;
            this.vertex3 = vertex3;

            GeomUtils.getTriangleBox(vertex1, vertex2, vertex3, min, max);
        }

        @Override
        public String toString() {
            return min.toString() + " -> " + max.toString();
        }
    }

    private static class WeightedVector {
        private double weight = 0.0;
        private final Vector3d vector;

        private WeightedVector(Vector3d vector) {
            this.vector = new Vector3d(vector);
        }
    }

    private static final Vector3d zAxis = new Vector3d(0, 0, 1);
    private static Vector3d xAxis = new Vector3d(1.0, 0.0, 0.0);

    /**
     * Only polygons with more than 3 points are touched. The list of Point3d is rotated in place,
     * so it must support set. Returns the convex vertex's old index. The return is 0 if vertex 0
     * is already convex, if none is found, or if no normal is available.
     */
    public static int rotatePolygonToConvexPoint(List polygon) {
        int cpidx = 0;

        if (polygon.size() > 3) {
            Vector3d vec = new Vector3d();
            Vector3d cvec = new Vector3d();

            // Check if we have a convex point
            int size = polygon.size();
            if (polygonNormal(polygon, 0, size, false, vec)) {
                for (int i = 0; i < size; i++) {
                    // Adding size before the modulo keeps the index non-negative: for i = 0 and
                    // size 5, i1 = 4.
                    int i1 = (i + size - 1) % size;
                    int i2 = (i + size + 1) % size;
                    triangleCrossProduct((Point3d) polygon.get(i1),
                                         (Point3d) polygon.get(i),
                                         (Point3d) polygon.get(i2),
                                         cvec);
                    // A corner is convex when its turn points the same way as the polygon normal.
                    if (vec.dot(cvec) > 0) {
                        if (i > 0) {
                            cpidx = i;
                        }
                        break;
                    }
                }
            }
            // Rotate points to make the convex point the first one (if available)
            if (cpidx > 0) {
                // With cpidx 2, [p0, p1, p2, p3, p4] becomes [p2, p3, p4, p0, p1].
                Collections.rotate(polygon, -cpidx);
            }
        }

        return cpidx;
    }

    /**
     * Area of a planar polygon given in 3D. The vertices are projected onto the axis plane most
     * facing the normal. Fewer than 3 vertices, after dropping a closing repeat, give 0.
     */
    public static double polygonArea3D(Tuple3d[] xbVertex) {
        double area = 0;

        int i, an, ai, x, y;

        int vCount = xbVertex.length;
        // Ignore a closing vertex that repeats the first one
        if ((vCount > 2) && xbVertex[0].epsilonEquals(xbVertex[vCount - 1], 1.0)) {
            // The tolerance is 1.0 in every coordinate. A last vertex that near the first is
            // treated as the closing repeat and dropped.
            vCount--;
        }
        if (vCount > 2) {
            Vector3d vNormal = new Vector3d();

            polygonNormal(xbVertex, true, vNormal);

            double nlen = vNormal.length();
            vNormal.scale(1 / nlen);

            double ax = vNormal.x > 0 ? vNormal.x : -vNormal.x;
            double ay = vNormal.y > 0 ? vNormal.y : -vNormal.y;
            double az = vNormal.z > 0 ? vNormal.z : -vNormal.z;

            // Drops the axis with the largest normal component, keeping the projection from
            // collapsing. 1 keeps y,z, 2 keeps x,z, 3 keeps x,y. Ties fall to the later axis.
            int coord = (ax > ay && ax > az) ? 1 : (ay > az) ? 2 : 3;
            x = 0;
            y = 0;

            // Each term is x[i+1] * (y[i+2] - y[i]), and the sum is twice the signed projected
            // area. For the unit square (0,0),(1,0),(1,1),(0,1), the terms are 1, 1, 0, 0, for a
            // sum of 2.
            for (i = 0; i < vCount; i++) {
                an = (i + 1) % vCount;
                ai = (i + 2) % vCount; // Compute area of each component
                switch (coord) {
                    case 1:
                        area += xbVertex[an].y * (xbVertex[ai].z - xbVertex[i].z);
                        break;
                    case 2:
                        area += xbVertex[an].x * (xbVertex[ai].z - xbVertex[i].z);
                        break;
                    case 3:
                        area += xbVertex[an].x * (xbVertex[ai].y - xbVertex[i].y);
                        break;
                }
            }
            // Scale to get area before projection
            switch (coord) {
                case 1:
                    area *= nlen / (2 * ax);
                    break;
                case 2:
                    area *= nlen / (2 * ay);
                    break;
                case 3:
                    area *= nlen / (2 * az);
                    break;
            }
        }
        // The sign depends on winding, so it is dropped.
        return Math.abs(area);
    }

    /**
     * Grows the box in place by tol on every side; a negative tol shrinks it.
     */
    public static void addToleranceToBox(Point3d lowPnt, Point3d highPnt, double tol) {
        lowPnt.x -= tol;
        lowPnt.y -= tol;
        lowPnt.z -= tol;
        highPnt.x += tol;
        highPnt.y += tol;
        highPnt.z += tol;
    }

    /**
     * Returns the 12 box edges as 24 new points, paired as (0,1), (2,3) and so on. The first 8
     * give edges along x, the next 8 along y, the last 8 along z.
     */
    public static Point3d[] getBoundingBoxSegments(Tuple3d lowPnt, Tuple3d highPnt) {
        return new Point3d[]{
                new Point3d(lowPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(highPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, lowPnt.y, highPnt.z),
                new Point3d(highPnt.x, lowPnt.y, highPnt.z),
                new Point3d(lowPnt.x, highPnt.y, lowPnt.z),
                new Point3d(highPnt.x, highPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, highPnt.y, highPnt.z),
                new Point3d(highPnt.x, highPnt.y, highPnt.z),

                new Point3d(lowPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, highPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, lowPnt.y, highPnt.z),
                new Point3d(lowPnt.x, highPnt.y, highPnt.z),
                new Point3d(highPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(highPnt.x, highPnt.y, lowPnt.z),
                new Point3d(highPnt.x, lowPnt.y, highPnt.z),
                new Point3d(highPnt.x, highPnt.y, highPnt.z),

                new Point3d(lowPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, lowPnt.y, highPnt.z),
                new Point3d(lowPnt.x, highPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, highPnt.y, highPnt.z),
                new Point3d(highPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(highPnt.x, lowPnt.y, highPnt.z),
                new Point3d(highPnt.x, highPnt.y, lowPnt.z),
                new Point3d(highPnt.x, highPnt.y, highPnt.z)
        };
    }

    /**
     * Touching boxes count as intersecting. Each low must not exceed its high.
     */
    public static boolean boundingBoxIntersects(
            Tuple3d lowPnt1, Tuple3d highPnt1,
            Tuple3d lowPnt2, Tuple3d highPnt2) {
        if ((lowPnt1.x > highPnt2.x)
                || (lowPnt2.x > highPnt1.x)
                || (lowPnt1.y > highPnt2.y)
                || (lowPnt2.y > highPnt1.y)
                || (lowPnt1.z > highPnt2.z)
                || (lowPnt2.z > highPnt1.z)) {
            return false;
        }
        return true;
    }

    /**
     * The box is widened by tolerance on each side, and points on the widened boundary count as
     * inside.
     */
    public static boolean pointBoxIntersects(
            Tuple3d point, Tuple3d low, Tuple3d high, double tolerance) {
        if ((point.x > (high.x + tolerance)) || ((low.x - tolerance) > point.x)) {
            return false;
        }
        if ((point.y > (high.y + tolerance)) || ((low.y - tolerance) > point.y)) {
            return false;
        }
        if ((point.z > (high.z + tolerance)) || ((low.z - tolerance) > point.z)) {
            return false;
        }

        return true;
    }

    public static double getBoundingBoxMinDistanceSqr(
            Tuple3d lowPnt1, Tuple3d highPnt1, Tuple3d lowPnt2, Tuple3d highPnt2) {
        if (boundingBoxIntersects(lowPnt1, highPnt1, lowPnt2, highPnt2)) {
            return 0;
        }

        // Gap per axis, 0 where the ranges overlap. For x ranges [0,1] and [3,5] the gap is 3 - 1
        // = 2.
        double distx = Math.max(0, Math.max(lowPnt1.x, lowPnt2.x) - Math.min(highPnt1.x, highPnt2.x));
        double disty = Math.max(0, Math.max(lowPnt1.y, lowPnt2.y) - Math.min(highPnt1.y, highPnt2.y));
        double distz = Math.max(0, Math.max(lowPnt1.z, lowPnt2.z) - Math.min(highPnt1.z, highPnt2.z));
        return (distx * distx) + (disty * disty) + (distz * distz);
    }

    /**
     * Any point within 1.0 of the box returns 0, while farther points return the full gap.
     * Example: 0.9 from a face gives 0, but 1.5 gives 2.25. parallelVector gets the unsigned gap
     * on each axis.
     */
    public static double getBoundingBoxPointDistSqr(Tuple3d point, Tuple3d lowPnt, Tuple3d highPnt, Tuple3d parallelVector) {
        double dist;

        if (pointBoxIntersects(point, lowPnt, highPnt, 1.0)) {
            // Bounding boxes is considered as intersecting if the point is inside
            // the bounding box or on its sides. Therefore, by default parallel vector
            // is not needed and thus assigned to (0,0,0) if one is provided by inputs.
            if (parallelVector != null) {
                parallelVector.set(0.0, 0.0, 0.0);
            }
            dist = 0;
        } else {
            // Point (5,1,1) against box [0,2] on every axis: distx = 5 - 2 = 3, the others 0. That
            // yields parallelVector (3,0,0) and a result of 9.
            double distx = Math.max(0, Math.max(point.x, lowPnt.x) - Math.min(point.x, highPnt.x));
            double disty = Math.max(0, Math.max(point.y, lowPnt.y) - Math.min(point.y, highPnt.y));
            double distz = Math.max(0, Math.max(point.z, lowPnt.z) - Math.min(point.z, highPnt.z));

            if (parallelVector != null) {
                parallelVector.x = distx;
                parallelVector.y = disty;
                parallelVector.z = distz;
            }

            dist = (distx * distx) + (disty * disty) + (distz * distz);
        }
        return dist;
    }

    /**
     * Farthest span per axis. For x ranges [0,1] and [3,5] it is max(1 - 3, 5 - 0) = 5.
     */
    public static double getBoundingBoxMaxDistanceSqr(
            Tuple3d lowPnt1, Tuple3d highPnt1, Tuple3d lowPnt2, Tuple3d highPnt2) {
        double distx = Math.max(highPnt1.x - lowPnt2.x, highPnt2.x - lowPnt1.x);
        double disty = Math.max(highPnt1.y - lowPnt2.y, highPnt2.y - lowPnt1.y);
        double distz = Math.max(highPnt1.z - lowPnt2.z, highPnt2.z - lowPnt1.z);
        return (distx * distx) + (disty * disty) + (distz * distz);
    }

    // Some static objects to minimize garbage generation
    private static final Vector3d scratchVector = new Vector3d();
    private static final Point3d scratchPoint = new Point3d();

    /**
     * Returns the squared distance and writes the nearest triangle point into outPoint. It reuses
     * the shared scratchVector and scratchPoint, so calls must not overlap across threads.
     */
    public static double trianglePointDistanceSqr(
            Point3d vertex1, Point3d vertex2, Point3d vertex3, Point3d inPoint, Point3d outPoint) {
        // Test if point is inside
        triangleCrossProduct(vertex1, vertex2, vertex3, scratchVector);

        double lenSqr = scratchVector.lengthSquared();

        // A zero-area triangle has no normal, so only its edges and vertices are tried.
        if (lenSqr > 0) {
            scratchVector.scale(1 / Math.sqrt(lenSqr));
            if (rayTriangleIntersection(inPoint, scratchVector, vertex1, vertex2, vertex3, outPoint, false)
                    == 'i') {
                return inPoint.distanceSquared(outPoint);
            }
        }

        // The vertex checks below always lower this, so the result is finite.
        double distance = Double.MAX_VALUE;

        if (projectPointOnLine(inPoint, vertex1, vertex2, scratchPoint, false)) {
            double dist = inPoint.distanceSquared(scratchPoint);
            if (dist < distance) {
                distance = dist;
                outPoint.set(scratchPoint);
            }
        }

        if (projectPointOnLine(inPoint, vertex2, vertex3, scratchPoint, false)) {
            double dist = inPoint.distanceSquared(scratchPoint);
            if (dist < distance) {
                distance = dist;
                outPoint.set(scratchPoint);
            }
        }

        if (projectPointOnLine(inPoint, vertex3, vertex1, scratchPoint, false)) {
            double dist = inPoint.distanceSquared(scratchPoint);
            if (dist < distance) {
                distance = dist;
                outPoint.set(scratchPoint);
            }
        }

        // And finally check the three vertices
        double dist = inPoint.distanceSquared(vertex1);
        if (dist < distance) {
            distance = dist;
            outPoint.set(vertex1);
        }

        dist = inPoint.distanceSquared(vertex2);
        if (dist < distance) {
            distance = dist;
            outPoint.set(vertex2);
        }

        dist = inPoint.distanceSquared(vertex3);
        if (dist < distance) {
            distance = dist;
            outPoint.set(vertex3);
        }

        return distance;
    }

    /**
     * Points are changed in place; a null array or transform does nothing.
     */
    public static void transform(Point3d[] pts, Transform3D trf) {
        if ((pts != null) && (trf != null)) {
            for (Point3d pt : pts) {
                trf.transform(pt);
            }
        }
    }

    /**
     * A zero vector gives 1/0 = Infinity, and 0 * Infinity leaves NaN in every component.
     */
    public static void normalize(Tuple3d vec) {
        double d =
                1.0 / Math.sqrt((vec.x * vec.x) + (vec.y * vec.y) + (vec.z * vec.z));

        vec.scale(d);
    }

    /**
     * Sums the angles each edge spans as seen from p. The sum reaches 2π, within 0.001 rad, only
     * when p lies in the polygon's plane and inside it. Fewer than 3 vertices always give false.
     */
    public static boolean pointInsidePolygon3d(Tuple3d p, Tuple3d[] polyg) {
        if (polyg.length > 2) {
            Vector3d v1 = new Vector3d();
            Vector3d v2 = new Vector3d();
            double entirePolyAngle = 0;

            for (int i = 0; i < polyg.length; i++) {
                int nv = (i + 1) % polyg.length;

                v1.sub(p, polyg[i]);
                v2.sub(p, polyg[nv]);

                double l1 = v1.length();
                double l2 = v2.length();

                // Points within 0.001 of a vertex count as inside and skip the angle sum.
                if ((l1 < 0.001) || (l2 < 0.001)) {
                    return true;
                }

                // acos gives unsigned angles from 0 to π. The total is 2π only where every edge
                // turns the same way around p, as for a convex polygon.
                entirePolyAngle += Math.acos(v1.dot(v2) / (l1 * l2));
            }

            return (Math.abs((2 * Math.PI) - entirePolyAngle) < 0.001);
        } else {
            return false;
        }
    }

    public static boolean pointInsidePolygon3d(Tuple3d p, List<Point> polyg) {
        int polygSize = polyg.size();
        if (polygSize > 2) {
            Vector3d v1 = new Vector3d();
            Vector3d v2 = new Vector3d();
            double entirePolyAngle = 0;

            for (int i = 0; i < polygSize; i++) {
                int nv = (i + 1) % polygSize;

                v1.sub(p, polyg.get(i));
                v2.sub(p, polyg.get(nv));

                double l1 = v1.length();
                double l2 = v2.length();

                if ((l1 < 0.001) || (l2 < 0.001)) {
                    return true;
                }

                entirePolyAngle += Math.acos(v1.dot(v2) / (l1 * l2));
            }
            return (Math.abs((2 * Math.PI) - entirePolyAngle) < 0.001);
        } else {
            return false;
        }
    }

    /**
     * Checks only the vertices of p1. An empty p1 gives true, and a p2 with fewer than 3 points
     * rejects every non-empty p1.
     */
    public static boolean polygonInPolygon(List<Point> p1, List<Point> p2) {
        for (Point3d point : p1) {
            if (!pointInsidePolygon3d(point, p2)) {
                return false;
            }
        }
        return true;
    }

}
