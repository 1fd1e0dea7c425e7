package com.renlerex.geometry.triangulation;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;

import java.util.List;

/**
 * Triangulates planar polygons, with or without holes, into triangles.
 */
public interface Triangulation
{
    /**
     * Triangulates a planar polygon with optional holes.
     *
     * @param points The outline of the polygon. Unmodified.
     * @param holes The outlines of the holes, or null. Unmodified.
     *
     * @return The triangles, new objects that cover the polygon less the holes
     */
    List<MTriangle3d> triangulate(List<MVector3d> points, List<List<MVector3d>> holes);
}
