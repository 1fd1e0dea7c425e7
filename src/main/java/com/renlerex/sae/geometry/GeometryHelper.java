package com.renlerex.sae.geometry;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Conversions and checks for the Java 3D geometry that GeometryFactory builds.
 */
final class GeometryHelper
{
    /**
     * Triangles with a smaller cross product (twice the area, in squared model units) count as
     * degenerate.
     */
    private static final float DEGENERATE_AREA = 1e-6f;

    private GeometryHelper()
    {
    }

    /**
     * @return The points in single precision; null for null
     */
    static Point3f[] toPoint3fs(Point3d[] points)
    {
        if (points == null)
        {
            return null;
        }
        Point3f[] result = new Point3f[points.length];
        for (int i = 0; i < points.length; i++)
        {
            result[i] = new Point3f(points[i]);
        }
        return result;
    }

    /**
     * @return The rings in single precision; null when there are none
     */
    static Point3f[][] toPoint3fRings(List<? extends Point3d[]> rings)
    {
        if (rings == null || rings.isEmpty())
        {
            return null;
        }
        Point3f[][] result = new Point3f[rings.size()][];
        for (int i = 0; i < rings.size(); i++)
        {
            result[i] = toPoint3fs(rings.get(i));
        }
        return result;
    }

    /**
     * @return The extrusion path in single precision, with repeated consecutive points dropped
     */
    static Point3f[] toPathPoints(Point3d[] path)
    {
        if (path == null)
        {
            return null;
        }
        return toPoint3fs(IntStream.range(0, path.length)
            .filter(i -> i == 0 || !path[i].equals(path[i - 1]))
            .mapToObj(i -> path[i])
            .toArray(Point3d[]::new));
    }

    /**
     * @return True if the triangulated geometry has a coordinate that is not a finite number or a
     * triangle without area
     */
    static boolean needsRepair(GeometryInfo geometryInfo)
    {
        geometryInfo.convertToIndexedTriangles();
        Point3f[] coordinates = geometryInfo.getCoordinates();
        int[] indices = geometryInfo.getCoordinateIndices();
        for (int i = 0; i + 2 < indices.length; i += 3)
        {
            if (!isValid(coordinates, indices, i))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the triangles that have a coordinate that is not a finite number or no area. The
     * normals are dropped as well; the caller generates them again.
     */
    static void repair(GeometryInfo geometryInfo)
    {
        geometryInfo.convertToIndexedTriangles();
        Point3f[] coordinates = geometryInfo.getCoordinates();
        int[] indices = geometryInfo.getCoordinateIndices();
        int[] textureIndices = geometryInfo.getTexCoordSetCount() > 0 ? geometryInfo.getTextureCoordinateIndices(0) : null;
        int kept = 0;
        int[] keptIndices = new int[indices.length];
        int[] keptTextureIndices = textureIndices == null ? null : new int[indices.length];
        for (int i = 0; i + 2 < indices.length; i += 3)
        {
            if (isValid(coordinates, indices, i))
            {
                System.arraycopy(indices, i, keptIndices, kept, 3);
                if (keptTextureIndices != null)
                {
                    System.arraycopy(textureIndices, i, keptTextureIndices, kept, 3);
                }
                kept += 3;
            }
        }
        if (kept == indices.length)
        {
            return;
        }
        geometryInfo.setNormals((Vector3f[]) null);
        geometryInfo.setNormalIndices(null);
        geometryInfo.setCoordinateIndices(Arrays.copyOf(keptIndices, kept));
        if (keptTextureIndices != null)
        {
            geometryInfo.setTextureCoordinateIndices(0, Arrays.copyOf(keptTextureIndices, kept));
        }
    }

    private static boolean isValid(Point3f[] coordinates, int[] indices, int start)
    {
        Point3f a = coordinates[indices[start]];
        Point3f b = coordinates[indices[start + 1]];
        Point3f c = coordinates[indices[start + 2]];
        for (Point3f p : new Point3f[] { a, b, c })
        {
            if (!Float.isFinite(p.x) || !Float.isFinite(p.y) || !Float.isFinite(p.z))
            {
                return false;
            }
        }
        Vector3f ab = new Vector3f();
        Vector3f ac = new Vector3f();
        ab.sub(b, a);
        ac.sub(c, a);
        Vector3f cross = new Vector3f();
        cross.cross(ab, ac);
        return cross.length() > DEGENERATE_AREA;
    }
}
