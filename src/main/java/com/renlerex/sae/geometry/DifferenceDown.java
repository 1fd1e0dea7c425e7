package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;

/**
 * The difference of two solids after the first one is extruded downward: the first solid, swept
 * along (0, 0, -1), less the second solid.
 */
@ExtensionInterface
public class DifferenceDown extends CSGOperation
{
    static final long serialVersionUID = -6414719837112750829L;

    @Override
    public GeometryArray operate(GeometryArray geometry1, GeometryArray geometry2, Transform3D transformation2)
    {
        return SolidOps.getGeometryArray(operate(new PolygonBrep(geometry1, null),
            new PolygonBrep(geometry2, transformation2)));
    }

    @Override
    public PolygonBrep operate(PolygonBrep geometry1, PolygonBrep geometry2)
    {
        return new SolidOperation(geometry1, geometry2, SolidOperation.Type.DifferenceDown).operate();
    }
}
