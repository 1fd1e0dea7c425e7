/*
 * Adapts a Collection of points to PointIterator by walking a java.util.Iterator over it; reset
 * takes a fresh iterator from the same collection, so each pass follows the collection's own
 * order.
 */
package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Iterator;

/**
 * PointIterator implementation backed by Collection.
 */
@ExtensionInterface
public final class CollectionPointIterator extends PointIterator {

    private final Collection<MVector3d> points;
    private Iterator<MVector3d> iterator;

    /**
     * Create a new instance from the given Collection.
     *
     * @param points used with this PointIterator
     */
    public CollectionPointIterator(Collection<MVector3d> points) {
        this.points = points;
        this.iterator = points.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public void next(MVector3d result) {
        result.set(iterator.next());
    }

    @Override
    public void reset() {
        iterator = points.iterator();
    }

    @Override
    public int size() {
        // Reports the whole collection's size, not how many points remain.
        return points.size();
    }
}
