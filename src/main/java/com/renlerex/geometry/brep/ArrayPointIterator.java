package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * PointIterator implementation that takes an array of vertices and iterates through them.
 */
@ExtensionInterface
public class ArrayPointIterator extends PointIterator {

    private final Vector3d[] points;
    private int index = 0;

    /**
     * Make a new instance with the given array.
     *
     * @param points Collection of vertices used with this iterator.
     */
    public ArrayPointIterator(Vector3d[] points) {
        // The array is stored without copying, so later changes to it show through the iterator.
        this.points = points;
        index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < points.length;
    }

    @Override
    public void next(MVector3d result) {
        // Calling past the end throws ArrayIndexOutOfBoundsException, so hasNext() must be checked
        // first.
        result.set(points[index++]);
    }

    @Override
    public void reset() {
        index = 0;
    }

    @Override
    public int size() {
        return points.length;
    }
}
