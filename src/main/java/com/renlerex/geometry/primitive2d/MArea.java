package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.impl.primitive2d.AreaUtils;

import com.renlerex.geometry.impl.primitive2d.MAreaImpl;

import com.renlerex.geometry.linearalgebra.Vector2d;

import java.awt.Shape;
import java.util.Collection;
import java.util.List;

/**
 * Interface representing a mutable area bounded by straight lines. An area can be arbitrarily
 * shaped and may contain zero or more holes, i.e. areas within an area that are not included in
 * the area.
 */
public interface MArea extends Area {

    /**
     * Each factory returns a new, independent mutable area that the caller can change with add,
     * subtract, intersect and the other operations.
     */
    static MArea create() {
        return new MAreaImpl();
    }

    static MArea create(List<? extends Vector2d> points) {
        return new MAreaImpl(points);
    }

    static MArea create(Area area) {
        return new MAreaImpl(area);
    }

    /**
     * Combining several areas goes through AreaUtils.areaUnion rather than an MAreaImpl
     * constructor.
     */
    static MArea create(Collection<? extends Area> list) {
        return AreaUtils.areaUnion(list);
    }

    /**
     * Only polygon.getVertices() is used, and the tolerance is handed to
     * AreaUtils.polygonToArea. A null polygon throws NullPointerException at getVertices.
     */
    static MArea create(Polygon2d polygon, double tolerance) {
        return AreaUtils.polygonToArea(polygon.getVertices(), tolerance);
    }

    /**
     * The Shape is handed directly to the AreaImpl constructor.
     */
    static MArea create(Shape s) {
        return new MAreaImpl(s);
    }


    /**
     * Sets this area to a union of this area and {@code area}.
     *
     * @param area The area to add. Unmodified.
     */
    void add(Area area);

    /**
     * Cleans up the internal geometry to keep it simpler.
     *
     * @param tolerance the maximum distance of vertices to be considered coinciding when cleaning
     * @return true if area was changed
     */
    boolean clean(double tolerance);

    /**
     * Sets this area to a intersection of this area and {@code area}.
     *
     * @param area The area to intersect with. Unmodified.
     */
    void intersect(Area area);

    /**
     * Resets the attributes of the area to their default values. You can use
     * this method to re-use areas instead of creating new objects.
     */
    void reset();

    /**
     * Scale this area by a scale factor.
     *
     * @param scaleFactor The factor to scale this area by.
     */
    void scale(double scaleFactor);

    /**
     * This method shrinks or expands the area radially by a given number and keeps the area smooth (does not
     * round vertices). This method prevents the case where the area disappears because
     * of over-shrinking. Note, however, that this method returns areas that are valid, but
     * they might be inaccurate if a high resize value is used or if the area is complex
     * (long narrow formations, complex holes, etc).
     *
     * @param resize The value for the resize operation.
     * @param removeHoles If set to true, removes all holes from the area. Otherwise, holes are considered
     *                    when the process is carried out.
     */
    void resize(double resize, boolean removeHoles);

    /**
     * Resizes by the given value without the removeHoles flag. Use resize(double, boolean) for
     * explicit control over holes.
     */
    void resize(double resize);

    /**
     * Sets this area to a difference of this area and {@code area}.
     *
     * @param area The area to subtract. Unmodified.
     */
    void subtract(Area area);

    /**
     * Drops the holes and keeps the non-hole polygons. resize(resize, true) also removes holes as
     * part of resizing.
     */
    void removeHoles();

}
