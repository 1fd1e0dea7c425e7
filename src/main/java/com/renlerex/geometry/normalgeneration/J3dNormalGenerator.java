/*
 * Generates per-vertex normals for a flat array of triangle coordinates using the Java 3D
 * NormalGenerator. The coordinates are read as x,y,z triples, and every three vertices form a
 * triangle. The filled GeometryInfo is then turned into a GeometryArray, whose normals are copied
 * out. One method returns them as vectors and the other as a packed float array.
 */
package com.renlerex.geometry.normalgeneration;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.sun.j3d.utils.geometry.GeometryInfo;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Vector3f;

/**
 * Normal generator backed by J3D's normal generator.
 */
class J3dNormalGenerator implements NormalGenerator
{
    @Override
    public Vector3d[] generateNormals(float[] verts)
    {
        com.sun.j3d.utils.geometry.NormalGenerator ng = new com.sun.j3d.utils.geometry.NormalGenerator();
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        gi.setCoordinates(verts);
        ng.generateNormals(gi);

        // The vertex count comes from the generated geometry array, not from verts.length / 3.
        GeometryArray geometryArray = gi.getGeometryArray();
        Vector3d[] normals = new Vector3d[geometryArray.getVertexCount()];
        Vector3f v = new Vector3f();
        for (int ind = 0; ind < normals.length; ind++) {
            geometryArray.getNormal(ind, v);
            // Each float normal is widened into a new MVector3d, so the returned array holds one
            // vector per vertex.
            normals[ind] = MVector3d.create(v.x, v.y, v.z);
        }
        return normals;
    }

    @Override
    public float[] generateNormalFloatArr(float[] verts)
    {
        float[] normals = new float[0];
        // Empty input returns a zero-length array without touching Java 3D.
        if (verts.length > 0) {
            com.sun.j3d.utils.geometry.NormalGenerator ng = new com.sun.j3d.utils.geometry.NormalGenerator();
            GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
            gi.setCoordinates(verts);
            ng.generateNormals(gi);

            GeometryArray geometryArray = gi.getGeometryArray();
            int count = geometryArray.getVertexCount();
            // Normals are packed as x,y,z per vertex. For example, 9 input floats form one
            // triangle of 3 vertices, which gives 9 output floats.
            normals = new float[count * 3];
            Vector3f v = new Vector3f();
            for (int ind = 0; ind < count; ind++) {
                geometryArray.getNormal(ind, v);
                normals[ind * 3] = v.x;
                normals[ind * 3 + 1] = v.y;
                normals[ind * 3 + 2] = v.z;
            }
        }
        return normals;
    }
}
