package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Iterates over a set of triangles, in scene coordinates. A subclass applies the transform, when
 * one is set, to every corner it returns.
 */
@ExtensionInterface
public abstract class TriangleIterator
{
    /** Immutable TriangleIterator that is always empty */
    public static final TriangleIterator EMPTY_ITERATOR = new TriangleIterator()
    {
        @Override
        public boolean hasNext()
        {
            return false;
        }

        // There is never an element, so the points are left unchanged.
        @Override
        public void next(Point3d p1, Point3d p2, Point3d p3)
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

    /** The transformation to apply to the corners, or null for none. */
    protected Transform3D transform;

    /**
     * @param transform the transformation to apply to the corners; replaces the previous one
     */
    public final void setTransform(Transform3D transform)
    {
        this.transform = transform;
    }

    /**
     * @return true if there is a next triangle
     */
    public abstract boolean hasNext();

    /**
     * Fetches the next triangle into the given points.
     */
    public abstract void next(Point3d p1, Point3d p2, Point3d p3);

    /**
     * Fetches the next triangle into the given points.
     */
    public void next(Point3f p1, Point3f p2, Point3f p3)
    {
        Point3d d1 = new Point3d();
        Point3d d2 = new Point3d();
        Point3d d3 = new Point3d();
        next(d1, d2, d3);
        p1.set(d1);
        p2.set(d2);
        p3.set(d3);
    }

    /**
     * Fetches the next triangle and sets its unit normal. A degenerate triangle gives the normal
     * (0, 0, 1).
     *
     * @return the area of the triangle
     */
    public double next(Vector3d normal)
    {
        Point3d p1 = new Point3d();
        Point3d p2 = new Point3d();
        Point3d p3 = new Point3d();
        next(p1, p2, p3);
        Vector3d edge1 = new Vector3d();
        Vector3d edge2 = new Vector3d();
        edge1.sub(p2, p1);
        edge2.sub(p3, p1);
        normal.cross(edge1, edge2);
        double length = normal.length();
        if (length > 0)
        {
            normal.scale(1 / length);
            return 0.5 * length;
        }
        normal.set(0, 0, 1);
        return 0;
    }

    /** Resets the iterator to start over. */
    public abstract void reset();

    /** @return the number of triangles */
    public abstract int size();
}
