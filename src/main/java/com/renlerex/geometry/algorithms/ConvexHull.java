package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * Computes the convex hull of points in the plane, with the Graham scan of {@link ConvexHull2d}.
 */
@ExtensionInterface
public final class ConvexHull {

    /** The shared instance; the class keeps no state. */
    public static final ConvexHull INSTANCE = new ConvexHull();

    private ConvexHull() {
    }

    /**
     * Computes the convex hull of the given points.
     *
     * @param points Points whose convex hull is determined. Unmodified.
     * @return The hull as a polygon whose vertices are enumerated counter-clockwise.
     */
    public Polygon2d convexHull(List<? extends Vector2d> points) {
        return MPolygon2d.create(ConvexHull2d.convexHull2d(points));
    }
}
