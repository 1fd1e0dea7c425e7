package com.renlerex.smc.api.geometry;

import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.smc.api.model.Entity;

/**
 * Gives the geometry of entities, as breps, triangles or points. The union variants merge the
 * entity's solids into one first.
 */
public interface GeometryService
{
    PolygonBrep getPolygonBrep(Entity entity);

    TriangleIterator getTriangleIterator(Entity entity);

    PointIterator getPointIterator(Entity entity);

    PolygonBrep getUnionPolygonBrep(Entity entity);

    TriangleIterator getUnionTriangleIterator(Entity entity);

    PointIterator getUnionPointIterator(Entity entity);
}
