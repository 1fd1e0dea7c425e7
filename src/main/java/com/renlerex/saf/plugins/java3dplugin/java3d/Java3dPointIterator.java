/*
 * Reads the coordinates of a Java 3D geometry once into a flat x, y, z float array and hands them
 * out one vertex at a time, each passed through the inherited transform when that is not null.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

/**
 * Iterates over the vertices of a Java 3D geometry array, in array order.
 */
@ExtensionInterface
public final class Java3dPointIterator
    extends PointIterator
{
    private final float[] coordinates;
    private int index = 0;

    public Java3dPointIterator(GeometryArray geometry, Transform3D transform)
    {
        this.transform = transform;
        coordinates = Java3dTriangleIterator.readCoordinates(geometry);
    }

    @Override
    public boolean hasNext()
    {
        // index counts floats, not vertices, so it steps by three per vertex.
        return index < coordinates.length;
    }

    @Override
    public void next(Point3d p)
    {
        p.set(coordinates[index], coordinates[index + 1], coordinates[index + 2]);
        index += 3;
        if (transform != null)
        {
            transform.transform(p);
        }
    }

    @Override
    public void reset()
    {
        // Only rewinds; the coordinates read in the constructor are kept and handed out again.
        index = 0;
    }

    @Override
    public int size()
    {
        // The vertex count: twelve floats give four points.
        return coordinates.length / 3;
    }
}
