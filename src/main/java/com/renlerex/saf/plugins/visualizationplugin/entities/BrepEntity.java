/*
 * Triangulates each polygon of a brep with the geometry factory and stores the triangle corners as
 * one flat float array, with the polygon's normal repeated for every corner so normals line up
 * index for index with vertices. The first vertex becomes the offset: getLocalVertices subtracts
 * it, and getTransformWithOffset from the base class puts it back. getScenePoints rebuilds points
 * from the floats for the plane and bounding-rectangle computations of the base class. The private
 * FloatList collects the values in a growing buffer while the constructor runs.
 */
package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The polygons of a brep, triangulated, as a triangle list with one normal per vertex.
 */
@ExtensionInterface
public class BrepEntity
    extends VisualizationEntity
{
    private static final long serialVersionUID = -1208233926744000557L;

    /** x, y, z of three vertices per triangle. */
    private final float[] vertices;
    private final float[] normals;

    public BrepEntity(PolygonBrep brep, Color3f color, float transparency, float thickness)
    {
        super(color, transparency, thickness);
        FloatList coordinates = new FloatList();
        FloatList normalList = new FloatList();
        // These three points are reused for every triangle; FloatList.add copies their coordinates
        // into floats, so overwriting them on the next iteration is harmless.
        Point3d p0 = new Point3d();
        Point3d p1 = new Point3d();
        Point3d p2 = new Point3d();
        for (int i = 0; i < brep.getNumberOfPolygons(); i++)
        {
            Point3d[] polygon = brep.getPolygon(i);
            Vector3d normal = brep.getNormal(i);
            GeometryArray triangles = GeometryFactory.getInstance().createPolygon(polygon, null, null);
            // A polygon the factory returns no geometry for is skipped and adds neither vertices
            // nor normals.
            if (triangles == null)
            {
                continue;
            }
            Java3dTriangleIterator iterator = new Java3dTriangleIterator(triangles, null);
            while (iterator.hasNext())
            {
                iterator.next(p0, p1, p2);
                coordinates.add(p0);
                coordinates.add(p1);
                coordinates.add(p2);
                // All three corners of a triangle get the polygon's normal, giving flat shading
                // per polygon.
                for (int j = 0; j < 3; j++)
                {
                    normalList.add(normal);
                }
            }
        }
        vertices = coordinates.toArray();
        normals = normalList.toArray();
        // A brep with no triangles leaves the offset at the origin.
        if (vertices.length > 0)
        {
            offset.set(vertices[0], vertices[1], vertices[2]);
        }
    }

    /**
     * @return the coordinates, three per vertex
     */
    public float[] getVertices()
    {
        return vertices;
    }

    /**
     * @return the coordinates relative to the offset, three per vertex
     */
    public float[] getLocalVertices()
    {
        float[] local = new float[vertices.length];
        for (int i = 0; i < vertices.length; i += 3)
        {
            // For example, vertex (10.5, 2, 3) with offset (10, 2, 0) becomes (0.5, 0, 3).
            local[i] = (float) (vertices[i] - offset.x);
            local[i + 1] = (float) (vertices[i + 1] - offset.y);
            local[i + 2] = (float) (vertices[i + 2] - offset.z);
        }
        return local;
    }

    @Override
    protected Point3d[] getScenePoints()
    {
        Point3d[] points = new Point3d[getVertexCount()];
        for (int i = 0; i < points.length; i++)
        {
            points[i] = new Point3d(vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2]);
        }
        return toScene(points);
    }

    public float[] getNormals()
    {
        return normals;
    }

    public int getVertexCount()
    {
        // Three floats make one vertex, so 18 floats give 6 vertices, which is 2 triangles.
        return vertices.length / 3;
    }

    private static final class FloatList
    {
        private float[] data = new float[96];
        private int size = 0;

        void add(javax.vecmath.Tuple3d t)
        {
            // The buffer doubles whenever the next three values would not fit: 96 floats hold 32
            // tuples, and the 33rd tuple grows it to 192.
            if (size + 3 > data.length)
            {
                data = java.util.Arrays.copyOf(data, 2 * data.length);
            }
            data[size++] = (float) t.x;
            data[size++] = (float) t.y;
            data[size++] = (float) t.z;
        }

        float[] toArray()
        {
            // Trims the buffer to the values actually written.
            return java.util.Arrays.copyOf(data, size);
        }
    }
}
