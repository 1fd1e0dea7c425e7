/*
 * A snap candidate built from a SnappingEdge. It copies the edge's picked point, normal, component
 * and end points, and uses the edge's snapping point. visualize draws a cross at the snapping
 * point together with the edge segment. It reports the edge's name, icon and description, and the
 * Edge type. Equality and hashCode use only the end points, exactly as SnappingEdge does.
 */
package com.renlerex.saf.plugins.java3dplugin.dimensioning;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;

@ExtensionInterface
public final class SnappingPointOnEdge
    extends SnappingObject
{
    /**
     * Reuses SnappingEdge's resource keys, so the name and icon match those of an edge.
     */
    private static final String edgeName =
        Java3dPlugin.getInstance().getString("SnappingEdge.NAME"); //$NON-NLS-1$
    private static final ImageIcon smallIcon =
        Icons.getIcon((
                        Java3dPlugin.getInstance().getString("SnappingEdge.SMALL_ICON")));

    private final Point3d edgePoint1;
    private final Point3d edgePoint2;
    private final Point3d snappingPoint;

    public SnappingPointOnEdge(SnappingEdge edge)
    {
        super(edge.getPoint(), edge.getNormal(), edge.getComponent());
        edgePoint1 = edge.getEdgePoint1();
        edgePoint2 = edge.getEdgePoint2();
        // Shares the edge's Point3d instance instead of copying it, so the recomputation below
        // writes into the same object the edge returns from getSnappingPoint.
        snappingPoint = edge.getSnappingPoint();

        // Recomputes the point on the segment from the edge's picked point and end points, the
        // same inputs the edge used in its own constructor.
        GeomUtils.pointSegmentDistanceSqr(edge.getPoint(), edgePoint1, edgePoint2, snappingPoint);
    }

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
        Point cameraPos = new Point();
        Java3dPlugin.getInstance().getCamera().getPosition(cameraPos);

        // The half size is 1% of the camera's distance to the picked point, at least 100.
        double halfSize = Math.max(0.01 * cameraPos.distance(getPoint()), 100);

        // Four pairs: three axis segments crossing at the snapping point, then the edge itself, so
        // the point and its edge are drawn together.
        Point3d[] points =
            {
                new Point3d(snappingPoint.x + halfSize, snappingPoint.y, snappingPoint.z),
                new Point3d(snappingPoint.x - halfSize, snappingPoint.y, snappingPoint.z),
                new Point3d(snappingPoint.x, snappingPoint.y + halfSize, snappingPoint.z),
                new Point3d(snappingPoint.x, snappingPoint.y - halfSize, snappingPoint.z),
                new Point3d(snappingPoint.x, snappingPoint.y, snappingPoint.z + halfSize),
                new Point3d(snappingPoint.x, snappingPoint.y, snappingPoint.z - halfSize),
                edgePoint1,
                edgePoint2
            };
        LineArrayEntity ple =
            new LineArrayEntity(points, getVisualizationColor(), TRANSPARENCY, THICKNESS);
        ple.setUserData(getVisualizationKey());
        ple.setUseClipping(false);
        ple.setNoZBufferTest(true);
        vi.visualize(ple);

    }

    public String getDescription()
    {
        // Describes the edge rather than the snapping point, giving the same text as a
        // SnappingEdge with these end points.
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

    @Override
    /**
       Combines only whether each edge point is present, the smaller value first, so that the
       edge direction does not affect the result. The coordinates are left out because equals
       matches end points within a tolerance.
     */
    public int hashCode()
    {
        // Equals requires the same class, so this never compares equal to a SnappingEdge.
        final int prime = 31;
        // Gives 993 when both end points are present, 962 with one null and 961 with both null,
        // the same values as SnappingEdge.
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

    @Override
    /**
     * In this implementation, if edge 1 endpoints correspond to edge 2 in reverse order, true
     * is returned, assuming that flipping can be allowed in this implementation.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SnappingPointOnEdge other = (SnappingPointOnEdge) obj;
        // Only end points are compared, so two objects on the same edge with different snapping
        // points are equal. A null end point matches when the other object has its null in either
        // slot and the remaining points are within 0.1.
        if (edgePoint1 == null)
        {
            if (other.edgePoint1 != null)
                return (other.edgePoint2 == null) && (other.edgePoint1.epsilonEquals(edgePoint2, 0.1)); 
            else if (edgePoint2 == null)
                return other.edgePoint2 == null;
            else
                return edgePoint2.epsilonEquals(other.edgePoint2, 0.1);
        }
        // Mirrors the branch above for a null second end point.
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
        // Both end points are present, and neither the straight nor the crossed pairing matched
        // within 0.1 per coordinate.
        return false;
    }

}
