package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.Line2d;

import java.util.Optional;

/**
 * Computations on infinite lines in RxR.
 */
public final class LineUtils2d
{
    private LineUtils2d()
    {
    }

    /**
     * @return The orthogonal projection of the point onto the line
     */
    public static MVector2d getProjectionPoint(Vector2d point, Line2d line)
    {
        Vector2d first = line.getFirstPoint();
        double dx = line.getSecondPoint().getX() - first.getX();
        double dy = line.getSecondPoint().getY() - first.getY();
        double t = ((point.getX() - first.getX()) * dx + (point.getY() - first.getY()) * dy) / (dx * dx + dy * dy);
        return MVector2d.create(first.getX() + t * dx, first.getY() + t * dy);
    }

    /**
     * @return The squared distance from the point to the line
     */
    public static double distanceSquared(Line2d line, Vector2d point)
    {
        return getProjectionPoint(point, line).getDistanceSquared(point);
    }

    /**
     * @return The point where the lines cross, or empty if they are parallel
     */
    public static Optional<MVector2d> getIntersectionPoint(Line2d line, Line2d other)
    {
        Vector2d p = line.getFirstPoint();
        Vector2d q = other.getFirstPoint();
        double d1x = line.getSecondPoint().getX() - p.getX();
        double d1y = line.getSecondPoint().getY() - p.getY();
        double d2x = other.getSecondPoint().getX() - q.getX();
        double d2y = other.getSecondPoint().getY() - q.getY();
        double denominator = d1x * d2y - d1y * d2x;
        if (denominator == 0.0)
        {
            return Optional.empty();
        }
        double t = ((q.getX() - p.getX()) * d2y - (q.getY() - p.getY()) * d2x) / denominator;
        return Optional.of(MVector2d.create(p.getX() + t * d1x, p.getY() + t * d1y));
    }

    /**
     * @return True if the point is strictly left of the line, looking from its first point to its
     * second
     */
    public static boolean isPointOnLeftSide(Line2d line, Vector2d point)
    {
        return side(line, point) > 0.0;
    }

    /**
     * @return True if the point is strictly right of the line, looking from its first point to its
     * second
     */
    public static boolean isPointOnRightSide(Line2d line, Vector2d point)
    {
        return side(line, point) < 0.0;
    }

    private static double side(Line2d line, Vector2d point)
    {
        Vector2d first = line.getFirstPoint();
        Vector2d second = line.getSecondPoint();
        return (second.getX() - first.getX()) * (point.getY() - first.getY())
            - (second.getY() - first.getY()) * (point.getX() - first.getX());
    }
}
