/*
 * Adapts the Java3dPlugin scene model's point iterator for one entity to the geometry library's
 * PointIterator, scaling each point by the MM_TO_M coefficient.
 */
package com.renlerex.smc.services.geometry;

import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.smc.services.units.Converter;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;

/**
 * A point iterator for scene entity points.
 */
@ExtensionInterface
final class ScenePointIterator extends PointIterator
{
    private final com.renlerex.saf.plugins.java3dplugin.PointIterator pointIterator;

    /**
     * Reusable buffer that the scene iterator writes each point into; its values are copied into a
     * new MVector3d before returning, so the buffer itself is never handed out.
     */
    private final Point3d point = new Point3d();

    public ScenePointIterator(SEntity sEntity)
    {
        pointIterator = Java3dPlugin.getInstance().getSceneModel().getPointIterator(sEntity);
    }

    @Override
    public boolean hasNext()
    {
        return pointIterator.hasNext();
    }

    public MVector3d nextPoint()
    {
        pointIterator.next(point);

        MVector3d result = MVector3d.create(point.x, point.y, point.z);
        // Scaling by the coefficient puts the point in the same unit as the other services'
        // MM_TO_M conversions.
        result.scale(Converter.MM_TO_M.getCoefficient());
        return result;
    }

    @Override
    public void reset()
    {
        pointIterator.reset();
    }

    public int size()
    {
        return pointIterator.size();
    }

    @Override
    public MVector3d next()
    {
        return nextPoint();
    }
}
