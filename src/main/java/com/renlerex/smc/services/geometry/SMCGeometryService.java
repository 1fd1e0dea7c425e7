/*
 * Provides an entity's geometry as triangle and point iterators, or as a polygon boundary
 * representation, all built from the chained EntityTriangleIterator and EntityPointIterator. The
 * union variants first turn each part's triangles into a separate PolygonBrep and then merge them
 * with SolidOperation.union. Nothing is cached, so each call walks the scene model again.
 */
package com.renlerex.smc.services.geometry;

import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.impl.brep.PolygonBrepIterator;
import com.renlerex.geometry.impl.brep.PolygonBrepPointIterator;
import com.renlerex.geometry.impl.brep.SolidOperation;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.smc.api.geometry.GeometryService;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for {@link GeometryService}.
 */
@ExtensionInterface
public final class SMCGeometryService implements GeometryService
{
    public PolygonBrep getPolygonBrep(Entity entity)
    {
        // Builds a single brep from all parts' triangles without merging the parts, unlike
        // getUnionPolygonBrep.
        return GeomUtils.createPolygonBrep(getTriangleIterator(entity));
    }

    public TriangleIterator getTriangleIterator(Entity entity)
    {
        return new EntityTriangleIterator(entity);
    }

    public PointIterator getPointIterator(Entity entity)
    {
        return new EntityPointIterator(entity);
    }

    public PolygonBrep getUnionPolygonBrep(Entity entity)
    {
        final EntityTriangleIterator it = new EntityTriangleIterator(entity);
        final List<TriangleIterator> iterators = it.getIterators();
        // One brep is built per kept sub-iterator, that is, per part that has triangles.
        final List<PolygonBrep> breps = new ArrayList<>(iterators.size());
        for (final TriangleIterator i : iterators)
        {
            breps.add(GeomUtils.createPolygonBrep(i));
        }
        return SolidOperation.union(breps);
    }

    public TriangleIterator getUnionTriangleIterator(Entity entity)
    {
        // Recomputes the union on every call; getUnionPointIterator computes its own union
        // separately.
        return new PolygonBrepIterator(getUnionPolygonBrep(entity));
    }

    public PointIterator getUnionPointIterator(Entity entity)
    {
        return new PolygonBrepPointIterator(getUnionPolygonBrep(entity));
    }
}
