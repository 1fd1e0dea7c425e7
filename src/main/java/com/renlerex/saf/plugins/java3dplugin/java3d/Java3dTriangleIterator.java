/*
 * Flattens a Java 3D geometry array once, at construction, into a float array of x, y and z per
 * vertex and an int array of three vertex numbers per triangle. Iteration then walks the triangle
 * array three entries at a time. readCoordinates chooses where positions come from by the vertex
 * format bits, and readTriangles splits quads, strips and fans into triangles. next fills points
 * the caller supplies and applies the optional transform, and reset rewinds the cursor.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.Buffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryStripArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3d;

/**
 * Iterates over the triangles of a Java 3D geometry array: triangle, quad, strip and fan arrays,
 * indexed or not, with the coordinates copied, by reference, interleaved or in NIO buffers. Other
 * arrays (lines, points) have no triangles.
 */
@ExtensionInterface
public final class Java3dTriangleIterator
    extends TriangleIterator
{
    /**
     * Vertex v sits at slots 3v, 3v+1 and 3v+2, which are the vertex numbers held in triangles.
     */
    private final float[] coordinates;
    /** Three coordinate indices per triangle. */
    private final int[] triangles;
    /**
     * Cursor into triangles; it moves by 3 per call to next, so it stays on the start of a triple.
     */
    private int index = 0;

    /**
     * Both arrays are filled here from copies, so later edits to the geometry do not reach the
     * iterator; transform may be null.
     */
    public Java3dTriangleIterator(GeometryArray geometry, Transform3D transform)
    {
        this.transform = transform;
        coordinates = readCoordinates(geometry);
        triangles = readTriangles(geometry);
    }

    @Override
    public boolean hasNext()
    {
        // The triangle array length is always a multiple of three, because IntList only ever adds
        // triples.
        return index < triangles.length;
    }

    /**
     * Calling next when hasNext is false runs past the array and throws an
     * ArrayIndexOutOfBoundsException. The three points are overwritten in place, so callers can
     * reuse them.
     */
    @Override
    public void next(Point3d p1, Point3d p2, Point3d p3)
    {
        set(p1, triangles[index]);
        set(p2, triangles[index + 1]);
        set(p3, triangles[index + 2]);
        index += 3;
        if (transform != null)
        {
            transform.transform(p1);
            transform.transform(p2);
            transform.transform(p3);
        }
    }

    private void set(Point3d p, int vertex)
    {
        // For example, vertex 5 reads slots 15, 16 and 17.
        p.set(coordinates[3 * vertex], coordinates[3 * vertex + 1], coordinates[3 * vertex + 2]);
    }

    @Override
    public void reset()
    {
        // Only the cursor moves back; the same triangles are returned again in the same order.
        index = 0;
    }

    @Override
    public int size()
    {
        // Counts all triangles, however many next has already returned.
        return triangles.length / 3;
    }

    /**
     * @return x, y and z of every vertex of the array
     */
    static float[] readCoordinates(GeometryArray geometry)
    {
        // The result always holds 3 × vertex count floats, and slots that no branch writes stay
        // zero.
        final int count = geometry.getVertexCount();
        final int format = geometry.getVertexFormat();
        final float[] result = new float[3 * count];
        if ((format & GeometryArray.BY_REFERENCE) == 0)
        {
            // Copied (not by-reference) coordinates are read in one call, starting at vertex 0.
            geometry.getCoordinates(0, result);
        }
        else if ((format & GeometryArray.INTERLEAVED) != 0)
        {
            // The coordinate is the last three floats of each vertex record. With a stride of 6,
            // for example, vertex 2 reads floats 15 to 17.
            final int stride = interleavedStride(geometry);
            final int first = geometry.getInitialVertexIndex();
            if ((format & GeometryArray.USE_NIO_BUFFER) != 0)
            {
                FloatBuffer buffer = (FloatBuffer) geometry.getInterleavedVertexBuffer().getBuffer();
                // Both interleaved branches cover vertices first up to count − 1, so any vertices
                // before first stay zero.
                for (int i = 0; i < count - first; i++)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        result[3 * (first + i) + j] = buffer.get((first + i) * stride + stride - 3 + j);
                    }
                }
            }
            else
            {
                float[] data = geometry.getInterleavedVertices();
                for (int i = first; i < count; i++)
                {
                    System.arraycopy(data, i * stride + stride - 3, result, 3 * i, 3);
                }
            }
        }
        else if ((format & GeometryArray.USE_NIO_BUFFER) != 0)
        {
            Buffer buffer = geometry.getCoordRefBuffer().getBuffer();
            for (int i = 0; i < result.length; i++)
            {
                // Absolute get leaves the buffer position unchanged; double buffers are narrowed
                // to float.
                result[i] = buffer instanceof DoubleBuffer ? (float) ((DoubleBuffer) buffer).get(i)
                        : ((FloatBuffer) buffer).get(i);
            }
        }
        else if (geometry.getCoordRefFloat() != null)
        {
            float[] data = geometry.getCoordRefFloat();
            // The copy is capped by the shorter array, so a short reference array leaves trailing
            // zeros and a long one is cut off.
            System.arraycopy(data, 0, result, 0, Math.min(data.length, result.length));
        }
        else if (geometry.getCoordRefDouble() != null)
        {
            double[] data = geometry.getCoordRefDouble();
            // Same cap as the float case, with each double narrowed to float.
            for (int i = 0; i < Math.min(data.length, result.length); i++)
            {
                result[i] = (float) data[i];
            }
        }
        return result;
    }

    /**
     * Floats per vertex in an interleaved array: texture coordinates, colour, normal and the
     * coordinate, which comes last.
     */
    private static int interleavedStride(GeometryArray geometry)
    {
        // Texture dimensions are tested from largest to smallest, and COLOR_4 before COLOR_3
        // because COLOR_4 includes the COLOR_3 bit. Example: 2D texture, one set, COLOR_3 and
        // normals give 2 + 3 + 3 + 3 = 11.
        final int format = geometry.getVertexFormat();
        int texDim = 0;
        if ((format & GeometryArray.TEXTURE_COORDINATE_4) == GeometryArray.TEXTURE_COORDINATE_4)
        {
            texDim = 4;
        }
        else if ((format & GeometryArray.TEXTURE_COORDINATE_3) == GeometryArray.TEXTURE_COORDINATE_3)
        {
            texDim = 3;
        }
        else if ((format & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2)
        {
            texDim = 2;
        }
        int stride = texDim * geometry.getTexCoordSetCount() + 3;
        if ((format & GeometryArray.COLOR_4) == GeometryArray.COLOR_4)
        {
            stride += 4;
        }
        else if ((format & GeometryArray.COLOR_3) == GeometryArray.COLOR_3)
        {
            stride += 3;
        }
        if ((format & GeometryArray.NORMALS) != 0)
        {
            stride += 3;
        }
        return stride;
    }

    /**
     * @return three vertex numbers per triangle
     */
    private static int[] readTriangles(GeometryArray geometry)
    {
        // vertices holds vertex numbers in drawing order. strips holds per-strip vertex counts for
        // strip and fan arrays and stays null for the others.
        int[] vertices;
        int[] strips = null;
        if (geometry instanceof IndexedGeometryArray)
        {
            IndexedGeometryArray indexed = (IndexedGeometryArray) geometry;
            int[] all = new int[indexed.getIndexCount()];
            indexed.getCoordinateIndices(0, all);
            // Only the valid window is kept; with an initial index of 2 and 6 valid indices,
            // entries 2 to 7 are copied.
            int first = indexed.getInitialIndexIndex();
            vertices = new int[indexed.getValidIndexCount()];
            System.arraycopy(all, first, vertices, 0, vertices.length);
            if (indexed instanceof IndexedGeometryStripArray)
            {
                IndexedGeometryStripArray stripArray = (IndexedGeometryStripArray) indexed;
                strips = new int[stripArray.getNumStrips()];
                stripArray.getStripIndexCounts(strips);
            }
        }
        else
        {
            // Vertex numbers count from the initial vertex index, except for by-reference arrays
            // that are not interleaved, which start at 0.
            int first = (geometry.getVertexFormat() & (GeometryArray.BY_REFERENCE | GeometryArray.INTERLEAVED))
                    == GeometryArray.BY_REFERENCE ? 0 : geometry.getInitialVertexIndex();
            vertices = new int[geometry.getValidVertexCount()];
            for (int i = 0; i < vertices.length; i++)
            {
                vertices[i] = first + i;
            }
            if (geometry instanceof GeometryStripArray)
            {
                GeometryStripArray stripArray = (GeometryStripArray) geometry;
                strips = new int[stripArray.getNumStrips()];
                stripArray.getStripVertexCounts(strips);
            }
        }

        IntList result = new IntList();
        if (geometry instanceof TriangleArray || geometry instanceof IndexedTriangleArray)
        {
            // A trailing group of fewer than three vertices is ignored.
            for (int i = 0; i + 2 < vertices.length; i += 3)
            {
                result.add(vertices[i], vertices[i + 1], vertices[i + 2]);
            }
        }
        else if (geometry instanceof QuadArray || geometry instanceof IndexedQuadArray)
        {
            // Each quad v0 v1 v2 v3 is split along the diagonal v0–v2 into (v0,v1,v2) and
            // (v0,v2,v3), and incomplete trailing quads are dropped.
            for (int i = 0; i + 3 < vertices.length; i += 4)
            {
                result.add(vertices[i], vertices[i + 1], vertices[i + 2]);
                result.add(vertices[i], vertices[i + 2], vertices[i + 3]);
            }
        }
        else if (geometry instanceof TriangleStripArray || geometry instanceof IndexedTriangleStripArray)
        {
            int start = 0;
            // start sums the counts of earlier strips. A strip a b c d e gives (a,b,c), (c,b,d)
            // and (c,d,e), and a strip with fewer than three vertices gives none.
            for (int strip : strips)
            {
                for (int i = 0; i + 2 < strip; i++)
                {
                    // Every second triangle of a strip is turned so that all face the same way.
                    if (i % 2 == 0)
                    {
                        result.add(vertices[start + i], vertices[start + i + 1], vertices[start + i + 2]);
                    }
                    else
                    {
                        result.add(vertices[start + i + 1], vertices[start + i], vertices[start + i + 2]);
                    }
                }
                start += strip;
            }
        }
        else if (geometry instanceof TriangleFanArray || geometry instanceof IndexedTriangleFanArray)
        {
            int start = 0;
            for (int strip : strips)
            {
                // The first vertex of each fan is shared: a fan h a b c gives (h,a,b) and (h,b,c),
                // which is n − 2 triangles for n vertices.
                for (int i = 1; i + 1 < strip; i++)
                {
                    result.add(vertices[start], vertices[start + i], vertices[start + i + 1]);
                }
                start += strip;
            }
        }
        // Arrays of any other kind reach here with nothing added and give an empty array.
        return result.toArray();
    }

    /**
     * Growable int array that takes values in triples, sized to its contents only when copied out.
     */
    private static final class IntList
    {
        /**
         * The capacity starts at 96, room for 32 triangles, and stays a multiple of three when
         * doubled. One doubling always makes room for the next triple.
         */
        private int[] data = new int[96];
        private int size = 0;

        void add(int a, int b, int c)
        {
            if (size + 3 > data.length)
            {
                data = java.util.Arrays.copyOf(data, 2 * data.length);
            }
            data[size++] = a;
            data[size++] = b;
            data[size++] = c;
        }

        int[] toArray()
        {
            // Trims to the filled length, so the caller sees only real triangle entries.
            return java.util.Arrays.copyOf(data, size);
        }
    }
}
