package com.renlerex.geometry.impl.algorithms;

import com.renlerex.geometry.algorithms.ConvexHull2d;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes minimum-area enclosing rectangles with the rotating calipers method.
 */
@ExtensionInterface
public final class RotatingCalipers {

    /**
     * Treats the vertices as a closed polygon: the last index, and any index past it, wraps to
     * vertex 0.
     */
    private final static Vector2d nextVertex(final Vector2d[] vertices, final int index) {
        // If index corresponds to last vertex
        if (index >= vertices.length - 1) {
            return vertices[0]; // take the first vertex instead
        }
        return vertices[index + 1];
    }

    /**
     * Calculates the minimum rectangle that contains all given vertices.
     * The rectangle is built from 4 corners.
     *
     * @param vertices The vertices.
     * @return The minimum rectangle that contains all vertices.
     */
    public static MVector2d[] minimumAreaRectangle(final Vector2d[] vertices) {
        return RotatingCalipers.minimumAreaRectangle(new ArrayList<>(Arrays.asList(vertices)));
    }

    /**
     * Calculates the minimum rectangle that contains all given vertices.
     * The rectangle is built from 4 corners.
     *
     * @param vertices The vertices.
     * @return The minimum rectangle that contains all vertices.
     */
    public static MVector2d[] minimumAreaRectangle(final List<? extends Vector2d> vertices) {
        return RotatingCalipers.minimumAreaRectangleFromConvexHull(
            ConvexHull2d.convexHull2d(vertices));
    }

    /**
     * Calculates the minimum rectangle that contains all given convex hull
     * vertices.
     *
     * @param vertices The convex hull vertices.
     * @return The minimum rectangle that contains all vertices.
     */
    public static MVector2d[] minimumAreaRectangleFromConvexHull(final Vector2d[] vertices) {
        return RotatingCalipers.minimumAreaRectangleFromConvexHull(
            new ArrayList<>(Arrays.asList(vertices)));
    }

    /**
     * Calculates the minimum rectangle that contains all given convex hull
     * vertices.
     *
     * @param vertices The convex hull vertices.
     * @return The minimum rectangle that contains all vertices.
     */
    public static MVector2d[] minimumAreaRectangleFromConvexHull(
        final List<? extends Vector2d> vertices
    ) {
        int i;
        final Vector2d[] v = vertices.toArray(new Vector2d[vertices.size()]);

        // there is nothing else to look for
        if (v.length == 0) {
            // Fewer than three hull points give a degenerate rectangle: four default vectors, four
            // copies of the one point, or the segment as v0, v0, v1, v1.
            return new MVector2d[]{ MVector2d.create(), MVector2d.create(),
                                    MVector2d.create(), MVector2d.create() };
        } else if (v.length == 1) {
            return new MVector2d[]{ MVector2d.create(v[0]), MVector2d.create(v[0]),
                                    MVector2d.create(v[0]), MVector2d.create(v[0]) };
        } else if (v.length == 2) {
            return new MVector2d[]{ MVector2d.create(v[0]), MVector2d.create(v[0]),
                                    MVector2d.create(v[1]), MVector2d.create(v[1]) };
        }

        // build a fake rectangle
        Vector2d minX = MVector2d.create(Double.POSITIVE_INFINITY, 0);
        // Infinite starting values make the first vertex win every comparison. Strict comparisons
        // keep the lowest index when several vertices share an extreme.
        Vector2d maxY = MVector2d.create(0, Double.NEGATIVE_INFINITY);
        Vector2d maxX = MVector2d.create(Double.NEGATIVE_INFINITY, 0);
        Vector2d minY = MVector2d.create(0, Double.POSITIVE_INFINITY);

        // vertex indices in vertex array that form extremes
        int minXIndex = 0, maxYIndex = 0, maxXIndex = 0, minYIndex = 0;

        // find the vertices that determine the fake rectangle
        Vector2d vertex;
        for (i = 0; i < v.length; i++) {
            vertex = v[i];
            final double vertexX = vertex.getX();
            final double vertexY = vertex.getY();

            if (vertexX < minX.getX()) {
                minXIndex = i;
                minX = vertex;
            }

            if (vertexY > maxY.getY()) {
                maxYIndex = i;
                maxY = vertex;
            }

            if (vertexX > maxX.getX()) {
                maxXIndex = i;
                maxX = vertex;
            }

            if (vertexY < minY.getY()) {
                minYIndex = i;
                minY = vertex;
            }
        }

        // set up the starting edges for the first 2 caliper pairs
        final CaliperPair vertexPair = new CaliperPair(
            Caliper.create(minY, MVector2d.create(1, 0)),
            Caliper.create(maxY, MVector2d.create(-1, 0)));
        // The starting calipers run counterclockwise around the axis-aligned box: bottom toward +x
        // through minY, right toward +y through maxX, top toward -x through maxY, left toward -y
        // through minX.
        final CaliperPair sidePair = new CaliperPair(
            Caliper.create(minX, MVector2d.create(0, -1)),
            Caliper.create(maxX, MVector2d.create(0, 1)));

        /* determine from which vertex to start calipers rotation: the hull edge
         * with the smallest angle to its caliper. */
        int startingVertexIndex = minXIndex;
        // Each extreme's hull edge to the next vertex is compared with its caliper. The vertex
        // whose edge gives the smallest angleTo becomes the start.
        Caliper tempCaliper = Caliper.create(minX, RotatingCalipers.nextVertex(v, minXIndex));
        // find the angle between calipers
        double mincos = sidePair.firstCaliper.angleTo(tempCaliper);
        double tempcos;

        // repeat the process for the remaining verticies
        tempCaliper.setPointAndTarget(maxY, RotatingCalipers.nextVertex(v, maxYIndex));
        tempcos = vertexPair.secondCaliper.angleTo(tempCaliper);
        if (tempcos < mincos) {
            mincos = tempcos;
            startingVertexIndex = maxYIndex;
        }
        tempCaliper.setPointAndTarget(maxX, RotatingCalipers.nextVertex(v, maxXIndex));
        tempcos = sidePair.secondCaliper.angleTo(tempCaliper);

        if (tempcos < mincos) {
            mincos = tempcos;
            startingVertexIndex = maxXIndex;
        }
        tempCaliper.setPointAndTarget(minY, RotatingCalipers.nextVertex(v, minYIndex));
        tempcos = vertexPair.firstCaliper.angleTo(tempCaliper);
        if (tempcos < mincos) {
            mincos = tempcos;
            startingVertexIndex = minYIndex;
        }

        /* Run through all the edges of the convex hull. */

        Rectangle compRect;

        double min_area = Double.MAX_VALUE;
        double areaCompRect;

        // Starting rectangle from the axis-aligned extremes
        compRect = new Rectangle(
            MVector2d.create(minX.getX(), minY.getY()),
            MVector2d.create(maxX.getX(), minY.getY()),
            MVector2d.create(maxX.getX(), maxY.getY()),
            MVector2d.create(minX.getX(), maxY.getY()));

        final MVector2d negDir = MVector2d.create();
        final Rectangle bestRect = new Rectangle();

        // Every hull edge is tried whatever the start. startingVertexIndex only decides the
        // visiting order, and thus which of several equal-area rectangles is kept.
        for (int j = 0; j < v.length; j++) { // loop through all edges on the convex hull

            // make sure i doesn't go past the array size
            // if it does, wrap around to the beginning of the array
            i = startingVertexIndex + j;
            // Wraps i into range; since i stays below 2 * v.length, one subtraction is enough.
            if (i > v.length - 1) {
                i -= v.length;
            }

            // find the edges between 1st pair of calipers
            vertexPair.update(Caliper.create(v[i], RotatingCalipers.nextVertex(v, i)), v);

            // find vertex that is farthest against the direction of the first caliper of vertexPair
            negDir.set(vertexPair.firstCaliper.direction);
            negDir.negate();
            // i is reused here for the vertex farthest against the edge direction.
            i = RotatingCalipers.farthestVertexIndex(negDir, v);

            // update sidePair with vector perpendicular to the first caliper of vertexPair
            negDir.set(vertexPair.firstCaliper.normal());
            negDir.negate();
            // The side caliper through that vertex points along the negated normal. Its own normal
            // is then the edge direction, so update puts the second side caliper on the vertex
            // farthest along the edge.
            sidePair.update(Caliper.create(v[i], negDir), v);

            // update replaces the corner objects with new intersection points, so compRect never
            // shares vectors with bestRect.
            compRect.update(vertexPair, sidePair);

            areaCompRect = compRect.area();

            // Strict less-than keeps the first rectangle among equal areas.
            if (areaCompRect < min_area) {
                // keep the smallest rectangle found so far
                min_area = areaCompRect;
                // Copies values into bestRect's own vectors, which are the ones returned.
                bestRect.copyFrom(compRect);
            }
        }

        return new MVector2d[] { bestRect.a, bestRect.b, bestRect.c, bestRect.d };
    }

    // Index of the vertex farthest in the given direction
    private static int farthestVertexIndex(final Vector2d dir, final Vector2d[] v) {
        // The direction is copied before normalizing so the caller's vector is not changed.
        // Scaling by a positive length does not change which vertex wins. Ties keep the lowest
        // index.
        final MVector2d direction = MVector2d.create();
        direction.set(dir);
        direction.normalize();

        final MVector2d tempVector = MVector2d.create(v[0]);
        int i, indexMax = 0;
        double maxdot;
        double tempdot;
        maxdot = direction.getDotProduct(tempVector);

        for (i = 1; i < v.length; i++) {
            tempVector.set(v[i]);
            tempdot = direction.getDotProduct(tempVector);

            if (tempdot > maxdot) {
                // found new maximum
                maxdot = tempdot;
                indexMax = i;
            }
        }
        return indexMax;
    }

    private static Vector2d farthestVertex(final Vector2d dir, final Vector2d[] v) {
        return v[farthestVertexIndex(dir, v)];
    }

    /**
     * Used for storing 2 calipers as a pair.
     */
    private static class CaliperPair {

        Caliper firstCaliper;
        Caliper secondCaliper;

        CaliperPair(final Caliper fc, final Caliper sc) {
            firstCaliper = fc;
            secondCaliper = sc;
        }

        void update(final Caliper fc, final Vector2d[] vertices) {
            firstCaliper = fc;
            // The second caliper keeps its direction object and has its values set in place, while
            // the first caliper is replaced outright.
            secondCaliper.point = farthestVertex(fc.normal(), vertices);
            secondCaliper.direction.set(fc.direction);
            secondCaliper.direction.negate();
        }
    }

    /**
     * Used for storing each separate caliper. The reference point of the
     * caliper should ideally be on a convex hull vertex for which the
     * direction to second reference vertex is direction.
     */
    private static class Caliper {

        Vector2d point;
        MVector2d direction;

        static Caliper create(Vector2d point, Vector2d second) {
            Caliper caliper = new Caliper();
            caliper.setPointAndTarget(point, second);
            return caliper;
        }

        static Caliper create(Vector2d point, MVector2d direction) {
            Caliper caliper = new Caliper();
            caliper.setPointAndDirection(point, direction);
            return caliper;
        }

        /**
         * The given vector is stored, not copied, and normalized in place, so the caller's vector
         * is changed and shared with this caliper.
         */
        void setPointAndDirection(Vector2d point, MVector2d direction) {
            this.point = point;
            this.direction = direction;
            direction.normalize();
        }

        /**
         * A fresh direction vector is made here, so calipers built from two points share nothing
         * with their inputs.
         */
        void setPointAndTarget(Vector2d first, Vector2d second) {
            this.point = first;
            this.direction = MVector2d.create();
            this.direction.set(second);
            this.direction.subtract(first);
            this.direction.normalize();
        }

        double angleTo(Caliper otherCaliper) {
            return direction.getAngle(otherCaliper.direction);
        }

        /**
         * Left-hand normal: the direction turned a quarter turn counterclockwise.
         */
        private Vector2d normal() {
            return MVector2d.create(-direction.getY(), direction.getX());
        }

        /**
         * The second point on each line is point plus direction. The returned point is the one on
         * this caliper's line.
         */
        MVector2d intersect(Caliper otherCaliper) {
            final MVector2d extend1 = MVector2d.create(point);
            extend1.add(direction);
            final MVector2d extend2 = MVector2d.create(otherCaliper.point);
            extend2.add(otherCaliper.direction);

            final MVector2d result[] = lineIntersection(point,
                                                        extend1,
                                                        otherCaliper.point,
                                                        extend2);

            return result[0];
        }

        /**
         * Calculate the closest points of two lines.
         *
         * @param v1
         * @param v2 Defines the first line.
         * @param v3
         * @param v4 Defines the second line.
         * @return The point on the first line and the point on the second line,
         * or null if the lines are parallel, or the line segments are too small.
         */
        private static MVector2d[] lineIntersection(final Vector2d v1, final Vector2d v2,
                                                    final Vector2d v3, final Vector2d v4) {
            final MVector2d[] fracLocation;

            // minimum segment threshold
            final double epsilon = 4.94e-321;

            // Calculate differences between points found
            // line 1
            final MVector2d vector21 = MVector2d.create();
            // line 2
            final MVector2d vector43 = MVector2d.create();
            // common vector
            final MVector2d vector13 = MVector2d.create();

            // The two lines are v1 + t(v2 - v1) and v3 + u(v4 - v3). t and u below give the
            // closest points, which coincide when the lines cross.
            vector21.setX(v2.getX() - v1.getX());
            vector21.setY(v2.getY() - v1.getY());
            vector43.setX(v4.getX() - v3.getX());
            vector43.setY(v4.getY() - v3.getY());
            vector13.setX(v1.getX() - v3.getX());
            vector13.setY(v1.getY() - v3.getY());

            // line segment 2 is too small
            if (Math.abs(vector43.getX()) < epsilon && Math.abs(vector43.getY()) < epsilon) {
                return null;
            }

            // line segment 1 is too small
            if (Math.abs(vector21.getX()) < epsilon && Math.abs(vector21.getY()) < epsilon) {
                return null;
            }

            // Calculate dot products
            final double dot1343 = vector13.getX() * vector43.getX()
                + vector13.getY() * vector43.getY();
            final double dot4321 = vector43.getX() * vector21.getX()
                + vector43.getY() * vector21.getY();
            final double dot1321 = vector13.getX() * vector21.getX()
                + vector13.getY() * vector21.getY();
            final double dot4343 = vector43.getX() * vector43.getX()
                + vector43.getY() * vector43.getY();
            final double dot2121 = vector21.getX() * vector21.getX()
                + vector21.getY() * vector21.getY();

            // This is |v21|²|v43|² - (v43·v21)², which is zero exactly when the lines are
            // parallel.
            final double denominator = dot2121 * dot4343 - dot4321 * dot4321;

            // Test if lines are parallel (denominator is equal to 0 or very small)
            if (Math.abs(denominator) < epsilon) {
                return null;
            }

            // Get the point along the first line and second line at intersection
            final double t = (dot1343 * dot4321 - dot1321 * dot4343) / denominator;
            final double u = (dot1343 + dot4321 * t) / dot4343;

            // Example: v1 (0,0), v2 (1,0), v3 (2,-1), v4 (2,1) give denominator 4, t = 2 and u =
            // 0.5, and both points are (2,0).
            fracLocation = new MVector2d[] { MVector2d.create(), MVector2d.create() };
            // location on line v1v2
            fracLocation[0].setX(v1.getX() + t * vector21.getX());
            fracLocation[0].setY(v1.getY() + t * vector21.getY());
            // location on line v3v4
            fracLocation[1].setX(v3.getX() + u * vector43.getX());
            fracLocation[1].setY(v3.getY() + u * vector43.getY());

            return fracLocation;
        }
    }

    private static class Rectangle {

        // Holds corners of the rectangle
        MVector2d a, b, c, d;

        Rectangle() {
            a = MVector2d.create();
            b = MVector2d.create();
            c = MVector2d.create();
            d = MVector2d.create();
        }

        Rectangle(MVector2d a, MVector2d b, MVector2d c, MVector2d d) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
        }

        void update(CaliperPair vertexPair, CaliperPair sidePair) {
            this.a = vertexPair.firstCaliper.intersect(sidePair.firstCaliper);
            this.b = vertexPair.firstCaliper.intersect(sidePair.secondCaliper);
            this.c = vertexPair.secondCaliper.intersect(sidePair.secondCaliper);
            this.d = vertexPair.secondCaliper.intersect(sidePair.firstCaliper);
        }

        void copyFrom(Rectangle rect) {
            this.a.set(rect.a);
            this.b.set(rect.b);
            this.c.set(rect.c);
            this.d.set(rect.d);
        }

        /**
         * Area of this rectangle.
         *
         * @return the area of this rectangle.
         */
        double area() {
            // The corners come from perpendicular caliper lines, so the product of adjacent sides
            // ab and ad is the area: (0,0), (2,0), (2,1), (0,1) gives 2 × 1 = 2.
            return this.a.getDistance(this.b) * this.a.getDistance(this.d);
        }
    }
}
