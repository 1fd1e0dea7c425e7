package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Helpers for solid geometry: plane coordinate systems and Java 3D geometry of breps.
 */
@ExtensionInterface
public final class SolidOps
{
    private SolidOps()
    {
    }

    /**
     * Creates the transform of a plane's own coordinate system: its origin is the given point and
     * its z axis the given normal; x and y lie in the plane. The transform maps plane coordinates
     * to world coordinates; its inverse maps world points onto the plane (with z as the distance).
     *
     * @param origin A point on the plane
     * @param normal The normal of the plane, of any length but not zero
     * @return The new transform
     */
    public static Transform3D createTransform(Tuple3d origin, Tuple3d normal)
    {
        Vector3d z = new Vector3d(normal);
        z.normalize();
        // x is the world x axis, or the world y axis when the normal is close to x, made
        // orthogonal to z.
        Vector3d x = Math.abs(z.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
        Vector3d y = new Vector3d();
        y.cross(z, x);
        y.normalize();
        x.cross(y, z);
        Matrix3d rotation = new Matrix3d();
        rotation.setColumn(0, x);
        rotation.setColumn(1, y);
        rotation.setColumn(2, z);
        return new Transform3D(rotation, new Vector3d(origin), 1.0);
    }

    /**
     * Creates Java 3D geometry from a brep: its polygons are split into triangle fans, with the
     * polygon normal on each vertex.
     *
     * @param brep The brep. Unmodified.
     * @return A triangle array with coordinates and normals
     */
    public static GeometryArray getGeometryArray(PolygonBrep brep)
    {
        int triangleCount = 0;
        for (int i = 0; i < brep.getNumberOfPolygons(); i++)
        {
            triangleCount += Math.max(0, brep.getPolygon(i).length - 2);
        }
        TriangleArray array = new TriangleArray(Math.max(3, triangleCount * 3),
            GeometryArray.COORDINATES | GeometryArray.NORMALS);
        int vertex = 0;
        for (int i = 0; i < brep.getNumberOfPolygons(); i++)
        {
            Point3d[] points = brep.getPolygon(i);
            Vector3f normal = new Vector3f(brep.getNormal(i));
            for (int k = 1; k + 1 < points.length; k++)
            {
                Point3d[] corners = { points[0], points[k], points[k + 1] };
                for (Point3d corner : corners)
                {
                    array.setCoordinate(vertex, corner);
                    array.setNormal(vertex, normal);
                    vertex++;
                }
            }
        }
        array.setValidVertexCount(vertex);
        return array;
    }
}
