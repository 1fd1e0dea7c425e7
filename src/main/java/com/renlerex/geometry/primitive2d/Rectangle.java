/*
 * Holds the corners of a rectangle in a public points array and derives centre, width and height
 * from them. The corners either come from walking a Rectangle2D outline or are shared with another
 * Rectangle. Segment lookups and enlarging are delegated to RectangleUtils on the stored points.
 * getBoundingRectangle and isSimpleRectangle only use their arguments. Equality compares corners
 * pairwise within EPSILON.
 */
package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.algorithms.RectangleUtils;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rectangle
{
    private static final Logger LOG = LoggerFactory.getLogger(Rectangle.class);

    /**
     * Per-coordinate tolerance used by equals when comparing corners.
     */
    private static final double EPSILON = 0.000001;

    public Vec3[] points;

    public Rectangle() {}

    public Rectangle(Rectangle other)
    {
        // Shares the other rectangle's array rather than copying it, so changes to a corner show
        // up in both.
        this.points = other.points;
    }

    public Rectangle(Rectangle2D rectangle2d)
    {
        // Corners are keyed by their hash value, so a point repeated across segments is stored
        // once. The corner order then comes from the map's iteration, not from the path.
        HashMap<Long, Vec3> pointMap = new HashMap<>();

        float[] segment = new float[6];
        PathIterator pathIterator = rectangle2d.getPathIterator(null);
        while (!pathIterator.isDone()) {

            //Poison to find out whether it was SEG_MOVETO, SEG_LINETO or SEG_CLOSE
            for (int i = 0; i < 6; i++) {
                segment[i] = Float.NaN;
            }
            pathIterator.currentSegment(segment);
            // Up to three coordinate pairs per segment. Pairs still NaN after currentSegment were
            // not written by that segment type and are skipped.
            for (int i = 0; i < 3; i++) {
                float x = segment[2 * i];
                float y = segment[2 * i + 1];
                if (!Float.isNaN(x) && !Float.isNaN(y)) {
                    Vec3 point = new Vec3(x, y, 0);
                    long hashValue = Vec3.getHashValue(point, 31);
                    pointMap.put(hashValue, point);
                }
            }
            pathIterator.next();
        }

        // Anything other than four distinct corners, for example a zero-width rectangle whose
        // corners coincide, leaves points null and only logs an error.
        if (pointMap.values().size() == 4) {
            this.points = new Vec3[4];
            pointMap.values().toArray(this.points);
        } else {
            LOG.error("Rectangle with " + "a num of points other than four!");
        }
    }

    public void getBoundingRectangle(Vec3[] points, Vec3 lower, Vec3 upper)
    {
        RectangleUtils.getBoundingRectangle(points, lower, upper);
    }

    public boolean isSimpleRectangle(Vec3[] polygon)
    {
        return RectangleUtils.isSimpleRectangle(polygon);
    }

    public void getLongerRectangleSegment(Vec3 p1, Vec3 p2)
    {
        RectangleUtils.getLongerRectangleSegment(points, p1, p2);
    }

    public void getShorterRectangleSegment(Vec3 p1, Vec3 p2)
    {
        RectangleUtils.getShorterRectangleSegment(points, p1, p2);
    }

    public Vec3[] enlargeRectangle(double resize)
    {
        return RectangleUtils.enlargeRectangle(points, resize);
    }

    public double getCenterX()
    {
        double sumX = 0;
        for (Vec3 point : points) {
            sumX += point.x;
        }
        // The average of all corners. An empty array gives 0.0 / 0 = NaN.
        return sumX / points.length;
    }

    public double getCenterY()
    {
        double sumY = 0;
        for (Vec3 point : points) {
            sumY += point.y;
        }
        return sumY / points.length;
    }

    /**
     * Returns the spread between the lowest and highest y. For corners with y 2, 2, 5, 5, that is
     * 5 - 2 = 3.
     */
    public double getHeight()
    {
        Vec3 minP = null;
        Vec3 maxP = null;
        for (Vec3 point : points) {

            if (minP == null || minP.y > point.y) {
                minP = point;
            }

            if (maxP == null || maxP.y < point.y) {
                maxP = point;
            }
        }

        // Reached only when points is empty. Zero is returned instead of a size.
        if (minP == null || maxP == null) {
            LOG.error("Invalid rectangle");
            return 0;
        }

        return maxP.y - minP.y;
    }

    /**
     * Returns the spread between the smallest and largest x, found the same way as in getHeight.
     */
    public double getWidth()
    {
        Vec3 minP = null;
        Vec3 maxP = null;
        for (Vec3 point : points) {

            if (minP == null || minP.x > point.x) {
                minP = point;
            }

            if (maxP == null || maxP.x < point.x) {
                maxP = point;
            }
        }

        if (minP == null || maxP == null) {
            LOG.error("Invalid rectangle");
            return 0;
        }

        return maxP.x - minP.x;
    }

    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj instanceof Rectangle) {
            Rectangle other = (Rectangle) otherObj;
            if (other.points.length != this.points.length) {
                return false;
            }

            // Corners are compared index by index, so the same four corners stored in a different
            // order are not equal.
            for (int i = 0; i < this.points.length; i++) {
                Vec3 point = this.points[i];
                Vec3 otherPoint = other.points[i];

                if (!point.epsilonEquals(otherPoint, EPSILON)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        long hash = 31;
        // Coordinates are left out because equals accepts corners that differ within EPSILON.
        hash = 31 * hash + points.length;
        // The sum is reduced modulo Integer.MAX_VALUE before the int cast. For four points, 31 *
        // 31 + 4 = 965 is returned, so every four-corner rectangle hashes alike.
        hash %= (long) Integer.MAX_VALUE;
        return (int) hash;
    }
}
