package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.Surface;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Solid helpers of {@link ComponentInsideComponentRule}.
 */
final class Utils3d
{
    private Utils3d()
    {
    }

    /**
     * @return one solid made of the solids of all the given components
     */
    static PolygonBrep createUnionBrep(Collection<SEntity> entities)
    {
        List<PolygonBrep> solids = new ArrayList<>();
        for (SEntity entity : entities)
        {
            solids.add(new PolygonBrep(entity));
        }
        return solids.size() == 1 ? solids.get(0) : SolidOperation.union(solids);
    }

    /**
     * @param container the solid of the target
     * @param source the component measured from the target's surface
     * @param surface the target's surface the distance is measured from
     * @return the triangles of the part of the component outside the target; none when it lies
     *         wholly inside
     */
    static TriangleIterator getTargetTriangles(PolygonBrep container, SEntity source, Surface surface)
    {
        PolygonBrep outside =
            new SolidOperation(new PolygonBrep(source), container, SolidOperation.Type.Difference).operate();
        return new Triangles(outside, Surface.Any);
    }
}
