/*
 * A planar snap candidate: a point on a face plus that face's normal. It snaps to the picked point
 * itself. visualize draws a square in the plane and a segment along the normal, both sized from
 * the camera distance. Two planes are equal when their normals match within 0.001 and their points
 * pass a 0.1 test through GeomUtils.dot.
 */
package com.renlerex.saf.plugins.java3dplugin.dimensioning;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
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
public final class SnappingPlane
    extends SnappingObject
{
    private static final String planeName =
        Java3dPlugin.getInstance().getString("SnappingPlane.NAME"); //$NON-NLS-1$
    private static final ImageIcon smallIcon =
        Icons.getIcon((
                        Java3dPlugin.getInstance().getString("SnappingPlane.SMALL_ICON")));

    public SnappingPlane(Point3d point, Vector3d normal, SEntity component)
    {
        super(point, normal, component);
    }

    /**
     * A plane has no separate snapping point, so the picked point is returned.
     */
    public Point3d getSnappingPoint()
    {
        return getPoint();
    }

    public void visualize(VisualizationInterface vi)
    {
        Point cameraPos = new Point();
        Java3dPlugin.getInstance().getCamera().getPosition(cameraPos);
        // The marker grows with camera distance, at 1% of it but never below 100. At a distance of
        // 50,000 it is 500; at 5,000 it is clamped to 100.
        double halfSize = Math.max(0.01 * cameraPos.distance(getPoint()), 100);
        
        Vector3d side1 = new Vector3d(), side2 = new Vector3d();
        // The helper axis must not be nearly parallel to the normal, or the cross product would be
        // near zero. X is used unless the normal's x part is at least 0.9 in magnitude, in which
        // case Y is used.
        if (Math.abs(getNormal().x) < 0.9)
            side1.cross(getNormal(), new Vector3d(1,0,0));
        else
            side1.cross(getNormal(), new Vector3d(0,1,0));
        // side2 is perpendicular to both side1 and the normal, which gives two in-plane
        // directions. Both are normalized before scaling so that the square's half side is
        // halfSize.
        side2.cross(side1, getNormal());
        side1.normalize();
        side2.normalize();
        
        side1.scale(halfSize);
        side2.scale(halfSize);

        Point3d origin1 = new Point3d(getPoint());
        Point3d origin2 = new Point3d(getPoint());
        Point3d origin3 = new Point3d(getPoint());
        Point3d origin4 = new Point3d(getPoint());

        // The corners go +1+2, +1-2, -1-2, -1+2 around the square, so consecutive corners are
        // neighbors.
        origin1.add(side1); 
        origin1.add(side2);

        origin2.add(side1); 
        origin2.sub(side2);

        origin3.sub(side1); 
        origin3.sub(side2);

        origin4.sub(side1); 
        origin4.add(side2);

        // The normal marker runs from point + halfSize*normal to point - halfSize*normal.
        Point3d p1 = new Point3d();
        p1.scaleAdd(halfSize, getNormal(), getPoint());
        Point3d p2 = new Point3d();
        p2.scaleAdd(-halfSize, getNormal(), getPoint());

        // Read in pairs: the normal segment, then the square's four edges, closing back at
        // origin1.
        Point3d[] points =
            {
                p1, p2,
                origin1, origin2,
                origin2, origin3,
                origin3, origin4,
                origin4, origin1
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
        final Vector3d n = getNormal();
        // Each normal part is rounded to three decimals. 0.70710678 gives floor(707.607)/1000 =
        // 0.707, and -0.70710678 gives floor(-706.607)/1000 = -0.707.
        final String x = Double.toString(Math.floor(n.x * 1000 + 0.5) / 1000);
        final String y = Double.toString(Math.floor(n.y * 1000 + 0.5) / 1000);
        final String z = Double.toString(Math.floor(n.z * 1000 + 0.5) / 1000);
        return pointToString(getPoint()) + " -> (" + x + ", " + y + ", " + z + ")";
    }

    public Icon getIcon()
    {
        return smallIcon;
    }

    public String getName()
    {
        return planeName;
    }

    public SnappingType getDimensionType()
    {
        return SnappingType.Plane;
    }

    @Override
    /**
       Equals matches the normal and the offset with a tolerance, so neither may affect the hash.
     */
    public int hashCode()
    {
        return 31;
    }

    @Override
    /**
       Two planes are equal if their normals match within tolerance and their points
       lie on the same plane within tolerance.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SnappingPlane other = (SnappingPlane) obj;
        // The normals must agree per component within 0.001, so a plane is not equal to the same
        // plane with a flipped normal.
        if (!getNormal().epsilonEquals(other.getNormal(), 0.001))
            return false;
        // Calculate force of plane to origo and compare the difference ->
        if (Math.abs(GeomUtils.dot(getNormal(), getPoint(), other.getPoint())) > 0.1)
            return false;
        // Reached when the normals agree and the GeomUtils.dot value for this normal and both
        // points is at most 0.1 in magnitude.
        return true;
    }
}
