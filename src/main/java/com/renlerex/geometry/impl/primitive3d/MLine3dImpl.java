package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MLine3d;

import java.util.Optional;

/**
 * Line through two points. The constructor rejects points that are equal on every axis.
 */
public class MLine3dImpl
        implements MLine3d
{
    private Vector3d startPoint;
    private Vector3d endPoint;

    public MLine3dImpl(Vector3d startPoint, Vector3d endPoint)
    {
        // Coordinates are equal if == holds (so 0.0 equals -0.0) or Double.compare reports them
        // equal (so NaN equals NaN).
        if ((startPoint.getX() == endPoint.getX() || Double.compare(startPoint.getX(), endPoint.getX()) == 0)
                && (startPoint.getY() == endPoint.getY() || Double.compare(startPoint.getY(), endPoint.getY()) == 0)
                && (startPoint.getZ() == endPoint.getZ() || Double.compare(startPoint.getZ(), endPoint.getZ()) == 0))
        {
            throw new IllegalArgumentException(
                    "The points must not be equal. "
                            + "StartPoint: (" + startPoint.getX() + ", " + startPoint.getY() + ", " + startPoint.getZ() + "). "
                            + "EndPoint: (" + endPoint.getX() + ", " + endPoint.getY() + ", " + endPoint.getZ() + ")"
            );
        }

        this.startPoint = MVector3d.create(startPoint);
        this.endPoint = MVector3d.create(endPoint);
    }

    /**
     * Provides the first point this line has been made with.
     *
     * @return First point having been used when forming the line.
     */
    @Override
    public Vector3d getFirstPoint()
    {
        return startPoint;
    }

    /**
     * Provides the second point this line has been made with.
     *
     * @return Second point having been used when forming the line.
     */
    @Override
    public Vector3d getSecondPoint()
    {
        return endPoint;
    }

    /**
     * Gets the direction of the line.
     *
     * @return A vector representing the normalized direction of the line.
     */
    @Override
    public Vector3d getDirection()
    {
        // Recomputed on every call from the current points, pointing from the first point toward
        // the second.
        return getSecondPoint().getDifference(getFirstPoint()).getNormalized();
    }

    public double distanceSqr(MVector3d point)
    {
        return Line3dUtils.distanceSquaredToPoint(point, this);
    }

    public double distance(MVector3d point)
    {
        // Square root of the same squared distance that distanceSqr returns.
        return Math.sqrt(Line3dUtils.distanceSquaredToPoint(point, this));
    }

    public Optional<MVector3d> getIntersectionPoint(Vector3d lineStart, Vector3d lineEnd)
    {
        MVector3d intersectionPoint = MVector3d.create();
        // The given line is passed first and this line second.
        boolean intersect = Line3dUtils.intersect(lineStart, lineEnd, getFirstPoint(), getSecondPoint(), intersectionPoint);
        if (!intersect)
        {
            return Optional.empty();
        }
        else
        {
            return Optional.of(intersectionPoint);
        }
    }

    /**
     * Moves the starting point of the line to the given location.
     *
     * @param startPoint The new position for the starting point.
     */
    public void setStartPoint(Vector3d startPoint)
    {
        // Stores the given reference as is, so later changes to the caller's vector move the line.
        // Callers must keep the points distinct, since the constructor's check is not repeated
        // here.
        this.startPoint = startPoint;
    }

    /**
     * Moves the ending point of the line to the given location.
     *
     * @param endPoint The new position for the ending point.
     */
    public void setEndPoint(Vector3d endPoint)
    {
        this.endPoint = endPoint;
    }

    /**
     * Sets the line to be as defined by the given 3D-coordinates.
     *
     * @param startPoint The starting point.
     * @param endPoint   The ending point.
     */
    public void set(Vector3d startPoint, Vector3d endPoint)
    {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public boolean intersects(AABB3d box)
    {
        // Casts a ray from the first point along the normalized direction.
        return Ray3dUtils.rayBoxIntersects(getFirstPoint(), getDirection(), box.getLowerBound(), box.getUpperBound(), false);
    }

    @Override
    public String toString()
    {
        return startPoint + " - " + endPoint;
    }
}
