package com.renlerex.saf.plugins.java3dplugin.java3d;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Group;
import javax.vecmath.Point3d;

/**
 * Helpers of the Java 3D engine.
 */
final class Java3dUtils
{
    /** Bounds that hold every point, for lights, clips and backgrounds that apply everywhere. */
    static final BoundingSphere INFINITE_BOUNDS =
        new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY);

    private Java3dUtils()
    {
    }

    /**
     * Lets the children of the group be read, added and removed, and a branch group be detached,
     * after the group is live.
     */
    static void setGroupCapabilities(Group group)
    {
        group.setCapability(Group.ALLOW_CHILDREN_READ);
        group.setCapability(Group.ALLOW_CHILDREN_WRITE);
        group.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        if (group instanceof BranchGroup)
        {
            group.setCapability(BranchGroup.ALLOW_DETACH);
        }
    }

    /**
     * Lets the shape be picked with the details of the intersection, and its geometry be read.
     * Call it before the shape is live.
     */
    static void setPickCapabilities(Shape3D shape)
    {
        shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        for (int i = 0; i < shape.numGeometries(); i++)
        {
            if (shape.getGeometry(i) instanceof GeometryArray)
            {
                setPickCapabilities((GeometryArray) shape.getGeometry(i));
            }
        }
    }

    /**
     * Lets the geometry be picked with the details of the intersection, and be read. A geometry
     * that is already live, shared with another shape, has them from its first shape.
     */
    static void setPickCapabilities(GeometryArray geometry)
    {
        if (!geometry.isLive() && !geometry.isCompiled())
        {
            geometry.setCapability(GeometryArray.ALLOW_INTERSECT);
            geometry.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
            geometry.setCapability(GeometryArray.ALLOW_FORMAT_READ);
            geometry.setCapability(GeometryArray.ALLOW_COUNT_READ);
            geometry.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
            if (geometry instanceof IndexedGeometryArray)
            {
                geometry.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
            }
        }
    }
}
