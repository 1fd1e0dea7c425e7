package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Iterates over a set of points, in scene coordinates. A subclass applies the transform, when one
 * is set, to every point it returns.
 */
@ExtensionInterface
public abstract class PointIterator
{
    /** Immutable PointIterator that is always empty */
    public static final PointIterator EMPTY_ITERATOR = new PointIterator()
    {
        @Override
        public boolean hasNext()
        {
            return false;
        }

        // There is never an element, so the point is left unchanged.
        @Override
        public void next(Point3d p)
        {
        }

        @Override
        public void reset()
        {
        }

        @Override
        public int size()
        {
            return 0;
        }
    };

    /** The transformation to apply to the points, or null for none. */
    protected Transform3D transform;

    /**
     * @param transform the transformation to apply to the points; replaces the previous one
     */
    public final void setTransform(Transform3D transform)
    {
        this.transform = transform;
    }

    /**
     * @return true if there is a next point
     */
    public abstract boolean hasNext();

    /**
     * Fetches the next point.
     */
    public abstract void next(Point3d p);

    /**
     * Fetches the next point.
     */
    public void next(Point3f p)
    {
        Point3d d = new Point3d();
        next(d);
        p.set(d);
    }

    /** Resets the iterator to start over. */
    public abstract void reset();

    /** @return the number of points */
    public abstract int size();
}
