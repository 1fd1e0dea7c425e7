package com.renlerex.saf.plugins.routeplugin.stair;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.search.TreeNode;

/**
 * A triangle of the stair geometry that can be stored in a bintree, so the rays that trim the
 * step levels only test the triangles near them.
 */
final class Triangle
    implements TreeNode
{
    private final MTriangle3d triangle;
    private final MVector3d min;
    private final MVector3d max;

    /** The points are copied, so the caller may reuse them. */
    Triangle(Vector3d p0, Vector3d p1, Vector3d p2)
    {
        triangle = MTriangle3d.create(MVector3d.create(p0), MVector3d.create(p1), MVector3d.create(p2));
        min = MVector3d.create(Math.min(p0.getX(), Math.min(p1.getX(), p2.getX())),
            Math.min(p0.getY(), Math.min(p1.getY(), p2.getY())),
            Math.min(p0.getZ(), Math.min(p1.getZ(), p2.getZ())));
        max = MVector3d.create(Math.max(p0.getX(), Math.max(p1.getX(), p2.getX())),
            Math.max(p0.getY(), Math.max(p1.getY(), p2.getY())),
            Math.max(p0.getZ(), Math.max(p1.getZ(), p2.getZ())));
    }

    MTriangle3d getTriangle()
    {
        return triangle;
    }

    @Override
    public Vector3d getMin()
    {
        return min;
    }

    @Override
    public Vector3d getMax()
    {
        return max;
    }
}
