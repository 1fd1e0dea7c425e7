package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.RectangleUtils2d;

import com.renlerex.geometry.impl.primitive2d.MRectangle2dImpl;

import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.List;

/**
 * Interface for mutable axis-aligned rectangle in 2D plane.
 */
public interface MRectangle2d extends MPolygon2d, Rectangle2d {

    /**
     * Resizes the rectangle uniformly.
     * If the amount is positive, increases the rectangle's size.
     * If the amount is negative, decreases the rectangle's size.
     *
     * @param amount  The amount with which the rectangle's size will be changed.
     */
    @Override
    void resize(double amount);

    /**
     * Sets the rectangle's vertices. Only accepts an axis aligned rectangle for input.
     * <p>
     * Sets the points of the rectangle's vertices to the correct values.
     *
     * @param vertices The new vertices. Unmodified.
     * @return true if the change was successful.
     */
    boolean setPoints(List<? extends Vector2d> vertices);

    /**
     * @param vertices A list of points forming a rectangle.
     * @return A new {@code MRectangle2d} instance.
     */
    static MRectangle2d create(List<? extends Vector2d> vertices) {

        // The vertices are normalised first. Both the rectangle check and the stored vertices use
        // the normalised list, not the caller's list.
        List<? extends Vector2d> normalized = RectangleUtils2d.removeDuplicates(vertices);

        if (!RectangleUtils2d.isRectangle(normalized)) {
            // The message shows the caller's original vertices rather than the normalised ones, so
            // it matches what was passed in.
            throw new IllegalArgumentException("The given points do not form a rectangle: " + vertices);
        }

        return new MRectangle2dImpl(normalized);
    }

    /**
     * Creates a new mutable rectangle from the given other {@code Rectangle2d}.
     *
     * @param rectangle An existing rectangle. Unmodified.
     */
    static MRectangle2d create(Rectangle2d rectangle) {
        // Goes through the list factory, so the source vertices are normalised and checked again.
        // A source whose vertices fail isRectangle throws IllegalArgumentException here.
        return create(rectangle.getVertices());
    }
}
