package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.utils.GeometryHash;
import com.renlerex.util.extensions.ExtensionInterface;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Class for converting triangulated lists of 3D points to indexed mesh geometry. Supports
 * calculating normals for when they might be missing.
 */
@ExtensionInterface
public class IndexedMesh {

    // Maximum distance for 2 vertices to be considered identical.
    private static final double INDEXING_TOLERANCE = 0.0001;
    // Maximum difference for 2 normals to be considered identical.
    private static final double NORMAL_MAX_ERROR = 1E-6;

    // Node coordinates
    private final Vector3d[] vertices;
    // Node normals
    private final Vector3d[] normals;
    // Indices to the node and normal arrays
    private final int[] indices;

    /**
     * Constructor.
     *
     * @param vertices Vertices of the mesh.
     * @param normals Normals of the mesh.
     * @param indices Indices connecting singular vertices and normals.
     */
    private IndexedMesh(Vector3d[] vertices, Vector3d[] normals, int[] indices) {
        this.vertices = vertices;
        this.normals = normals;
        this.indices = indices;
    }

    /**
     * @param vertices Float arrays of vertices.
     * @param normals Normal array associated with the vertices.
     * @return A new IndexedMesh instance.
     */
    public static IndexedMesh getIndexedMesh(float[] vertices, float[] normals) {
        // Each flat array is read as xyz triples. If the two arrays give different vector counts,
        // the supplied normals are dropped and new ones are generated.
        return getIndexedMesh(toVectorArray(vertices), toVectorArray(normals));
    }

    /**
     * @param vertices Double arrays of vertices.
     * @param normals Normal array associated with the vertices.
     * @return A new IndexedMesh instance.
     */
    public static IndexedMesh getIndexedMesh(double[] vertices, double[] normals) {
        return getIndexedMesh(toVectorArrayFromDoubles(vertices), toVectorArrayFromDoubles(normals));
    }

    /**
     * @param vertices Array of vertices in triangulated form.
     * @param normals Normal vectors in triangulated form associated with the vertices.
     * @return A new IndexedMesh instance.
     */
    public static IndexedMesh getIndexedMesh(MVector3d[] vertices, MVector3d[] normals) {
        // Arrays.asList wraps without copying, so the mesh stores the caller's own MVector3d
        // objects.
        return getIndexedMesh(Arrays.asList(vertices), Arrays.asList(normals));
    }

    /**
     * @param vertices Float array of vertices in triangulated form.
     */
    public static IndexedMesh getIndexedMesh(float[] vertices) {
        return getIndexedMesh(Arrays.asList(toVectorArray(vertices)));
    }

    /**
     * @param vertices Vertices in triangulated form.
     */
    public static IndexedMesh getIndexedMesh(List<MVector3d> vertices) {
        // Create normals
        NormalGenerator normalGen = new NormalGenerator();
        // TRIANGLE_ARRAY treats every three consecutive coordinates as one triangle, so
        // vertices.size() should be a multiple of 3.
        GeometryInfo geoInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);

        // Copy the vertices into a Point3d array
        Point3d[] triangleArray = new Point3d[vertices.size()];
        for (int i = 0; i < vertices.size(); i++) {
            triangleArray[i] = new Point3d(vertices.get(i).getX(), vertices.get(i).getY(),
                                           vertices.get(i).getZ());
        }
        geoInfo.setCoordinates(triangleArray);
        normalGen.generateNormals(geoInfo); //creates the normals based on the coordinates

        // With useCoordIndexOnly set, normals share the coordinate index array. That is why only
        // coordinate indices are read and both lists are sized by the vertex count.
        IndexedGeometryArray geoArray =
                geoInfo.getIndexedGeometryArray(true, false, false, true, false);
        geoArray.setCapability(0);
        geoArray.setCapability(4);

        Vector3d[] vertexList = new Vector3d[geoArray.getVertexCount()];
        Vector3d[] normalList = new Vector3d[geoArray.getVertexCount()];
        int[] indicesArray = new int[geoArray.getIndexCount()];

        geoArray.getCoordinateIndices(0, indicesArray);
        Point3f temp = new Point3f();
        for (int i = 0; i < vertexList.length; i++) {
            // Coordinates come back as Point3f, so meshes built here carry float precision.
            geoArray.getCoordinate(i, temp);
            vertexList[i] = MVector3d.create(temp.x, temp.y, temp.z);
        }
        Vector3f tempNormal = new Vector3f();
        for (int i = 0; i < normalList.length; i++) {
            geoArray.getNormal(i, tempNormal);
            normalList[i] = MVector3d.create(tempNormal.x, tempNormal.y, tempNormal.z);
        }

        return new IndexedMesh(vertexList, normalList, indicesArray);
    }

    /**
     * @param vertices Vertices in triangulated form.
     * @param normals Normal vectors in triangulated form associated with the vertices.
     */
    public static IndexedMesh getIndexedMesh(List<MVector3d> vertices, List<MVector3d> normals) {
        // On a size mismatch the supplied normals are ignored entirely.
        if (vertices.size() != normals.size()) {
            // normals size does not match vertice size, use only the vertices and
            // create new normals for the IndexedMesh
            return getIndexedMesh(vertices);
        }
        ArrayList<Integer> indices = new ArrayList<>();
        ArrayList<MVector3d> uniqueVertices = new ArrayList<>();
        ArrayList<MVector3d> uniqueNormals = new ArrayList<>();

        // Adds one index per input vertex, each pointing into the unique lists.
        indexVertices(vertices, normals, indices, uniqueVertices, uniqueNormals);

        return new IndexedMesh(uniqueVertices.toArray(new MVector3d[uniqueVertices.size()]),
                uniqueNormals.toArray(new MVector3d[uniqueNormals.size()]),
                indices.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Merges input vertices whose position and normal both match within tolerance. The first
     * occurrence's objects are kept and later matches reuse its index. Example: three inputs where
     * the third matches the first give indices [0, 1, 0].
     */
    private static void indexVertices(List<MVector3d> vertices, List<MVector3d> normals,
                                      ArrayList<Integer> indices, ArrayList<MVector3d> uniqueVertices,
                                      ArrayList<MVector3d> uniqueNormals) {
        Map<VertexNormalKey, Integer> indexOfVertices = new HashMap<>();
        for (int i = 0; i < vertices.size(); i++) {
            MVector3d vertex = vertices.get(i);
            MVector3d normal = normals.get(i);
            VertexNormalKey key = new VertexNormalKey(vertex, normal);
            Integer index = indexOfVertices.get(key);

            if (index != null) {
                // This vertex is found on the known vertices list
                indices.add(index);
            }
            else {
                // This vertex should added to the unique vertices list
                uniqueVertices.add(vertex);
                uniqueNormals.add(normal);
                index = uniqueVertices.size() - 1;
                indices.add(index);
                // Remember coordinates for next time
                indexOfVertices.put(key, index);
            }
        }
    }

    /**
     * Used as a key in the Map that is used when removing duplicate vertices.
     */
    private static final class VertexNormalKey {

        // Generated hash based on a quantified position
        private final int hash;

        final Point3d vertex;
        final Point3d normal;

        /**
         * Construct a new key from a vector with the given vertices and normals. Only the
         * location and direction of the vectors determine the resulting hash code.
         */
        VertexNormalKey(Vector3d vertex, Vector3d normal) {
            // Point3d copies are kept for the tolerance test in equals.
            this.vertex = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
            this.normal = new Point3d(normal.getX(), normal.getY(), normal.getZ());

            long hashLong = GeometryHash.INITIAL_HASH_VALUE; // Using a prime number as a start hash
            hashLong = GeometryHash.getHashValue(vertex, hashLong, INDEXING_TOLERANCE);
            hashLong = GeometryHash.getHashValue(normal, hashLong, NORMAL_MAX_ERROR);

            // Long % keeps the sign, so the result lies strictly between -Integer.MAX_VALUE and
            // Integer.MAX_VALUE and fits an int.
            this.hash = (int) (hashLong % Integer.MAX_VALUE);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof VertexNormalKey) {
                VertexNormalKey other = (VertexNormalKey) obj;
                // Each coordinate may differ by up to INDEXING_TOLERANCE for positions and
                // NORMAL_MAX_ERROR for normals. Equality within a tolerance is not transitive, so
                // which key a vertex merges into can depend on input order.
                return other.vertex.distanceLinf(this.vertex) <= INDEXING_TOLERANCE &&
                        other.normal.distanceLinf(this.normal) <= NORMAL_MAX_ERROR;
            }
            return false;
        }
    }

    /**
     * @return Vertices of the indexed mesh.
     */
    public Vector3d[] getVertexList() {
        // The internal array is returned without copying, so changes by the caller alter this
        // mesh.
        return vertices;
    }

    /**
     * @return Normals of the mesh indexes.
     */
    public Vector3d[] getNormalList() {
        // The internal array is returned without copying, so changes by the caller alter this
        // mesh.
        return normals;
    }

    /**
     * @return Indices that connect singular points to a mesh.
     */
    public int[] getIndices() {
        // The internal array is returned without copying, so changes by the caller alter this
        // mesh.
        return indices;
    }

    private static MVector3d[] toVectorArrayFromDoubles(double[] vertices) {
        // Reads xyz triples, and one or two trailing values are ignored. Example: 7 doubles give 2
        // vectors.
        MVector3d[] vectorArray = new MVector3d[vertices.length / 3];
        int index = 0;
        for (int i = 0; i < vectorArray.length; i++) {
            vectorArray[i] = MVector3d.create(vertices[index++], vertices[index++],
                                              vertices[index++]);
        }
        return vectorArray;
    }

    /**
     * @param vertices Flat array of Vertices in triangulated form.
     * @return Turns the Vertices into array of {@link MVector3d}.
     */
    public static MVector3d[] toVectorArray(float[] vertices) {
        // Reads xyz triples, and one or two trailing values are ignored. Example: 7 floats give 2
        // vectors.
        MVector3d[] vectorArray = new MVector3d[vertices.length / 3];
        int index = 0;
        for (int i = 0; i < vectorArray.length; i++) {
            vectorArray[i] = MVector3d.create(vertices[index++], vertices[index++],
                                              vertices[index++]);
        }
        return vectorArray;
    }
}
