package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MTriangle2d;

import java.util.List;

/**
 * Triangle view of the inherited vertex list. The accessors always read indexes 0, 1 and 2 of that
 * list.
 */
public class MTriangle2dImpl
        extends MPolygon2dImpl
        implements MTriangle2d
{
    public MTriangle2dImpl(List<? extends Vector2d> vertices)
    {
        super(vertices);
    }

    public Vector2d getFirstPoint()
    {
        return vertices.get(0);
    }

    public Vector2d getSecondPoint()
    {
        return vertices.get(1);
    }

    public Vector2d getThirdPoint()
    {
        return vertices.get(2);
    }

    /**
     * Sets the first point of the triangle.
     *
     * @param point The first point of the triangle.
     */
    public void setFirstPoint(Vector2d point)
    {
        // Writes into the existing vertex object, so the polygon's list and any earlier
        // getFirstPoint result see the new coordinates.
        vertices.get(0).set(point);
    }

    /**
     * Sets the second point of the triangle.
     *
     * @param point The second point of the triangle.
     */
    public void setSecondPoint(Vector2d point)
    {
        vertices.get(1).set(point);
    }

    /**
     * Sets the third point of the triangle.
     *
     * @param point The third point of the triangle.
     */
    public void setThirdPoint(Vector2d point)
    {
        vertices.get(2).set(point);
    }

    /**
     * Sets the vertices of the triangle.
     *
     * @param point1 The first point of the triangle.
     * @param point2 The second point of the triangle.
     * @param point3 The third point of the triangle.
     */
    public void setPoints(Vector2d point1, Vector2d point2, Vector2d point3)
    {
        setFirstPoint(point1);
        setSecondPoint(point2);
        setThirdPoint(point3);
    }

    /**
     * The triangle has 3 vertices.
     */
    @Override
    public int getVertexCount()
    {
        // Fixed at 3 whatever the size of the inherited list.
        return 3;
    }

    @Override
    public double getArea()
    {
        // Uses only the first three vertices.
        return PolygonUtils2d.triangleArea(getFirstPoint(), getSecondPoint(), getThirdPoint());
    }
}
