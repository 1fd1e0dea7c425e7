/*
 * A point snap candidate whose snapping point is supplied by the caller, separate from the picked
 * point. visualize draws an axis-aligned cross at the snapping point, sized from the camera's
 * distance to the picked point. Equality compares only the snapping points, with 0.1 per
 * coordinate, so hashCode is the same for every instance.
 */
package com.renlerex.saf.plugins.java3dplugin.dimensioning;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class SnappingPoint
    extends SnappingObject
{
    private static final String pointName = Java3dPlugin.getInstance()
        .getString("SnappingPoint.NAME"); //$NON-NLS-1$
    private static final ImageIcon smallIcon = Icons.getIcon((Java3dPlugin.getInstance().getString("SnappingPoint.SMALL_ICON"))); //$NON-NLS-1$
    /**
     * Kept by reference. The marker is drawn here, and this is the only field equality compares.
     */
    private final Point3d snappingPoint;

    public SnappingPoint(Point3d point, Vector3d normal, SEntity component,
                         Point3d snappingPoint)
    {
        super(point, normal, component);
        this.snappingPoint = snappingPoint;
    }

    public Point3d getSnappingPoint()
    {
        return snappingPoint;
    }

    public void visualize(VisualizationInterface vi)
    {
        Point cameraPos = new Point();
        Java3dPlugin.getInstance().getCamera().getPosition(cameraPos);
        // The size comes from the distance between the camera and the picked point, not the
        // snapping point: 1% of it, with a minimum of 100.
        double halfSize = Math.max(0.01 * cameraPos.distance(getPoint()), 100);
        // Three pairs, each one segment along X, Y or Z, each 2 * halfSize long and crossing at
        // the snapping point.
        Point3d[] points = { 
            new Point3d(snappingPoint.x + halfSize, snappingPoint.y, snappingPoint.z),
            new Point3d(snappingPoint.x - halfSize, snappingPoint.y, snappingPoint.z),
            new Point3d(snappingPoint.x, snappingPoint.y + halfSize, snappingPoint.z),
            new Point3d(snappingPoint.x, snappingPoint.y - halfSize, snappingPoint.z),
            new Point3d(snappingPoint.x, snappingPoint.y, snappingPoint.z + halfSize),
            new Point3d(snappingPoint.x, snappingPoint.y, snappingPoint.z - halfSize) };
        LineArrayEntity ple = new LineArrayEntity(points, getVisualizationColor(), TRANSPARENCY,
            THICKNESS);
        ple.setUserData(getVisualizationKey());
        ple.setUseClipping(false);
        ple.setNoZBufferTest(true);
        vi.visualize(ple);
    }

    public String getDescription()
    {
        return pointToString(snappingPoint);
    }

    public Icon getIcon()
    {
        return smallIcon;
    }

    public String getName()
    {
        return pointName;
    }

    public SnappingType getDimensionType()
    {
        return SnappingType.Point;
    }

    @Override
    public int hashCode()
    {
        // Snapping points within 0.1 of each other are equal, so no coordinate may affect the
        // hash; the picked point, normal and component do not count either.
        return 31;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SnappingPoint other = (SnappingPoint) obj;
        // A null snapping point equals only another null one.
        if (snappingPoint == null)
        {
            if (other.snappingPoint != null)
                return false;
        }
        else if (!snappingPoint.epsilonEquals(other.snappingPoint, 0.1))
            return false;
        // Reached when both points are null or every coordinate differs by at most 0.1. (1,1,1)
        // matches (1.05,1,0.95) but not (1.2,1,1).
        return true;
    }
}
