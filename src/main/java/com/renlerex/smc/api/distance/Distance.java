package com.renlerex.smc.api.distance;

import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A distance between two entities and the closest points it is measured between. The points are
 * null when the entities overlap.
 */
@ExtensionInterface
public final class Distance
{
    private final double length;
    private final Vector3d firstPoint;
    private final Vector3d secondPoint;

    public Distance(double length, Vector3d firstPoint, Vector3d secondPoint)
    {
        this.length = length;
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
    }

    public double getLength()
    {
        return length;
    }

    public Vector3d getFirstPoint()
    {
        return firstPoint;
    }

    public Vector3d getSecondPoint()
    {
        return secondPoint;
    }
}
