package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.MTriangle2dImpl;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.Arrays;
import java.util.List;

public interface MTriangle2d extends MPolygon2d, Triangle2d {

    /**
     * Modifies this triangle so that new point is set as the point instead of old one.
     *
     * @param vertex The new point for the triangle. Unmodified.
     */
    void setFirstPoint(Vector2d vertex);

    /**
     * Modifies this triangle so that new point is set as the point instead of old one.
     *
     * @param vertex The new point for the triangle. Unmodified.
     */
    void setSecondPoint(Vector2d vertex);

    /**
     * Modifies this triangle so that new point is set as the point instead of old one.
     *
     * @param vertex The new point for the triangle. Unmodified.
     */
    void setThirdPoint(Vector2d vertex);

    /**
     * Modifies this triangle so that the new points are set as the points instead of old ones
     *
     * @param first New point A. Unmodified.
     * @param second New point B. Unmodified.
     * @param third New point C. Unmodified.
     */
    void setPoints(Vector2d first, Vector2d second, Vector2d third);

    static MTriangle2d create(List<? extends Vector2d> vertices) {

        // Exactly three vertices are required, and the count is checked before construction.
        // Duplicate or collinear points are not rejected here, so degenerate triangles are
        // accepted.
        if (vertices.size() != 3) {
            throw new IllegalArgumentException("Triangle must have exactly three points");
        }

        return new MTriangle2dImpl(vertices);
    }

    /**
     * Constructs a triangle with the specified coordinates.
     *
     * @param vertexA A vertex of the triangle. Unmodified.
     * @param vertexB A vertex of the triangle. Unmodified.
     * @param vertexC A vertex of the triangle. Unmodified.
     */
    static MTriangle2d create(Vector2d vertexA, Vector2d vertexB, Vector2d vertexC) {
        // Arrays.asList gives a fixed-size list of three, so this path always passes the size
        // check.
        return create(Arrays.asList(vertexA, vertexB, vertexC));
    }

    /**
     * Constructs a new triangle from the given {@code Triangle2d}
     *
     * @param triangle2d A given triangle. Unmodified.
     */
    static MTriangle2d create(Triangle2d triangle2d) {
        // Routes through the list factory, so the source's getVertices() must return exactly three
        // points or IllegalArgumentException is thrown.
        return create(triangle2d.getVertices());
    }

    /**
     * Constructs a new triangle with all vertices initially set to
     * the origin (0,0).
     */
    static MTriangle2d create() {
        // Three separate zero vectors, one per vertex, so the points are distinct objects. The
        // resulting triangle is degenerate, with zero area.
        return create(MVector2d.create(), MVector2d.create(), MVector2d.create());
    }


}
