package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.vectorcalculus.Vec3;

/**
 * Class for representing line segments in 3D.
 *
 */
public class Segment implements Comparable<Segment>
{
    /** The start point of a line segment. */
    private final Vec3 startPoint = new Vec3();
    /** The end point of a line segment. */
    private final Vec3 endPoint = new Vec3();

    /** Creates a zero length segment. */
    public Segment() { }

    /**
     * Creates a line segment from the given start and end points.
     * @param start  the start point of the segment
     * @param end    the end point of the segment
     */
    public Segment(Vec3 start, Vec3 end)
    {
        startPoint.set(start);
        endPoint.set(end);
    }

    /**
     * Gets the start point of this segment.
     *
     * Note that the returned {@code Vec3} instance is not a copy of the
     * underlying start point. Therefore, the user needs to know that when
     * modifying the return value, the start point of this line segment
     * is also modified.
     *
     * @return    the start point of this segment
     */
    public Vec3 getStartPoint()
    {
        return startPoint;
    }

    /**
     * Gets the end point of this segment.
     *
     * Note that the returned {@code Vec3} instance is not a copy of the
     * underlying end point. Therefore, the user needs to know that when
     * modifying the return value, the end point of this line segment
     * is also modified.
     *
     * @return    the end point of this segment
     */
    public Vec3 getEndPoint()
    {
        return endPoint;
    }

    /**
     * Sets the start point of this segment.
     * @param newPoint the new start point
     */
    public void setStartPoint(Vec3 newPoint)
    {
        startPoint.set(newPoint);
    }

    /**
     * Sets the end point of this segment.
     * @param newPoint the new end point
     */
    public void setEndPoint(Vec3 newPoint)
    {
        endPoint.set(newPoint);
    }

    public Vec3[] getSegmentAsArray()
    {
        // The array holds the segment's own point instances, so writing to an element moves the
        // segment.
        return new Vec3[]{startPoint, endPoint};
    }


    /**
     * Avoids the square root. It orders segments the same way as length() because both values are
     * non-negative.
     */
    public double lengthSquared()
    {
        return startPoint.distanceSquared(endPoint);
    }

    public double length()
    {
        return this.startPoint.distance(this.endPoint);
    }

    @Override
    public int compareTo(Segment other)
    {
        // Identity shortcut; without it a segment with a NaN length would still compare equal to
        // itself through Double.compare.
        if (this == other)
        {
            return 0;
        }

        // A null argument ranks this segment as smaller, so nulls sort after every segment.
        if (other == null)
        {
            return -1;
        }

        // Ordering by length only: two different segments of equal length compare as 0.
        return Double.compare(lengthSquared(), other.lengthSquared());
    }
}
