/*
 * Abstract combining step for two solids, with one form that works on geometry arrays plus a
 * transformation for the second operand and one form that works on PolygonBrep values.
 */
package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;

@SuppressWarnings({ "rawtypes", "serial" })
@ExtensionInterface
public abstract class CSGOperation implements Serializable {
    static final long serialVersionUID = 316113367004954192L;

    public abstract GeometryArray operate(GeometryArray geometry1, GeometryArray geometry2, Transform3D transformation);

    public abstract PolygonBrep operate(PolygonBrep geometry1, PolygonBrep geometry2);
}
