/*
 * Adapts the Java3dPlugin scene model's triangle iterator for one entity to the geometry library's
 * TriangleIterator. Each triangle's corners are read into reused buffers, copied into new vectors,
 * scaled by the MM_TO_M coefficient and wrapped in a new MTriangle3d.
 */
package com.renlerex.smc.services.geometry;

import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.smc.services.units.Converter;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A triangle iterator for a scene entity triangles.
 */
final class SceneTriangleIterator extends TriangleIterator
{
    private final com.renlerex.saf.plugins.java3dplugin.TriangleIterator triangleIterator;

    private final Vector3d vector = new Vector3d();

    /**
     * Buffers for the three corners, overwritten on each nextTriangle call; the returned triangle
     * holds its own copies.
     */
    private final Point3d p1 = new Point3d();

    private final Point3d p2 = new Point3d();

    private final Point3d p3 = new Point3d();

    public SceneTriangleIterator(SEntity sEntity)
    {
        triangleIterator = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(sEntity);
    }

    @Override
    public boolean hasNext()
    {
        return triangleIterator.hasNext();
    }

    @Override
    public void reset()
    {
        triangleIterator.reset();
    }

    public int size()
    {
        return triangleIterator.size();
    }

    public MTriangle3d nextTriangle()
    {
        triangleIterator.next(p1, p2, p3);

        // Fresh vectors on each call keep returned triangles independent of the buffers and of
        // each other.
        MVector3d point1 = MVector3d.create();
        MVector3d point2 = MVector3d.create();
        MVector3d point3 = MVector3d.create();
        point1.set(p1.x, p1.y, p1.z);
        point2.set(p2.x, p2.y, p2.z);
        point3.set(p3.x, p3.y, p3.z);

        // Applying one coefficient to all three corners keeps the triangle's shape while changing
        // its units.
        final double scale = Converter.MM_TO_M.getCoefficient();
        point1.scale(scale);
        point2.scale(scale);
        point3.scale(scale);

        return MTriangle3d.create(point1, point2, point3);
    }

    @Override
    public MTriangle3d next()
    {
        return nextTriangle();
    }
}
