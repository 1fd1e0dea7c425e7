package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;

/**
 * Representation of the operation A && B. That is, the implicit object contains all points that
 * belong to both A and B.
 *
 */
@ExtensionInterface
public class Intersection extends CSGOperation {
  static final long serialVersionUID = 2614346304870976859L;

  @Override
  public GeometryArray operate(GeometryArray one, GeometryArray two, Transform3D twoTransform3D) {
    // Only the second array gets a transform; the first is taken as already being in the shared
    // frame.
    GeometryArray intersection = SolidOps.getGeometryArray(SolidOperation
        .intersection(new PolygonBrep(one, null), new PolygonBrep(two, twoTransform3D)));
    return intersection;
  }

  @Override
  public PolygonBrep operate(PolygonBrep one, PolygonBrep two) {
    return SolidOperation.intersection(one, two);
  }

}
