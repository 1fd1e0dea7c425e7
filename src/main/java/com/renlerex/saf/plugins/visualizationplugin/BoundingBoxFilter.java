package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.BoundingBox;

/**
 * Filters entities by testing whether they intersect with the given bounding
 * box.
 */
@ExtensionInterface
public class BoundingBoxFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 6248572728619059941L;
    /**
     * Sentinel corners spanning the whole double range. getBoundingBoxFilter compares the given
     * points to these with Point.equals to detect that no limit was given.
     */
    private static final Point lowestPoint =
        new Point(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    private static final Point highestPoint =
        new Point(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    private final BoundingBox bb;
    /**
     * Scratch objects that every accept call overwrites. Concurrent accept calls on one instance
     * would therefore mix up each other's bounds.
     */
    private final Point tmpLower = new Point();
    private final Point tmpUpper = new Point();
    private final BoundingBox tmpbb = new BoundingBox();

    /**
     * Creates a bounding box filter.
     * @param lower the lower point of the bounding box
     * @param upper the upper point of the bounding box
     */
    public BoundingBoxFilter(Point lower, Point upper)
    {
        bb = new BoundingBox(lower, upper);
    }
    
    /**
     * Get a bounding box filter for the given limits, if both are non-null and different from
     * the actual bounds limit.
     * 
     * @param lower The lower limit of the bounding box.
     *              Unused dimensions can be set as {@code -inf}.
     * @param upper The upper limit of the bounding box.
     *              Unused dimensions can be set as {@code inf}.
     * @return Filter, or {@code null} if not defining a bounding box.
     */
    public static BoundingBoxFilter getBoundingBoxFilter(Point lower, Point upper)
    {
        // Both points must be non-null. Only when both corners equal their sentinels is no filter
        // built.
        if (lower != null && upper != null && !(lower.equals(lowestPoint) && upper.equals(highestPoint)))
        {
            return new BoundingBoxFilter(lower, upper);
        }
        return null;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Only SEntity bounds are looked up in the scene model, so any other Entity is rejected.
        if (entity instanceof SEntity)
        {
            SEntity e = (SEntity) entity;
            Java3dPlugin p = Java3dPlugin.getInstance();
            // Fills the scratch points with the entity's scene bounds, then tests them against the
            // filter box.
            p.getSceneModel().getBounds(e, tmpLower, tmpUpper);
            tmpbb.setLower(tmpLower);
            tmpbb.setUpper(tmpUpper);
            return bb.intersect(tmpbb);
        }
        return false;
    }
}
