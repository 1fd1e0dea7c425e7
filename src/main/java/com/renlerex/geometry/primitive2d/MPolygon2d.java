package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.MPolygon2dImpl;

import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.List;

public interface MPolygon2d extends Polygon2d {

    void simplify(double maximumError);

    /**
     * Resizes the polygon uniformly.
     * If the amount is positive, increases the polygon's size.
     * If the amount is negative, decreases the polygon's size.
     *
     * @param amount The amount with which the polygon's size will be changed.
     */
    void resize(double amount);

    /**
     * A translation operation on all vertices of this polygon.
     *
     * @param offset Offset to translate the polygon by
     */
    void translate(Vector2d offset);

    /**
     * The order of the vertex list is the vertex order of the polygon. Polygon2d.create(List)
     * delegates here.
     */
    static MPolygon2d create(List<? extends Vector2d> vertices) {
        return new MPolygon2dImpl(vertices);
    }

    /**
     * Polygon2d.create(Polygon2d) also routes here, so both factory families produce the same
     * implementation type.
     */
    static MPolygon2d create(Polygon2d polygon) {
        return new MPolygon2dImpl(polygon);
    }
}
