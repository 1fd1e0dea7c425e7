package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.Line2d;
import com.renlerex.geometry.primitive2d.MLine2d;

import java.util.Optional;

/**
 * A line in a 2D Cartesian plane, represented by a start point and an end point.
 */
public class MLine2dImpl implements MLine2d
{
    private Vector2d startPoint;
    private Vector2d endPoint;

    /**
     * Constructs a line with the given points.
     *
     * @param start the start {@link Vector2d} of the line
     * @param end the end {@link Vector2d} of the line
     * @throws IllegalArgumentException if the points are equal
     */
    public MLine2dImpl(Vector2d start, Vector2d end)
    {
        // Coordinates are equal if == holds (so 0.0 equals -0.0) or Double.compare reports them
        // equal (so NaN equals NaN).
        if ((start.getX() == end.getX() || Double.compare(start.getX(), end.getX()) == 0)
            && (start.getY() == end.getY() || Double.compare(start.getY(), end.getY()) == 0))
        {
            throw new IllegalArgumentException("The points must not be equal.");
        }
        // The equal-point rule is enforced only here; the setters below do not check it.
        startPoint = MVector2d.create(start);
        endPoint = MVector2d.create(end);
    }

    @Override
    public double distance(Vector2d pIn)
    {
        return Math.sqrt(LineUtils2d.distanceSquared(this, pIn));
    }

    @Override
    public double distanceSqr(Vector2d pIn)
    {
        return LineUtils2d.distanceSquared(this, pIn);
    }

    @Override
    public Vector2d getDirection()
    {
        // Unit vector pointing from the start point toward the end point.
        return endPoint.getDifference(startPoint).getNormalized();
    }

    @Override
    public Vector2d getFirstPoint()
    {
        return startPoint;
    }

    @Override
    public Optional<MVector2d> getIntersectionPoint(Line2d line)
    {
        return LineUtils2d.getIntersectionPoint(this, line);
    }

    @Override
    public MVector2d getProjectionPoint(Vector2d p)
    {
        return LineUtils2d.getProjectionPoint(p, this);
    }

    @Override
    public Vector2d getSecondPoint()
    {
        return endPoint;
    }

    @Override
    public boolean isPointOnLeftSide(Vector2d pIn)
    {
        return LineUtils2d.isPointOnLeftSide(this, pIn);
    }

    @Override
    public boolean isPointOnRightSide(Vector2d pIn)
    {
        return LineUtils2d.isPointOnRightSide(this, pIn);
    }

    @Override
    public void setStartPoint(Vector2d vIn)
    {
        // Stores the given reference itself, so later changes to the argument move this line.
        startPoint = vIn;
    }

    @Override
    public void setEndPoint(Vector2d point)
    {
        endPoint = point;
    }

    @Override
    public void set(Vector2d startPoint, Vector2d endPoint)
    {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    @Override
    public String toString()
    {
        return startPoint + " - " + endPoint;
    }
}
