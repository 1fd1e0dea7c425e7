package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import java.util.Iterator;
import java.util.List;

/**
 * Any immutable closed planar regions constrained by edges and vertices lying on
 * the xy plane.
 *
 * Doesn't need to be convex or simple.
 */
public interface Polygon2d extends Iterable<Vector2d> {

    /**
     * Checks if this polygon contains the given polygon.
     *
     * @param polygon2d The other polygon. Unmodified.
     * @return True if the given polygon is contained in this polygon, false otherwise.
     */
    boolean contains(Polygon2d polygon2d);

    /**
     * Checks if a given point is inside or on the polygon's border.
     *
     * @param point A reference point. Unmodified.
     * @return True if the point is on the border or inside, false otherwise.
     */
    boolean contains(Vector2d point);

    /**
     * Calculates the distance from a polygon to another. The distance is 0 if the polygons touch each other.
     * If one polygon contains another, the distance between them is still 0
     *
     * @param polygon The other polygon. Unmodified.
     * @return The distance between the polygons.
     */
    default double distance(Polygon2d polygon) {
        // The result is the square root of distanceSquared, so implementations only need the
        // squared form. Example: a squared distance of 25 gives 5. Touching or containing polygons
        // give 0.
        return Math.sqrt(distanceSquared(polygon));
    }

    /**
     * Calculates the shortest distance between polygon and a segment.
     *
     * @param segment the other segment. The segment is unmodified.
     * @return The distance between the polygon and segment.
     */
    default double distance(Segment2d segment) {
        // Derived from distanceSquared(Segment2d) by one square root. A squared distance of 0
        // gives 0.
        return Math.sqrt(distanceSquared(segment));
    }

    /**
     * Calculates distance between a point and this polygon. The distance is 0 if the polygon contains
     * the point.
     *
     * @param point Point for calculating the distance from the polygon.
     * @return The distance between the point and polygon's boundary.
     */
    default double distance(Vector2d point) {
        // distanceSquared(point) is 0 for a contained point, so this returns 0 for points inside,
        // not the distance to the boundary.
        return Math.sqrt(distanceSquared(point));
    }

    /**
     * Calculates the squared distance between a polygon and another polygon. The distance is 0 if the polygons touch
     * each other.
     *
     * @param polygon the other polygon for which the distance is calculated. Unmodified.
     * @return The squared distance between two polygons.
     */
    double distanceSquared(Polygon2d polygon);

    /**
     * Calculates the squared shortest distance between polygon and a segment.
     *
     * @param segment the other segment. Unmodified.
     * @return The squared distance between the polygon and segment.
     */
    double distanceSquared(Segment2d segment);

    /**
     * Calculates the squared distance between a point and this polygon boundary. The distance is 0 if the polygon contains
     * the point.
     *
     * @param point Point for which the distance is calculated.
     * @return The squared distance between the point and polygon's boundary.
     */
    double distanceSquared(Vector2d point);

    /**
     * Returns the polygon's area. If the polygon is not simple, the area returned might not correspondent to be the actual area covered by
     * the polygon, but may be a sum of each triangle's signal of area - in other words, the signed area.
     *
     * @return The polygon's area.
     */
    double getArea();

    /**
     * Returns the polygon's center of area/centroid. If the polygon is not simple, the center of area
     * returned might not correspondent to the actual center of area of the polygon, but may be a weighted average of vertices accordingly to their
     * triangle's signed area - in other words, the signed center of area.
     *
     * @return The polygon's center of area/centroid.
     */
    MVector2d getCentroid();

    /**
     * Generates a minimal AABB that contains this polygon exactly.
     *
     * @return The bounding rectangle.
     */
    MAABB2d getBoundingRectangle();

    /**
     * Returns an iterator over this polygon's edges.
     *
     * @return An iterator over this polygon's edges.
     */
    Iterator<Segment2d> getEdgeIterator();

    /**
     * Returns the polygon's perimeter.
     *
     * @return The polygon's perimeter.
     */
    double getPerimeter();

    /**
     * Returns the shortest segment connecting a polygon to another.
     *
     * @param polygon the other polygon. Unmodified.
     * @return the shortest segment connecting both polygons.
     */
    Segment2d getShortestSegmentTo(Polygon2d polygon);

    int getVertexCount();

    /**
     * Generates a list of polygon's vertices. If the polygon is simple, returns the vertices counter clockwise.
     *
     * @return A list containing the polygon's vertices.
     */
    List<Vector2d> getVertices();

    /**
     * Checks if this polygon intersects another one. If one of the polygons is completely contained in the other, they are considered intersecting.
     *
     * @param polygon The other polygon. Unmodified.
     * @return True if the polygons are intersecting, false otherwise.
     */
    boolean intersects(Polygon2d polygon);

    /**
     * Returns if the polygon is counterclockwise.
     *
     * @return true if the polygon is counterclockwise, false otherwise.
     */
    boolean isCounterClockwise();

    /**
     * Returns if the polygon is convex.
     *
     * @return true if the polygon is convex, false otherwise.
     */
    boolean isConvex();

    MArea toArea();

    /**
     * Delegates to MPolygon2d.create and returns the mutable implementation typed as Polygon2d.
     * Use MPolygon2d when changes are needed.
     */
    static Polygon2d create(List<? extends Vector2d> list) {
        return MPolygon2d.create(list);
    }

    /**
     * Same delegation for copying an existing polygon into a new instance.
     */
    static Polygon2d create(Polygon2d polygon) {
        return MPolygon2d.create(polygon);
    }

}
