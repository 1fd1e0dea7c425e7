/*
 * Combines two solids into their union, either as geometry arrays or as polygon boundary
 * representations, choosing SolidOperation.fastUnion when the lazy flag fixed at construction is
 * set and SolidOperation.union otherwise.
 */
package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;

@ExtensionInterface
public class Union
    extends CSGOperation
{
    static final long serialVersionUID = -7884224646138678816L;

    private final boolean isLazy;

    public Union(boolean isLazy)
    {
        this.isLazy = isLazy;
    }

    public boolean isLazy()
    {
        return isLazy;
    }

    @Override
    public GeometryArray operate(
        GeometryArray g1,
        GeometryArray g2,
        Transform3D transform)
    {
        // Only the second geometry is placed by the transform; the first is taken as it stands.
        PolygonBrep b1 = new PolygonBrep(g1, null);
        PolygonBrep b2 = new PolygonBrep(g2, transform);
        if (isLazy) {
            return SolidOps.getGeometryArray(SolidOperation.fastUnion(b1, b2));
        }
        return SolidOps.getGeometryArray(SolidOperation.union(b1, b2));
    }

    @Override
    public PolygonBrep operate(PolygonBrep b1, PolygonBrep b2)
    {
        if (isLazy) {
            return SolidOperation.fastUnion(b1, b2);
        }
        return SolidOperation.union(b1, b2);
    }
}
