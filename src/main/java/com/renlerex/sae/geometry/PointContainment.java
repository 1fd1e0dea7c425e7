package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Tests whether a point lies inside a closed brep.
 */
@ExtensionInterface
public final class PointContainment
{
    /**
     * Skewed ray directions, so that a ray rarely runs along a face or through an edge of ordinary
     * building geometry.
     */
    private static final Vector3d[] DIRECTIONS = {
        new Vector3d(0.5773, 0.5774, 0.5775), new Vector3d(-0.3127, 0.8313, 0.4597),
        new Vector3d(0.7211, -0.2398, -0.6499) };

    private PointContainment()
    {
    }

    /**
     * Counts the faces of the brep that a ray from the point crosses: an odd count means inside.
     * When rays disagree, the majority of the three decides.
     *
     * @param point The point. Unmodified.
     * @param brep A closed brep. Unmodified.
     * @return True if the point is inside the brep
     */
    public static boolean isInside(Point3d point, PolygonBrep brep)
    {
        int insideVotes = 0;
        Point3d hit = new Point3d();
        for (Vector3d direction : DIRECTIONS)
        {
            int crossings = 0;
            for (int i = 0; i < brep.getNumberOfPolygons(); i++)
            {
                Point3d[] polygon = brep.getPolygon(i);
                for (int k = 1; k + 1 < polygon.length; k++)
                {
                    if (GeomUtils.rayTriangleIntersection(point, direction, polygon[0], polygon[k], polygon[k + 1],
                        hit, true) == 'i')
                    {
                        crossings++;
                    }
                }
            }
            if (crossings % 2 == 1)
            {
                insideVotes++;
            }
        }
        return insideVotes >= 2;
    }
}
