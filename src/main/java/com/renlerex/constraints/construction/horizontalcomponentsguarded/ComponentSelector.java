package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;

import javax.vecmath.Point3d;

/**
 * Selects the components found above a horizontal component that cannot be barriers: those whose
 * top does not rise above the horizontal component's top.
 */
final class ComponentSelector
{
    /** Tops within this of the horizontal component's top do not rise above it. */
    private static final double TOLERANCE = 1.0;

    boolean selects(Point3d horizontalMin, Point3d horizontalMax, GuardThresholds thresholds, SEntity component)
    {
        Point3d min = new Point3d();
        Point3d max = new Point3d();
        if (!ModelSearchTreePlugin.getInstance().getBounds(component, min, max))
        {
            return true;
        }
        return max.z <= horizontalMax.z + TOLERANCE;
    }
}
