/*
 * Pairs a space with the min and max corners of its box for the octree, which reads getMin and
 * getMax, while getSpace returns the space. The corner points are kept as the references passed
 * in, so later changes to them show through.
 */
package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.octree.OctreeNode;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;

/**
 * A space with its bounding box, as an item of the space search tree.
 */
@ExtensionInterface
public final class SpaceNode
    implements OctreeNode
{
    private final SSpace space;
    private final Point3d min;
    private final Point3d max;

    public SpaceNode(SSpace space, Point3d min, Point3d max)
    {
        this.space = space;
        this.min = min;
        this.max = max;
    }

    public SSpace getSpace()
    {
        return space;
    }

    @Override
    public Point3d getMin()
    {
        return min;
    }

    @Override
    public Point3d getMax()
    {
        return max;
    }
}
