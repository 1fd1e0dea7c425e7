package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive3d.MSegment3d;

/**
 * Mutable 2D segment. Both endpoint fields are final, so every setter changes the existing vectors
 * in place instead of replacing them.
 */
public class MSegment2dImpl
        implements MSegment2d
{
    private final MVector2d startPoint;
    private final MVector2d endPoint;

    public MSegment2dImpl(Vector2d startPoint, Vector2d endPoint)
    {
        this.startPoint = MVector2d.create(startPoint);
        this.endPoint = MVector2d.create(endPoint);
    }

    @Override
    public Vector2d getStartPoint()
    {
        // Returns the internal mutable vector, so a reference obtained here reflects every later
        // set, setStartPoint or resize2d.
        return startPoint;
    }

    @Override
    public Vector2d getEndPoint()
    {
        return endPoint;
    }

    @Override
    public void resize2d(double amount)
    {
        // Resizing works by lifting both points to 3D, reusing MSegment3d.resize3d, and writing
        // the result back through set.
        MSegment3d segment3d = MSegment3d.create(startPoint.to3dVector(), endPoint.to3dVector());
        segment3d.resize3d(amount);
        set(segment3d.getStartPoint().to2dVector(), segment3d.getEndPoint().to2dVector());
    }

    /**
     * Moves the starting point of the segment to the given location.
     *
     * @param p The new position for the starting point.
     */
    public void setStartPoint(Vector2d p)
    {
        // Writes into the existing vector rather than replacing the field, so references returned
        // by getStartPoint follow the change.
        startPoint.set(p);
    }

    /**
     * Moves the ending point of the segment to the given location.
     *
     * @param p The new position for the ending point.
     */
    public void setEndPoint(Vector2d p)
    {
        endPoint.set(p);
    }

    /**
     * Sets the line-segment to be as defined by the given 2D-coordinates.
     *
     * @param start The starting point.
     * @param end   The ending point.
     */
    @Override
    public void set(Vector2d start, Vector2d end)
    {
        setStartPoint(start);
        setEndPoint(end);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // End and start are hashed and compared separately, so a segment and its reversed copy are
        // generally neither equal nor hash-equal.
        result = prime * result + (endPoint == null ? 0 : endPoint.hashCode());
        result = prime * result + (startPoint == null ? 0 : startPoint.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Uses instanceof, so instances of subclasses can compare equal to this class.
        if (!(obj instanceof MSegment2dImpl))
        {
            return false;
        }
        MSegment2dImpl other = (MSegment2dImpl)obj;
        if (endPoint == null)
        {
            if (other.endPoint != null)
            {
                return false;
            }
        }
        else if (!endPoint.equals(other.endPoint))
        {
            return false;
        }
        if (startPoint == null)
        {
            if (other.startPoint != null)
            {
                return false;
            }
        }
        else if (!startPoint.equals(other.startPoint))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "[" + startPoint + ", " + endPoint + "]";
    }
}
