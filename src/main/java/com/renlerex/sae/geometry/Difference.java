/*
 * Computes the first solid minus the second by converting both operands to PolygonBrep, applying
 * the second operand's transformation, and passing a tolerance scaled to their combined size to
 * SolidOperation.difference.
 */
package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

@SuppressWarnings("serial")
@ExtensionInterface
public class Difference extends CSGOperation {
    static final long serialVersionUID = -3319473298848283341L;

    @Override
    public GeometryArray operate(GeometryArray geometry1, GeometryArray geometry2, Transform3D transformation2) {
        PolygonBrep pb1 = new PolygonBrep(geometry1, null);
        // Only the second operand is transformed, because the first stays in the result's own
        // frame.
        PolygonBrep pb2 = new PolygonBrep(geometry2, transformation2);
        PolygonBrep pbr = SolidOperation.difference(computeTolerance(pb1, pb2), pb1, new PolygonBrep[] { pb2 });
        return SolidOps.getGeometryArray(pbr);
    }

    /**
     * Compute a suitable tolerance
     */
    private double computeTolerance(PolygonBrep brep1, PolygonBrep brep2) {
        javax.media.j3d.BoundingBox bb = brep1.getBoundingBox();
        bb.combine(brep2.getBoundingBox());
        Point3d min = new Point3d();
        bb.getLower(min);
        Point3d max = new Point3d();
        bb.getUpper(max);
        max.sub(min);
        // Takes the smallest side of the box that encloses both operands and divides it by 500,
        // with 5.0 as the upper limit; a 100 × 50 × 20 box gives 0.04, while a box with a smallest
        // side of 5000 gives 10, which is reduced to 5.
        double minSize = Math.min(max.x, Math.min(max.y, max.z));
        return Math.min(5.0, minSize / 500.0);
    }

    @Override
    public PolygonBrep operate(PolygonBrep brep1, PolygonBrep brep2) {
        // This overload passes no tolerance to SolidOperation.difference and wraps the single
        // subtrahend in an array.
        return SolidOperation.difference(brep1, new PolygonBrep[] { brep2 });
    }

}
