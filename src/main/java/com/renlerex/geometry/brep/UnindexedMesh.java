/*
 * Expands indexed geometry into flat arrays with one vector per index entry, so a vector
 * referenced several times appears once per use. Two factories take either vector arrays or packed
 * float arrays and pass the expanded arrays to the private constructor. Vertices and normals are
 * expanded independently, so the two results can differ in length.
 */
package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

/**
 * This class is used for holding onto unindexed vertices and normals.
 *
 */
@ExtensionInterface
public final class UnindexedMesh
{
    private final Vector3d[] unIndexedVertices;
    private final Vector3d[] unIndexedNormals;
    
    private UnindexedMesh(Vector3d[] unIndexedVertices, Vector3d[] unIndexedNormals)
    {
        this.unIndexedNormals = unIndexedNormals;
        this.unIndexedVertices = unIndexedVertices;
    }
    
    /**
     * The indices are used to remove the indexing of the normals and vertices respectively.
     */
    public static UnindexedMesh getUnindexedMesh(
        MVector3d[] vertices,
        int[] vertexIndices,
        MVector3d[] normals,
        int[] normalIndices)
    {
        ArrayList<Vector3d> unindexedVertices = new ArrayList<>();
        ArrayList<Vector3d> unindexedNormals = new ArrayList<>();
        
        for (int vertexIndex : vertexIndices)
        {
            // The array element itself is stored, not a copy, so repeated indices share one
            // object; an out-of-range index throws ArrayIndexOutOfBoundsException.
            unindexedVertices.add(vertices[vertexIndex]);
        }
        
        for (int normalIndex : normalIndices)
        {
            unindexedNormals.add(normals[normalIndex]);
        }
        
        // Both result arrays are created with runtime type MVector3d[].
        return new UnindexedMesh(
            unindexedVertices.toArray(new MVector3d[unindexedVertices.size()]),
            unindexedNormals.toArray(new MVector3d[unindexedNormals.size()]));
    }
    
    /**
     * The indices are used to remove the indexing of the normals and vertices respectively.
     */
    public static UnindexedMesh getUnindexedMesh(
        float[] vertices,
        int[] vertexIndices,
        float[] normals,
        int[] normalIndices)
    {
        ArrayList<Vector3d> unindexedVertices = new ArrayList<>();
        ArrayList<Vector3d> unindexedNormals = new ArrayList<>();
        
        for (int vertexIndex : vertexIndices)
        {
            // Coordinates are packed three per vector, so index k reads floats 3k to 3k+2; index 2
            // reads positions 6, 7 and 8.
            unindexedVertices.add(MVector3d.create(
                vertices[3 * vertexIndex],
                vertices[3 * vertexIndex + 1],
                vertices[3 * vertexIndex + 2]));
        }
        
        for (int normalIndex : normalIndices)
        {
            // Normals use the same three-float packing as vertices, read through their own index
            // array.
            unindexedNormals.add(MVector3d.create(
                normals[3 * normalIndex],
                normals[3 * normalIndex + 1],
                normals[3 * normalIndex + 2]));
        }
        
        return new UnindexedMesh(
            unindexedVertices.toArray(new MVector3d[unindexedVertices.size()]),
            unindexedNormals.toArray(new MVector3d[unindexedNormals.size()]));
    }
    
    public Vector3d[] getUnIndexedVertices()
    {
        // The internal array itself is returned, so any change a caller makes to it is seen by
        // this mesh.
        return unIndexedVertices;
    }
    
    public Vector3d[] getUnIndexedNormals()
    {
        return unIndexedNormals;
    }
}
