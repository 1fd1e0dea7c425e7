package com.renlerex.geometry.triangulation;

import com.renlerex.geometry.linearalgebra.MVector3d;

import java.util.List;

/**
 * Provides interface for basic triangulation algorithm for arbitrary polygon. The algorithm does
 * not support holes.
 */
public interface SimpleTriangulation
{
    /**
     * Triangulates the given polygon into triangle faces.
     *
     * @param   polygon         Polygon to be triangulated.
     * @param   triangles       The list of triangles the result is stored to.
     */
    void triangulate(List<MVector3d> polygon, List<MVector3d[]> triangles);
}
