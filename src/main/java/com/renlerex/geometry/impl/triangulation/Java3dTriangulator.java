/*
 * Flattens an outline ring and its hole rings into one Java 3D polygon array, runs the Java 3D
 * triangulator on it, and reads the result back three vertices at a time as triangles appended to
 * the caller's list. The coordinate helper returns the next free array index, so rings land back
 * to back in strip-count order.
 */
package com.renlerex.geometry.impl.triangulation;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.util.extensions.ExtensionInterface;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Triangulator;

import java.util.List;

import javax.media.j3d.GeometryArray;

/**
 * Triangulates a polygon with holes with the Java 3D triangulator.
 */
@ExtensionInterface
public final class Java3dTriangulator
{
    /**
     * Only static use; no instances.
     */
    private Java3dTriangulator()
    {
    }

    /**
     * Appends to triangles without clearing it. Exceptions from Java 3D are not caught here;
     * Triangulation catches them and falls back.
     */
    public static void triangulate(List<MVector3d> outlineVertices,
                                   List<List<MVector3d>> holes,
                                   List<MTriangle3d> triangles)
    {
        // One contour made of the outline and all the holes, one strip per ring.
        int[] contourCounts = { 1 + holes.size() };
        // Strip 0 is the outline and strip i + 1 is hole i; this order must match the order in
        // which coordinates are copied below.
        int[] stripCounts = new int[1 + holes.size()];
        int vertexCount = outlineVertices.size();
        stripCounts[0] = outlineVertices.size();
        for (int i = 0; i < holes.size(); i++)
        {
            stripCounts[i + 1] = holes.get(i).size();
            vertexCount += stripCounts[i + 1];
        }

        // Three doubles per vertex, e.g. a 4-vertex outline and one 3-vertex hole give 21 slots.
        double[] coordinates = new double[vertexCount * 3];
        int index = addCoordinates(outlineVertices, coordinates, 0);
        for (List<MVector3d> hole : holes)
        {
            index = addCoordinates(hole, coordinates, index);
        }

        GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        info.setCoordinates(coordinates);
        info.setStripCounts(stripCounts);
        info.setContourCounts(contourCounts);
        new Triangulator().triangulate(info);

        GeometryArray geometryArray = info.getGeometryArray(false, false, false);
        double[] corner = new double[3];
        // Steps over whole triangles; the i + 2 bound drops any trailing group of fewer than three
        // vertices.
        for (int i = 0; i + 2 < geometryArray.getVertexCount(); i += 3)
        {
            MVector3d[] points = new MVector3d[3];
            for (int j = 0; j < 3; j++)
            {
                geometryArray.getCoordinate(i + j, corner);
                points[j] = MVector3d.create(corner[0], corner[1], corner[2]);
            }
            triangles.add(MTriangle3d.create(points[0], points[1], points[2]));
        }
    }

    /**
     * Writes x, y, z of each vertex from start onward and returns the index just after the last
     * written value.
     */
    private static int addCoordinates(List<MVector3d> vertices, double[] coordinates, int start)
    {
        int index = start;
        for (MVector3d vertex : vertices)
        {
            coordinates[index++] = vertex.getX();
            coordinates[index++] = vertex.getY();
            coordinates[index++] = vertex.getZ();
        }
        return index;
    }
}
