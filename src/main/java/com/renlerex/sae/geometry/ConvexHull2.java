package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.vecmath.Vector3d;

/**
 * ConvexHull2 is a fast creator of planar 2d convex hulls for given set of plane points. The
 * implementation uses O(n ln n) algorithm for sorting the points.
 */
@ExtensionInterface
final class ConvexHull2
{
    /**
     * PolarAngleComparator compares the polar angles of given points around the pivot. The
     * points are compared by the cross product of their vectors from the pivot.
     */
    private final static class PolarAngleComparator
        implements
        Comparator
    {

        HullPoint pivot = null;

        private PolarAngleComparator(HullPoint pivot)
        {
            this.pivot = pivot;
        }

        /**
         * Compare points by their polar angle towards pivot. If two points have the same angle,
         * the one closer to the pivot is marked for removal.
         * 
         * @return 1 if p2 has lower angle than p1, -1 if p2 has greater angle than p1, and 0 if
         *         they are the same point
         */
        public int compareByAngle(HullPoint p1, HullPoint p2)
        {
            // A positive cross product means p2 lies counterclockwise of p1 around the pivot, so
            // p1 sorts first. The pivot is the lowest point, so all angles lie in [0, π) and this
            // ordering is consistent.
            double crossProduct = crossProduct(pivot, p1, p2);
            if (crossProduct > 0)
                return -1; // p2 has greater angle, p1 < p2
            if (crossProduct < 0)
                return 1; // p2 has lower angle, p1 > p2

            // special case: exactly the same angle, mark the closer one for removal
            double diffX = Math.abs(p1.point.x - pivot.point.x)
                    - Math.abs(p2.point.x - pivot.point.x); // comparing x distances from pivot
            double diffY = Math.abs(p1.point.y - pivot.point.y)
                    - Math.abs(p2.point.y - pivot.point.y); // comparing y distances from pivot
            // Collinear with the pivot: the point nearer in x or y is marked removed, leaving the
            // farther one for the scan.
            if (diffX < 0 || diffY < 0) {
                p1.removed = true;
                return -1;
            } else if (diffX > 0 || diffY > 0) {
                p2.removed = true;
                return 1;
            } else { // exactly the same point -> remove one of them
                p1.removed = true;
                return 0;
            }
        }

        public int compare(Object obj1, Object obj2)
        {
            return compareByAngle((HullPoint) obj1, (HullPoint) obj2);
        }
    }

    /**
     * HullPoint is a point keeping track of it's removal status during the algorithm.
     */
    private final static class HullPoint
    {
        private final Point point;
        private boolean removed = false;

        private HullPoint(Point point)
        {
            this.point = point;
        }

        public int hashCode()
        {
            // Uses x and y rounded to the nearest integer; z is ignored.
            return 5381 + ((int) (point.x + 0.5)) * 673 + ((int) (point.y + 0.5)) * 1373;
        }

        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (this.getClass() != obj.getClass()) {
                return false;
            }

            final HullPoint other = (HullPoint) obj;
            // Points whose x and y round alike, as in hashCode, are treated as duplicates by the
            // set in the constructor.
            return (int) (point.x + 0.5) == (int) (other.point.x + 0.5)
                    && (int) (point.y + 0.5) == (int) (other.point.y + 0.5);
        }
    }

    // ----------------------------------------------------------------------------

    private final List<HullPoint> points;

    /**
     * Creates a new ConvexHull2 with given list of 2 dimensional OR 3 dimensional plane points. Note
     * that for 3 dimensional points, the convex hull is computed from their projection on the
     * z=0 plane.
     */
    public ConvexHull2(List<Point> points)
    {
        // A capacity of size / 0.75 + 1, at least 16, avoids rehashing. The list order after this
        // is arbitrary.
        Set<HullPoint> uniquePoints = new HashSet<HullPoint>(Math.max((int) (points.size() / .75f)
                + 1, 16));
        for (Point p : points)
            uniquePoints.add(new HullPoint(p));

        this.points = new ArrayList<HullPoint>(uniquePoints);
    }

    /**
     * Returns convex hull points in CCW order
     */
    public List<Point> getHull()
    {
        // Up to 3 points are returned without a scan. Three points are swapped into
        // counterclockwise order when their cross product is negative; collinear or fewer points
        // come back as they are.
        if (points.size() <= 3) {
            if (points.size() == 3) {
                HullPoint p0 = points.get(0);
                HullPoint p1 = points.get(1);
                HullPoint p2 = points.get(2);
                Vector3d v01 = new Vector3d(p1.point.x - p0.point.x, p1.point.y - p0.point.y, 0);
                Vector3d v02 = new Vector3d(p2.point.x - p0.point.x, p2.point.y - p0.point.y, 0);
                Vector3d cross = new Vector3d();
                cross.cross(v01, v02);
                if (cross.z < 0) {
                    points.set(0, p2);
                    points.set(2, p0);
                }
            }
            return toPoints(points);
        }

        // The lowest point, leftmost on a tie, becomes the pivot at index 0.
        moveLowestToFront(points);

        PolarAngleComparator comp = new PolarAngleComparator(points.get(0));
        // Sorting the subList reorders the backing list after the pivot. The comparator marks
        // nearer collinear points as it goes, and the loop below drops them.
        List pointsToSort = points.subList(1, points.size());
        Collections.sort(pointsToSort, comp);

        for (Iterator iter = pointsToSort.iterator(); iter.hasNext();) {
            HullPoint p = (HullPoint) iter.next();
            if (p.removed) {
                iter.remove();
            }
        }

        return toPoints(scanStack());
    }

    private static List<Point> toPoints(List<HullPoint> vertices)
    {
        List<Point> points = new ArrayList<Point>(vertices.size());
        for (HullPoint p : vertices) {
            points.add(p.point);
        }
        return points;
    }

    /**
     * Scan around the pivot for the most extreme points
     */
    private List<HullPoint> scanStack()
    {
        // A point is pushed only when it makes a strict left turn; otherwise the top is popped and
        // the same point is retried. Collinear edge points are popped too, so the result holds
        // corners only, counterclockwise from the pivot.
        Stack<HullPoint> stack = new Stack<HullPoint>();

        stack.push(points.get(0)); // head A pivot always in stack
        stack.push(points.get(1)); // head B initial

        int i = 2;
        while (i < points.size()) {
            int size = stack.size();

            HullPoint newLeft = points.get(i);
            // Only the pivot remains here. It is never popped, because a pop needs at least two
            // points on the stack.
            if (size == 1) {
                // there's only one point in stack
                // so just push the next one
                stack.push(newLeft);
                i++;
                continue;
            }

            HullPoint stackA = stack.get(size - 2); // second latest in stack
            HullPoint stackB = stack.get(size - 1); // latest in stack
            // check if latest turn to left is still a good turn:
            if (isLeftTurn(stackA, stackB, newLeft)) { // if it is good turn still
                stack.push(newLeft); // push point to stack
                i++;
            } else {
                stack.pop(); // else remove not so good point and retry the same point
            }
        }

        return stack;
    }

    /**
     * Compute the cross product of two linear vectors
     * 
     * @param pivot the common origin of two vectors (p1-pivot) and (p2 - pivot).
     * @return the z component of the cross product
     */
    private static double crossProduct(HullPoint pivot, HullPoint p1, HullPoint p2)
    {
        // This is the z of (p1 − pivot) × (p2 − pivot). E.g. pivot (0,0), p1 (1,0) and p2 (0,1)
        // give 1, a left turn.
        return (p1.point.x - pivot.point.x) * (p2.point.y - pivot.point.y)
                - (p2.point.x - pivot.point.x) * (p1.point.y - pivot.point.y);
    }

    private static boolean isLeftTurn(HullPoint pivot, HullPoint p1, HullPoint p2)
    {
        return crossProduct(pivot, p1, p2) > 0;
    }

    private void moveLowestToFront(List<HullPoint> points)
    {
        // find lowest point
        int lowestIndex = 0;
        int i = 1;
        Iterator iter = points.iterator();
        HullPoint lowestPoint = (HullPoint) iter.next();
        while (iter.hasNext()) {
            HullPoint comp = (HullPoint) iter.next();

            if ((comp.point.y < lowestPoint.point.y) || (lowestPoint.point.y == comp.point.y
                    && lowestPoint.point.x > comp.point.x)) {
                lowestPoint = comp;
                lowestIndex = i;
            }

            i++;
        }

        HullPoint temp = points.get(lowestIndex);
        points.set(lowestIndex, points.get(0));
        points.set(0, temp);
    }
}
