/*
 * Represents an edge picked on a component as two end points plus the closest point on that
 * segment to the picked point, which is worked out once in the constructor. visualize draws the
 * segment as a single line entity that is not clipped. Equality accepts the end points in either
 * order, with 0.1 per coordinate, and hashCode therefore uses only which end points are present.
 */
package com.renlerex.saf.plugins.java3dplugin.dimensioning;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class SnappingEdge
    extends SnappingObject
{
    /**
     * Looked up once when the class is initialized, so Java3dPlugin.getInstance() must already
     * return the plugin when this class is first used.
     */
    private static final String edgeName =
        Java3dPlugin.getInstance().getString("SnappingEdge.NAME"); //$NON-NLS-1$
    private static final ImageIcon smallIcon =
        Icons.getIcon((
                        Java3dPlugin.getInstance().getString("SnappingEdge.SMALL_ICON")));

    private final Point3d edgePoint1;
    private final Point3d edgePoint2;
    private final Point3d snappingPoint;

    public SnappingEdge(Point3d point, Vector3d normal, SEntity component,
                        Point3d edgePoint1, Point3d edgePoint2)
    {
        super(point, normal, component);
        this.edgePoint1 = edgePoint1;
        this.edgePoint2 = edgePoint2;

        // snappingPoint starts at the origin and is passed to pointSegmentDistanceSqr as its
        // output argument, along with the picked point and both end points. The returned squared
        // distance is discarded.
        snappingPoint = new Point3d();
        GeomUtils.pointSegmentDistanceSqr(point, edgePoint1, edgePoint2, snappingPoint);
    }

    /**
     * Returns the stored reference, so a caller that changes it changes this edge and its
     * equality.
     */
    public Point3d getEdgePoint1()
    {
        return edgePoint1;
    }

    public Point3d getEdgePoint2()
    {
        return edgePoint2;
    }

    public Point3d getSnappingPoint()
    {
        return snappingPoint;
    }

    public void visualize(VisualizationInterface vi)
    {
        // One pair of points, so the entity draws the single segment between the end points.
        Point3d[] points = {edgePoint1, edgePoint2};
        LineArrayEntity ple =
            new LineArrayEntity(points, getVisualizationColor(), TRANSPARENCY, THICKNESS);

        ple.setUserData(getVisualizationKey());
        // Clipping and the depth-buffer test are switched off, the same settings every snapping
        // type uses for its marker.
        ple.setUseClipping(false);
        ple.setNoZBufferTest(true);

        vi.visualize(ple);
    }

    public String getDescription()
    {
        return pointToString(edgePoint1) + " <-> " + pointToString(edgePoint2);
    }

    public Icon getIcon()
    {
        return smallIcon;
    }

    public String getName()
    {
        return edgeName;
    }

    public SnappingType getDimensionType()
    {
        return SnappingType.Edge;
    }

    /**
       Combines only whether each edge point is present, the smaller value first, so that the
       edge direction does not affect the result. Coordinates are not used, because equals
       compares them with a tolerance.
     */
    @Override
    public int hashCode()
    {
        // When both points are present, hashC and hashD are both 1, giving 31 + 1 = 32 and then 32
        // * 31 + 1 = 993. One null point gives 962 in either slot, and two null points give 961.
        final int prime = 31;
        int result = 1;
        int hashC = (edgePoint1 == null) ? 0 : 1;
        int hashD = (edgePoint2 == null) ? 0 : 1;
        int hash;
        if (hashC < hashD)
        {
            hash = result * prime + hashC;
            hash = hash * prime + hashD;
        }
        else
        {
            hash = result * prime + hashD;
            hash = hash * prime + hashC;
        }
        return hash;
    }

    /**
     * Two edges are equal if their end points are equal with some tolerance
     * allowed. The order of the endpoints does not necessarily need to match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SnappingEdge other = (SnappingEdge) obj;
        // When our first end point is null, the other edge must also have a null in one slot, and
        // its remaining point must be within 0.1 of ours, whichever slot it is in. Two edges with
        // no points are equal.
        if (edgePoint1 == null)
        {
            if (other.edgePoint1 != null)
                return (other.edgePoint2 == null) && (other.edgePoint1.epsilonEquals(edgePoint2, 0.1)); 
            else if (edgePoint2 == null)
                return other.edgePoint2 == null;
            else
                return edgePoint2.epsilonEquals(other.edgePoint2, 0.1);
        }
        // Mirrors the branch above for a null second end point; here the first point is known to
        // be non-null.
        if (edgePoint2 == null)
        {
            if (other.edgePoint2 != null)
                return (other.edgePoint1 == null) && (other.edgePoint2.epsilonEquals(edgePoint1, 0.1)); 
            else
                return edgePoint1.epsilonEquals(other.edgePoint1, 0.1);
        } 
        // Both edge point 1s and both edge point 2s match ->
        if (edgePoint1.epsilonEquals(other.edgePoint1, 0.1) &&
            edgePoint2.epsilonEquals(other.edgePoint2, 0.1))
            return true;
        // Endpoints cross-over
        if (edgePoint2.epsilonEquals(other.edgePoint1, 0.1) &&
            edgePoint1.epsilonEquals(other.edgePoint2, 0.1))
            return true;
        // Neither the straight nor the crossed pairing matched within 0.1 per coordinate. For
        // example, (0,0,0)-(10,0,0) against (10.2,0,0)-(0,0,0) fails the crossed test by 0.2.
        return false;
    }
}
