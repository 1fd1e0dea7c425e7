package com.renlerex.smc.api.footprints;

import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.primitive2d.AABB2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive2d.Rectangle2d;

import java.util.Collection;
import java.util.Optional;

/**
 * The footprint of an entity: its outline, its bounded areas with their holes, and the shapes
 * derived from them.
 */
public interface FootprintContainer
{
    Polygon2d getSimpleFootprint();

    Polygon2d getConvexHull();

    Matrix4d getTransformation();

    AABB2d getAxisAlignedBoundingRectangle();

    Rectangle2d getMinAreaBoundRectangle();

    int getNumBoundedAreas();

    Polygon2d getBoundedAreaOuterBound(int boundedAreaIndex);

    Collection<Polygon2d> getBoundedAreaHoles(int boundedAreaIndex);

    /**
     * @return the polygon of a door's swing, when the footprint is a door's
     */
    Optional<Polygon2d> getDoorPolygon();

    boolean isValid();
}
