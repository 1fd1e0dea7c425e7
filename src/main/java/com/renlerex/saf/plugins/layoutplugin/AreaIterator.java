package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the vertices of an area, outlines and holes in path order, at elevation 0. Only
 * the end points of the path segments are returned.
 */
@ExtensionInterface
public class AreaIterator
    implements Iterator<Point>
{
    private final PathIterator pathIterator;
    private final double[] buffer = new double[6];

    public AreaIterator(Area area)
    {
        pathIterator = area.getPathIterator(null);
        skipCloses();
    }

    private void skipCloses()
    {
        while (!pathIterator.isDone() && pathIterator.currentSegment(buffer) == PathIterator.SEG_CLOSE)
        {
            pathIterator.next();
        }
    }

    @Override
    public boolean hasNext()
    {
        return !pathIterator.isDone();
    }

    /**
     * Sets the point to the next vertex.
     */
    public void next(Point point)
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        int type = pathIterator.currentSegment(buffer);
        // The end point of a segment is its last coordinate pair: one pair for lines, two for
        // quadratic and three for cubic curves.
        int last = type == PathIterator.SEG_CUBICTO ? 4 : type == PathIterator.SEG_QUADTO ? 2 : 0;
        point.set(buffer[last], buffer[last + 1], 0.0);
        pathIterator.next();
        skipCloses();
    }

    @Override
    public Point next()
    {
        Point point = new Point();
        next(point);
        return point;
    }
}
