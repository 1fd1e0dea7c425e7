/*
 * Keeps its own copy of the points and draws them at the given size, which the base class stores
 * as the line thickness. The first point becomes the offset that getLocalPoints subtracts.
 * getScenePoints hands transformed copies to the plane computations of the base class.
 */
package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Points drawn with the given size (kept as the line thickness).
 */
@ExtensionInterface
public class PointArrayEntity
    extends VisualizationEntity
{
    private static final long serialVersionUID = 6095218826165380493L;

    private final Point3d[] points;

    public PointArrayEntity(Point3d[] points, Color3f color, float transparency, float pointSize)
    {
        super(color, transparency, pointSize);
        this.points = copyPoints(points);
        // An empty array leaves the offset at the origin.
        if (this.points.length > 0)
        {
            offset.set(this.points[0]);
        }
    }

    public Point3d[] getPoints()
    {
        return points;
    }

    @Override
    protected Point3d[] getScenePoints()
    {
        return toScene(points);
    }

    public Point3d[] getLocalPoints()
    {
        return toLocal(points);
    }
}
