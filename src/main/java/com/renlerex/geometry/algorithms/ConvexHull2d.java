package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * This class computes the vertices of convex hull of points in a
 * two-dimensional plane.
 * <p>
 * The convexHull2d algorithm implements the Graham scan algorithm. The
 * time complexity is <i>O</i>(<i>n</i> log <i>n</i>).
 */
@ExtensionInterface
public final class ConvexHull2d {
    /** Points whose convex hull is computed. */
    private final List<HullPoint> points;

    /**
     * Computes convex hull of the <code>points</code>.
     * <p>
     * Convex hull is given as a list of counter clockwise enumerated
     * vertices.
     *
     * @param points
     *        Points whose convex hull is determined.
     * @return An array of vertices in counter clockwise enumeration
     * order.
     */
    public static MVector2d[] convexHull2d(Vector2d[] points) {
        List<MVector2d> hull = convexHull2d(new ArrayList<>(Arrays.asList(points)));
        return hull.toArray(new MVector2d[hull.size()]);
    }

    /**
     * Computes convex hull of the <code>points</code>.
     * <p>
     * The computed hull is returned as a list in which the hull vertices are
     * enumerated in counter clockwise order.
     *
     * @param points
     *        Points whose convex hull is determined.
     * @return A list of vertices in counter clockwise enumeration.
     */
    public synchronized static List<MVector2d> convexHull2d(List<? extends Vector2d> points) {
        return new ConvexHull2d(points).computeHull();
    }

    /**
     * Computes convex hull of the {@code points}.
     * <p>
     * The computed hull is returned as a list in which the hull vertices are
     * enumerated in counter clockwise order.
     *
     * @param points
     *        Points whose convex hull is determined.
     * @return A list of vertices in counter clockwise enumeration.
     */
    public synchronized static List<MVector2d> convexHull2d(PointIterator points) {
        return new ConvexHull2d(points).computeHull();
    }

    /**
     * Storage class for points of the convex hull.
     */
    private static final class HullPoint {
        /** Point of the hull. */
        private final Vector2d point;
        /** <code>true</code> if point is not located on the hull itself. */
        private boolean removed = false;

        /**
         * Constructor.
         *
         * @param point
         *        Point of the hull.
         */
        private HullPoint(Vector2d point) {
            this.point = point;
        }

        /** @see Object#hashCode() */
        @Override
        public int hashCode() {
            // Coordinates are rounded to a 1e-5 grid so points counted equal share a bucket; e.g.
            // x = 0.000012 gives 1.2 + 0.5, truncated to 1.
            int num = (int) (point.getX() / 1e-05 + 0.5);
            int num2 = (int) (point.getY() / 1e-05 + 0.5);
            return 5381 + num * 673 + num2 * 1373;
        }

        /** @see Object#equals(Object) */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            HullPoint other = (HullPoint) o;
            // Points whose x and y round alike, as in hashCode, are equal, so the HashSet in the
            // constructors drops near-duplicates, keeping the one added first. Rounding to long
            // keeps points apart whose int cells in hashCode saturate (beyond about 21475).
            return ((long) (point.getX() / 1e-05 + 0.5) == (long) (other.point.getX() / 1e-05 + 0.5)
                    && (long) (point.getY() / 1e-05 + 0.5) == (long) (other.point.getY() / 1e-05 + 0.5));
        }
    }

    /**
     * Defines the sort order for points based on the angle between line
     * <code>point1 -&gt; origin</code> and horizontal line <code>origin
     * -&gt; (x, origin.point.y)</code>, where <code>x &lt; origin.point.x</code>.
     */
    private static final class AngleComparator implements Comparator {
        /** Point origin. */
        HullPoint origin = null;

        /**
         * Constructor.
         *
         * @param origin
         *        Point origin for angle comparison.
         */
        private AngleComparator(HullPoint origin) {
            this.origin = origin;
        }

        /**
         * Compares the angles defined by the changes on X and Y-coordinates
         * between {@code origin, p1} and {@code origin, p2}. Points with a
         * larger angle will be compared as followed orders the set according. Or
         * if the are equal in angle the point with least distance to origin (least
         * changes on both coordinates).
         * <p>
         * Please consider overriding guidelines: This method
         * could be overridden with great care.
         * <p>
         * WARNING: This method does not handle parallel line an is consistent only
         * with non-parallel lines! Note that this distinction is made with small
         * tolerances! This is to handle spuriously added points that result on
         * bumps on the polygon perimeter. Apriori knowledge (i.e. coordinate
         * ordering) must be used with this method to provoke consistent results!
         *
         * @param p1
         *        Point whose removed flag can change.
         * @param p2
         *        Point whose removed flag can change.
         * @return 1 if {@code p2} 0 or -1, depending on which is closest to
         * origin.
         */
        public int compareAngle(HullPoint p1, HullPoint p2) {
            double dif = cross(origin, p1, p2);
            // The origin is the lowest point, so every other point lies at or above it and the
            // cross sign gives a consistent angular order; positive means p2 is counterclockwise
            // of p1, so p1 sorts first.
            if (dif > 0.0) { // ccw. winding
                return -1;
            } else if (dif < 0.0) { // cw. winding
                return 1;
            } else {
                // Parallel lines -> point on inner side is removed. These are lines that go to
                // positive/negative directions -> distances should grow while the lines are
                // colinear -> we can compare the absolute values of the difference of
                // coordinates: those that are larger are outwards in the perimeter.
                double xdif = Math.abs(p1.point.getX() - origin.point.getX())
                    - Math.abs(p2.point.getX() - origin.point.getX());
                double ydif = Math.abs(p1.point.getY() - origin.point.getY())
                    - Math.abs(p2.point.getY() - origin.point.getY());

                // For collinear points the nearer one is flagged removed and sorted first;
                // computeHull drops flagged points after sorting, so the farthest point on each
                // ray stays.
                if (xdif < 0.0 || ydif < 0.0) {
                    p1.removed = true;
                    return -1;
                } else if (xdif > 0.0 || ydif > 0.0) {
                    p2.removed = true;
                    return 1;
                } else {
                    // Duplicates. Lets ignore the whole duplicate group from the hull (but
                    // the loner. We assume everything is fine and we just ignore the remaining
                    // points.
                    p1.removed = true;
                    // Equal points compare as 0 and the first argument is flagged.
                    return 0;
                }
            }
        }

        /** @see Comparator#compare(Object, Object) */
        @Override
        public int compare(Object p1, Object p2) {
            return compareAngle((HullPoint) p1, (HullPoint) p2);
        }
    }

    /**
     * Constructor.
     *
     * @param iter
     *        Points whose convex hull is computed.
     */
    private ConvexHull2d(PointIterator iter) {
        // Increase initial capacity to minimize rehashing in a sensible range
        HashSet<HullPoint> set = new HashSet<HullPoint>(
                Math.max((int) (iter.size() / 0.75f) + 1, 16));

        // Capacity of size / 0.75 + 1 keeps the default load factor from forcing a rehash; e.g.
        // 100 points give 134, and never less than 16.
        iter.reset();
        while (iter.hasNext()) {
            MVector3d point = MVector3d.create();
            iter.next(point);
            set.add(new HullPoint(point.to2dVector()));
        }
        points = new ArrayList<HullPoint>(set);
    }

    /**
     * Constructor.
     *
     * @param points
     *        Points whose convex hull is computed.
     */
    private ConvexHull2d(List<? extends Vector2d> points) {

        // Increase initial capacity to minimize rehashing in a sensible range
        HashSet<HullPoint> set = new HashSet<HullPoint>(
                Math.max((int) (points.size() / 0.75f) + 1, 16));
        for (Vector2d point : points) {
            set.add(new HullPoint(point));
        }

        this.points = new ArrayList<HullPoint>(set);
    }

    /**
     * Computes the convex hull of given points.
     *
     * @return Points on convex hull enumerated counter clockwise.
     */
    private List<MVector2d> computeHull() {
        // Three or fewer distinct points are returned directly; three are put in counterclockwise
        // order by swapping the first and third when the cross product is negative, and collinear
        // triples keep their order.
        if (points.size() <= 3) {
            if (points.size() == 3) {
                HullPoint pt1 = points.get(0);
                HullPoint pt2 = points.get(1);
                HullPoint pt3 = points.get(2);
                MVector3d a = MVector3d.create(pt2.point.getX() - pt1.point.getX(),
                                               pt2.point.getY() - pt1.point.getY(), 0.0);
                MVector3d b = MVector3d.create(pt3.point.getX() - pt1.point.getX(),
                                               pt3.point.getY() - pt1.point.getY(), 0.0);
                MVector3d c = MVector3d.create();
                c.set(a);
                c.cross(b);
                if (c.getZ() < 0) {
                    points.set(0, pt3);
                    points.set(2, pt1);
                }
            }
            return toVector2dList(points);
        }

        // move the lowest point to the front
        moveLowestFirst(points);

        // Create angle comparator with lowest as origin.
        AngleComparator angleComparator = new AngleComparator(points.get(0));
        // order all but first pt[0] by angle ([0] is the first)
        List<HullPoint> subList = points.subList(1, points.size());

        // Sorting the subList view reorders points itself and leaves the origin at index 0; the
        // comparator also sets removed flags while comparing.
        Collections.sort(subList, angleComparator);
        for (Iterator<HullPoint> iter = subList.iterator(); iter.hasNext();) {
            HullPoint point = iter.next();
            // Removing through the subList iterator deletes from points as well.
            if (point.removed) {
                iter.remove();
            }
        }
        return toVector2dList(buildHullChain());
    }

    private static List<MVector2d> toVector2dList(List<HullPoint> points) {
        List<MVector2d> r = new ArrayList<>(points.size());
        for (HullPoint hp : points) {
            r.add(MVector2d.create(hp.point));
        }
        return r;
    }

    /**
     * Builds hull chain by trying to remove "cw" winding points.
     *
     * @return Sequence of points that represent the hull enumerated counter
     * clockwise.
     */
    private List<HullPoint> buildHullChain() {
        Stack<HullPoint> stack = new Stack<HullPoint>();
        // The lowest point is always on the hull, so the chain starts from it and the first point
        // in angular order.
        stack.push(points.get(0));
        stack.push(points.get(1));

        int index = 2;
        while (index < points.size()) {
            int stackSize = stack.size();
            HullPoint point = points.get(index);
            if (stackSize == 1) {
                stack.push(point);
                index++;
            } else if (isLeftTurn(stack.get(stackSize - 2), stack.get(stackSize - 1), point)) {
                stack.push(point);
                index++;
            } else {
                // Anything but a strict left turn pops the top, so collinear points on hull edges
                // are dropped; index advances only on a push, so the same point is retried until
                // it fits.
                stack.pop();
            }
        }

        // Stack order from bottom to top is the counterclockwise hull starting at the lowest
        // point.
        return stack;
    }

    /**
     * Returns <code>true</code> if the orientation of points pt0, pt1 and pt2
     * is counter clockwise.
     *
     * @param pt0
     *        Point on hull stack.
     * @param pt1
     *        Point on hull stack top.
     * @param pt2
     *        Possible point to add to hull stack.
     * @return <code>true</code> if pt0, pt1 and pt2 are enumerated counter
     * clockwise.
     */
    private static boolean isLeftTurn(HullPoint pt0, HullPoint pt1, HullPoint pt2) {
        return cross(pt0, pt1, pt2) > 0.0;
    }

    /**
     * Returns the "cross-product" of the line from point pt0 to point pt1
     * and the line from point pt0 to point pt2.
     *
     * @param pt0
     *        Origin point of both lines.
     * @param pt1
     *        Second point of the first line pt1.pt0.
     * @param pt2
     *        Second point of the second line pt2.pt0.
     * @return
     * <ul>
     * <li>positive, if a left turn is made from first to second;
     * <li>zero, if all pts are on the same line; and
     * <li>negative, if a right turn is made from first to second.
     * </ul>
     */
    private static double cross(HullPoint pt0, HullPoint pt1, HullPoint pt2) {
        // Z component of (pt1 - pt0) × (pt2 - pt0); e.g. pt0 (0,0), pt1 (1,0), pt2 (0,1) gives 1,
        // a left turn.
        return (pt1.point.getX() - pt0.point.getX()) * (pt2.point.getY() - pt0.point.getY())
               - (pt2.point.getX() - pt0.point.getX()) * (pt1.point.getY() - pt0.point.getY());
    }

    /**
     * Moves the lowest point to index 0 of the list.
     *
     * @param pointList
     *        Points whose lowest point is moved to first on the list. This
     *        method <strong>modifies</strong> the list.
     */
    private void moveLowestFirst(List<HullPoint> pointList) {
        final int FIRST = 0;
        HullPoint lowest = null; // lowest point
        int index = -1;
        int lowestIndex = -1;

        // Lowest means smallest Y, with ties going to smallest X; comparisons are exact, without
        // tolerance.
        for (Iterator<HullPoint> iter = pointList.iterator(); iter.hasNext();) {
            index++;
            HullPoint point = iter.next();
            if (index == FIRST) {
                lowestIndex = index;
                lowest = point;
            } else if ((point.point.getY() < lowest.point.getY())
                       || ((lowest.point.getY() == point.point.getY())
                           && (lowest.point.getX() > point.point.getX()))) {
                lowest = point;
                lowestIndex = index;
            }
        }

        // exchange lowest and first
        HullPoint tmp = pointList.get(lowestIndex);
        // Swapping keeps every other element at its index; the list must be non-empty, which
        // computeHull ensures by calling this only for more than three points.
        pointList.set(lowestIndex, pointList.get(FIRST));
        pointList.set(FIRST, tmp);
    }
}
