package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.awt.Shape;
import java.util.Collection;
import java.util.List;

/**
 * Interface representing an immutable area bounded by straight lines. An area can be arbitrarily
 * shaped and may contain zero or more holes, i.e. areas within an area that are not included in
 * the area.
 */
public interface Area {

    /**
     * Every Area factory delegates to the matching MArea.create and returns the mutable result
     * typed as the read-only Area. Use MArea directly when the area must be changed afterwards.
     */
    static Area create() {
        return MArea.create();
    }

    static Area create(List<? extends Vector2d> vertices) {
        return MArea.create(vertices);
    }

    static Area create(Area area) {
        return MArea.create(area);
    }

    /**
     * The tolerance is passed on to AreaUtils.polygonToArea by way of MArea.create. Only the
     * polygon's vertex list is used.
     */
    static Area create(Polygon2d polygon, double tolerance) {
        return MArea.create(polygon, tolerance);
    }

    /**
     * Goes through AreaUtils.areaUnion, not an MAreaImpl constructor.
     */
    static Area create(Collection<? extends Area> list) {
        return MArea.create(list);
    }

    static Area create(Shape s) {
        return MArea.create(s);
    }

    /**
     * Checks if a given point is inside or on the border of the area.
     *
     * @param point A reference point. Unmodified.
     * @return True if the point is on the border or inside non-holey area, false otherwise.
     */
    boolean contains(Vector2d point);

    /**
     * Returns the minimum bounding rectangle of this area.
     *
     * @return The minimum bounding rectangle of this area.
     */
    Rectangle2d getMinimumBoundingRectangle();

    /**
     * Returns the axis-aligned bounding box of this area.
     *
     * @return The axis-aligned bounding box of this area.
     */
    MAABB2d getBoundingRectangle();

    /**
     * @return The area size, i.e. the total size of polygons minus the total size of holes.
     */
    double getSize();

    /**
     * These are the holes. getSize subtracts their total size from the total size of getPolygons.
     */
    List<MPolygon2d> getHoles();

    /**
     * Returns the polygon with the biggest area. If there are no polygons within the area,
     * returns an empty Polygon.
     *
     * @return The largest polygon within this area or an empty polygon if this area is empty.
     */
    MPolygon2d getLargestPolygon();

    /**
     * Returns all parts that are identified as narrow. Narrow part is a part of original polygon that
     * is identified to be narrower than {@code minWidth} and higher than {@code maxWidth} when resizing
     * whole area inward and outward with given offset {@code areaRadius}. The returned list contains
     * the polygons from the subtracted result of original polygon subtract with (polygon resize outward {@code
     * maxWidth} resize with outward {@code minWidth}), hence the returned parts can be more than original polygon intersects.
     *
     * @param minWidth  The minimum width to identify as 'not being' narrow.
     * @param maxWidth  The maximum width to identify as 'being' narrow.
     * @param areaRadius The offset for resizing the polygon
     *
     * @return Narrow parts of the original polygon
     */
    List<MPolygon2d> getNarrowParts(double minWidth, double maxWidth, double areaRadius);

    /**
     * These are the non-hole polygons. Their total size minus the holes gives getSize. isSingular
     * is true when there is exactly one of them.
     */
    List<MPolygon2d> getPolygons();

    List<MVector2d> getVertices();

    /**
     * Returns true if this area is empty.
     */
    boolean isEmpty();

    /**
     * Returns true if this area contains only one non-hole polygon.
     */
    boolean isSingular();

}
