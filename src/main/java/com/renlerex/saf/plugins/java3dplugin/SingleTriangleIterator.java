package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * An iterator over one triangle, whose corners are set directly or through
 * {@link #set(Tuple3d, Tuple3d, Tuple3d)}. Three equal corners stand for a single point.
 */
@ExtensionInterface
public class SingleTriangleIterator
    extends TriangleIterator
{
    public final Point3d p1 = new Point3d();
    public final Point3d p2 = new Point3d();
    public final Point3d p3 = new Point3d();

    /**
     * set() does not reset this; call reset() to yield the triangle again.
     */
    private boolean pending = true;

    public void set(Tuple3d point1, Tuple3d point2, Tuple3d point3)
    {
        p1.set(point1);
        p2.set(point2);
        p3.set(point3);
    }

    @Override
    public boolean hasNext()
    {
        return pending;
    }

    @Override
    public void next(Point3d point1, Point3d point2, Point3d point3)
    {
        point1.set(p1);
        point2.set(p2);
        point3.set(p3);
        if (transform != null)
        {
            transform.transform(point1);
            transform.transform(point2);
            transform.transform(point3);
        }
        pending = false;
    }

    @Override
    public void reset()
    {
        pending = true;
    }

    @Override
    public int size()
    {
        return 1;
    }
}
