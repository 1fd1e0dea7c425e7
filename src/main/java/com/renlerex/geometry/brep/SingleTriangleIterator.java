/*
 * Presents one triangle, held as copies of the three points passed to set, through the
 * TriangleIterator interface. hasNext is true until the point-filling next runs, and reset makes
 * the triangle available again.
 */
package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SingleTriangleIterator extends TriangleIterator
{
    private final MVector3d vertex0 = MVector3d.create();
    private final MVector3d vertex1 = MVector3d.create();
    private final MVector3d vertex2 = MVector3d.create();
    private boolean pending = true;

    @Override
    public boolean hasNext ()
    {
        return pending;
    }

    public void set (Vector3d aPoint0, Vector3d aPoint1, Vector3d aPoint2)
    {
        // Coordinates are copied, so later changes to the arguments do not affect the triangle.
        vertex0.set (aPoint0);
        vertex1.set (aPoint1);
        vertex2.set (aPoint2);
    }

    @Override
    public void next (MVector3d aPoint0, MVector3d aPoint1, MVector3d aPoint2)
    {
        aPoint0.set (vertex0);
        aPoint1.set (vertex1);
        aPoint2.set (vertex2);
        pending = false;
    }

    @Override
    public double next (MVector3d aNormal)
    {
        // The normal is the cross product of the two edges from vertex0, scaled to unit length,
        // and the area is half its length: (0,0,0), (1,0,0), (0,1,0) give normal (0,0,1) and area
        // 0.5. A degenerate triangle gives +Z and area 0.
        MVector3d edge0 = vertex1.getDifference (vertex0);
        MVector3d edge1 = vertex2.getDifference (vertex0);
        aNormal.set (edge0);
        aNormal.cross (edge1);
        double cross2 = aNormal.getLengthSquared ();

        if (cross2 > 0)
        {
            final double cross = Math.sqrt (cross2);
            aNormal.scale (1.0/cross);
            return 0.5*cross;
        }
        else
        {
            aNormal.set (0.0, 0.0, 1.0);
            return 0;
        }
    }

    @Override public void reset ()
    {
        pending = true;
    }

    @Override public int size ()
    {
        return 1;
    }
}
