package com.renlerex.geometry.impl.algorithms;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;
import java.util.Optional;

/**
 * Functions for creating polygons, useful for 2D outline manipulation.
 *
 * @category outline
 */
@ExtensionInterface
public class Polygon2dFactory {

    /**
     * Gets a corner fan for polyline contour.
     *
     * @param corner   The corner.
     * @param dirIn    The normalized direction vector of the segment on the left of the corner.
     * @param dirOut   The normalized direction vector of the segment on the right of the corner.
     * @param radius   The fan radius, i.e., the width of the polyline.
     * @param maxErr   The maximum allowed error in the arc approximation.
     * @param fanNodes List for holding the fan.
     */
    public static void getCornerFan(final Vector2d previous,
                                    final Vector2d corner, final Vector2d next,
                                    final Vector2d dirIn,
                                    final Vector2d dirOut,
                                    final double radius,
                                    final double maxErr,
                                    final List<? super MVector2d> fanNodes) {
        // The sum of the two unit directions points along the bisector of the turn. It cancels to
        // near zero when dirOut is dirIn reversed, which leaves the fan's side undefined, so
        // nothing is added to fanNodes.
        final MVector2d bisector = MVector2d.create(dirIn.getX() + dirOut.getX(),
                                                    dirIn.getY() + dirOut.getY());
        if (!bisector.equalsWithTolerance(Vector2d.ZERO, 1e-6)) {
            bisector.normalize();

            final MVector2d v = MVector2d.create();
            // When the corner is already mutable, the list gets that same object rather than a
            // copy, so later changes to the caller's vector show in the fan.
            if (corner instanceof MVector2d) {
                fanNodes.add((MVector2d) corner);
            } else {
                fanNodes.add(MVector2d.create(corner));
            }

            // (y, -x) is the right-hand normal of dirIn. It is flipped when it points away from
            // the bisector, so the start node always lies on the bisector's side of the corner.
            v.set(dirIn.getY(), -dirIn.getX());
            if (v.getDotProduct(bisector) < 0) {
                v.negate();
            }
            final MVector2d start = MVector2d.create(
                corner.getX() + v.getX() * radius,
                corner.getY() + v.getY() * radius
            );
            // (-y, x) is the left-hand normal of dirOut, flipped the same way so that start and
            // end sit on the same side.
            v.set(-dirOut.getY(), dirOut.getX());
            if (v.getDotProduct(bisector) < 0) { v.negate(); }
            final MVector2d end = MVector2d.create(
                corner.getX() + v.getX() * radius,
                corner.getY() + v.getY() * radius
            );
            // compute step angle on arc and number of steps needed to keep
            // the error below a given threshold
            final double thetaStep = 2 * Math.acos((radius - maxErr) / radius);

            // now add corner fan nodes
            final double theta1 = Math.atan2(start.getY() - corner.getY(),
                                             start.getX() - corner.getX());
            // maxErr must stay within [0, 2 * radius], or acos above gets an argument outside [-1,
            // 1] and thetaStep is NaN. Example: radius 1 and maxErr 0.01 give acos(0.99) ≈ 0.1415,
            // so thetaStep ≈ 0.283 rad.
            final double theta2 = Math.atan2(end.getY() - corner.getY(),
                                             end.getX() - corner.getX());
            final double thetaDiff = AngleUtils.getAngleDiff(theta2, theta1);
            // Rounds the step count to the nearest integer: a quarter turn of 1.571 rad with
            // thetaStep 0.283 gives 5.55 + 0.5, so 6 steps. Because Math.abs is taken before 0.5
            // is added, a negative ratio such as -5.55 also yields 6.
            final int nSteps = (int) (Math.abs(thetaDiff / thetaStep) + 0.5);
            // If nSteps is 0, this division gives an infinite or NaN step, but the loop then runs
            // no iterations and only start and end are added.
            final double stepSize = thetaDiff / nSteps;
            double theta = theta1;

            // The fan is written as corner, start, arc nodes, end, corner, so it closes back on
            // the corner.
            fanNodes.add(start);
            for (int i = 1; i < nSteps; i++) {
                theta = theta1 + i * stepSize;
                fanNodes.add(MVector2d.create(
                    corner.getX() + Math.cos(theta) * radius,
                    corner.getY() + Math.sin(theta) * radius
                ));
            }
            fanNodes.add(end);
            if (corner instanceof MVector2d) {
                fanNodes.add((MVector2d) corner);
            } else {
                fanNodes.add(MVector2d.create(corner));
            }
        }
    }

    /**
     * Gets a corner quadrilateral (to approximate a fan) for polyline contour.
     *
     * @param prev    The corner preceding the given corner.
     * @param corner   The corner.
     * @param next     The corner following the given corner.
     * @param dirIn    The normalized direction vector of the segment on the left of the corner.
     * @param dirOut   The normalized direction vector of the segment on the right of the corner.
     * @param radius   The fan radius, i.e., the width of the polyline.
     * @param quadNodes Vector for holding the quad.
     */
    public static void getCornerQuad(final Vector2d prev,
                                     final Vector2d corner, final Vector2d next,
                                     final Vector2d dirIn,
                                     final Vector2d dirOut,
                                     final double radius,
                                     final MVector2d[] quadNodes) {
        // Same bisector test as in getCornerFan; on a U-turn all four nodes collapse onto the
        // corner instead.
        final MVector2d bisector = MVector2d.create(dirIn.getX() + dirOut.getX(),
                                                    dirIn.getY() + dirOut.getY());
        if (!bisector.equalsWithTolerance(Vector2d.ZERO, 1e-6)) {
            bisector.normalize();

            final MVector2d v = MVector2d.create();
            // quadNodes needs at least four non-null vectors. They are overwritten in place, and
            // no new ones are created.
            quadNodes[0].set(corner);

            v.set(dirIn.getY(), -dirIn.getX());
            if (v.getDotProduct(bisector) < 0) {
                v.negate();
            }
            quadNodes[1].setX(corner.getX() + v.getX() * radius);
            quadNodes[1].setY(corner.getY() + v.getY() * radius);
            // Node 2 is the corner pushed out along the bisector by radius. Example: corner (0,0),
            // dirIn (1,0), dirOut (0,1) and radius 1 give (0,0), (0,1), (0.707,0.707), (1,0).
            quadNodes[2].set(bisector);
            quadNodes[2].scale(radius);
            quadNodes[2].add(corner);
            v.set(-dirOut.getY(), dirOut.getX());
            if (v.getDotProduct(bisector) < 0) { v.negate(); }
            quadNodes[3].setX(corner.getX() + v.getX() * radius);
            quadNodes[3].setY(corner.getY() + v.getY() * radius);
        } else {
            quadNodes[0].set(corner);
            quadNodes[1].set(corner);
            quadNodes[2].set(corner);
            quadNodes[3].set(corner);
        }
    }

    /**
     * Gets a rectangle for line segment path.
     *
     * @param v1 The start point of the segment.
     * @param v2 The end point of the segment.
     * @param dirUp The normalized direction vector of the segment.
     * @param radius The radius of the rectangle.
     * @param nodes Vector for storing the computed vertices.
     */
    public static void getSegmentRectangle(final Vector2d v1, final Vector2d v2,
                                           final Vector2d dirUp, final double radius,
                                           final MVector2d[] nodes) {
        // Offsets use the left-hand normal (-y, x) of dirUp scaled by radius. nodes needs six
        // entries: 0 to 2 run left to right across v1, 3 to 5 run right to left across v2, and the
        // endpoints themselves sit at 1 and 4. Example: v1 (0,0), v2 (2,0), dirUp (1,0), radius 1
        // give (0,1), (0,0), (0,-1), (2,-1), (2,0), (2,1).
        double dirUpX = dirUp.getX() * radius;
        double dirUpY = dirUp.getY() * radius;

        nodes[0].setX(v1.getX() - dirUpY);
        nodes[0].setY(v1.getY() + dirUpX);
        nodes[1].setX(v1.getX());
        nodes[1].setY(v1.getY());
        nodes[2].setX(v1.getX() + dirUpY);
        nodes[2].setY(v1.getY() - dirUpX);

        nodes[3].setX(v2.getX() + dirUpY);
        nodes[3].setY(v2.getY() - dirUpX);
        nodes[4].setX(v2.getX());
        nodes[4].setY(v2.getY());
        nodes[5].setX(v2.getX() - dirUpY);
        nodes[5].setY(v2.getY() + dirUpX);
    }

    /**
     * Constructs a trapezoid encompassing a line segment. The sides normal to the segment are
     * from the rectangle constructed from the line segment with getSegmentRectangle()
     * and the other two sides are given by the parameter vectors.
     *
     * @param v1 The begin point of the segment.
     * @param v2 The end point of the segment.
     * @param dirUp The normalized direction vector from v1 to v2.
     * @param dirLeft Vector that determines the direction of
     * one side of the trapezoid, ie. the side has the same direction as dirLeft.
     * This vector does not need to be perpendicular to the segment.
     * @param dirRight Vector that determines the direction of
     * one side of the trapezoid, ie. the side has the same direction as dirRight.
     * This vector does not need to be perpendicular to the segment.
     * @param radius Half the width of the segment rectangle.
     * @param nodes Vector for storing the computed vertices.
     */
    public static void getSegmentTrapezoid(final Vector2d v1, final Vector2d v2,
                                           final Vector2d dirUp,
                                           final MVector2d dirLeft,
                                           final MVector2d dirRight,
                                           final double radius,
                                           final MVector2d[] nodes) {
        // Starts from the six-node rectangle and moves only nodes 0 and 2 at v1 and nodes 3 and 5
        // at v2; the endpoints at 1 and 4 stay.
        getSegmentRectangle(v1, v2, dirUp, radius, nodes);

        final double dirUpX = dirUp.getX() * radius;
        final double dirUpY = dirUp.getY() * radius;
        // Each corner is searched for on a piece of the long edge reaching 1.01 * radius either
        // way from it. If the slanted side crosses the edge farther out, intersectSegments finds
        // nothing and the rectangle corner stays.
        final double scaling = 1.01;
        final double boundaryRadius = scaling * radius;

        final MVector2d tmp = MVector2d.create();
        final MVector2d tmp1 = MVector2d.create();
        final MVector2d tmp2 = MVector2d.create();

        //left
        if (!dirLeft.equalsWithTolerance(Vector2d.ZERO, 1e-6)) {
            // dirLeft and dirRight are normalized, flipped and scaled in place, so this call
            // changes the caller's vectors.
            dirLeft.normalize();
            tmp.set(-dirUpY, dirUpX);
            // change directions if dirLeft is in the opposite direction compared to
            // dirUp left hand side normal
            if (dirLeft.getDotProduct(tmp) < 0) {
                dirLeft.negate();
            }
            // A side that is already perpendicular to the segment leaves the rectangle end as it
            // is.
            if (Math.abs(dirUp.getDotProduct(dirLeft)) > 1e-6) {
                dirLeft.scale(boundaryRadius + boundaryRadius);
                tmp.set(v1);
                tmp.add(dirLeft);
                tmp1.set(dirUp);
                tmp1.scale(-boundaryRadius);
                tmp1.add(nodes[0]);
                tmp2.set(dirUp);
                tmp2.scale(boundaryRadius);
                tmp2.add(nodes[0]);

                // Moves nodes[0] to where the line from v1 along dirLeft, 2.02 * radius long,
                // crosses the left long edge.
                intersectSegments(v1, tmp, tmp1, tmp2, nodes[0]);

                // The opposite half of the same side line reaches the right long edge at nodes[2].
                tmp.set(v1);
                tmp.subtract(dirLeft);
                tmp1.set(dirUp);
                tmp1.scale(-boundaryRadius);
                tmp1.add(nodes[2]);
                tmp2.set(dirUp);
                tmp2.scale(boundaryRadius);
                tmp2.add(nodes[2]);

                intersectSegments(v1, tmp, tmp1, tmp2, nodes[2]);
            }
        }

        //right
        if (!dirRight.equalsWithTolerance(Vector2d.ZERO, 1e-6)) {
            dirRight.normalize();
            // (y, -x) is the right-hand normal. At v2 the side is measured against it, so nodes 3
            // and 5 move the same way nodes 0 and 2 do at v1.
            tmp.set(dirUpY, -dirUpX);
            // change directions if dirRight is in the opposite direction compared to
            // dirUp right hand side normal
            if (dirRight.getDotProduct(tmp) < 0) {
                dirRight.negate();
            }
            if (Math.abs(dirUp.getDotProduct(dirRight)) > 1e-6) {
                dirRight.scale(boundaryRadius + boundaryRadius);
                tmp.set(v2);
                tmp.add(dirRight);
                tmp1.set(dirUp);
                tmp1.scale(boundaryRadius);
                tmp1.add(nodes[3]);
                tmp2.set(dirUp);
                tmp2.scale(-boundaryRadius);
                tmp2.add(nodes[3]);

                intersectSegments(v2, tmp, tmp1, tmp2, nodes[3]);

                tmp.set(v2);
                tmp.subtract(dirRight);
                tmp1.set(dirUp);
                tmp1.scale(boundaryRadius);
                tmp1.add(nodes[5]);
                tmp2.set(dirUp);
                tmp2.scale(-boundaryRadius);
                tmp2.add(nodes[5]);

                intersectSegments(v2, tmp, tmp1, tmp2, nodes[5]);
            }
        }
    }

    /**
     * result is left untouched when the segments do not cross, so callers keep their previous
     * value.
     */
    private static void intersectSegments(final Vector2d p1, final Vector2d p2,
                                          final Vector2d q1, final Vector2d q2,
                                          final MVector2d result) {
        final MSegment2d ab = MSegment2d.create(p1, p2);
        final MSegment2d cd = MSegment2d.create(q1, q2);
        final Optional<? extends Vector2d> intersection = ab.getIntersectionPoint(cd);
        if (intersection.isPresent()) {
            result.set(intersection.get());
        }
    }

    /**
     * Gets the quadrilateral nodes for a line segment from v1 to v2 with half
     * width 'radius', extended by 'extend' at both ends.
     *
     * @param v1 The start point of the segment.
     * @param v2 The end point of the segment.
     * @param radius The half width of the segment.
     * @param extend The segment extension in both directions.
     * @param nodes Vector for storing the computed vertices.
     */
    public static void getSegmentRectangle(final Vector2d v1, final Vector2d v2,
                                           final double radius, final double extend,
                                           final MVector2d[] nodes) {
        // For a zero-length segment, direction stays zero and all four nodes fall on the segment's
        // points, with no width or extension. Example: v1 (0,0), v2 (2,0), radius 1, extend 0.5
        // give (-0.5,1), (-0.5,-1), (2.5,-1), (2.5,1).
        final MVector2d direction = v2.getDifference(v1);
        if (!direction.equalsWithTolerance(Vector2d.ZERO, 1e-06)) {
            direction.normalize();
        }

        final double dirRadX = direction.getX() * radius;
        final double dirRadY = direction.getY() * radius;

        final double dirExtX = direction.getX() * extend;
        final double dirExtY = direction.getY() * extend;

        nodes[0].setX(v1.getX() - dirExtX - dirRadY);
        nodes[0].setY(v1.getY() - dirExtY + dirRadX);
        nodes[1].setX(v1.getX() - dirExtX + dirRadY);
        nodes[1].setY(v1.getY() - dirExtY - dirRadX);
        nodes[2].setX(v2.getX() + dirExtX + dirRadY);
        nodes[2].setY(v2.getY() + dirExtY - dirRadX);
        nodes[3].setX(v2.getX() + dirExtX - dirRadY);
        nodes[3].setY(v2.getY() + dirExtY + dirRadX);
    }

    /**
     * Gets a rectangle for line segment path, extended by the radius at both ends.
     *
     * @param v1 The start point of the segment.
     * @param v2 The end point of the segment.
     * @param radius The radius of the rectangle.
     * @param nodes Vector for storing the computed vertices.
     */
    public static void getSegmentRectangle(final Vector2d v1, final Vector2d v2,
                                           final double radius,
                                           final MVector2d[] nodes) {
        // Same layout as the extend variant, with extend equal to radius. For v1 (0,0), v2 (2,0)
        // and radius 1 the nodes are (-1,1), (-1,-1), (3,-1), (3,1).
        final MVector2d direction = v2.getDifference(v1);
        if (!direction.equalsWithTolerance(Vector2d.ZERO, 1e-06)) {
            direction.normalize();
            direction.scale(radius);
        }

        nodes[0].setX(v1.getX() - direction.getX() - direction.getY());
        nodes[0].setY(v1.getY() - direction.getY() + direction.getX());
        nodes[1].setX(v1.getX() - direction.getX() + direction.getY());
        nodes[1].setY(v1.getY() - direction.getY() - direction.getX());
        nodes[2].setX(v2.getX() + direction.getX() + direction.getY());
        nodes[2].setY(v2.getY() + direction.getY() - direction.getX());
        nodes[3].setX(v2.getX() + direction.getX() - direction.getY());
        nodes[3].setY(v2.getY() + direction.getY() + direction.getX());
    }
}
