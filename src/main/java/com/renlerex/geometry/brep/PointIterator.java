package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.Transform3D;

/**
 * Abstract implementation of an iterator over set of points.
 */
@ExtensionInterface
public abstract class PointIterator {

    /** Immutable PointIterator that is always empty */
    public static final PointIterator EMPTY_ITERATOR = new PointIterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        // There is never an element, so result is left unchanged.
        @Override
        public void next(MVector3d result) {

        }

        @Override
        public void reset() {

        }

        @Override
        public int size() {
            return 0;
        }
    };

    /**
     * ArrayPointIterator, CollectionPointIterator and FloatArrayPointIterator never read this
     * field; FloatArrayPointIterator applies its own Matrix4d transforms instead.
     */
    protected Transform3D transform;

    /**
     * Each concrete iterator should implement own coordinate transformation functionality.
     *
     * @param transform Transformation matrix to World axes. Replaces any previously set
     * transformation.
     */
    public final void setTransform(Transform3D transform) {
        // The Transform3D is kept by reference, so later changes to it are seen through this
        // field.
        this.transform = transform;
    }

    /**
     * Checks if this iterator has a next element.
     *
     * @return true if there is a next element.
     */
    public abstract boolean hasNext();

    /**
     * Fetches and transforms the next value in this iterator. A subclass overrides this method or
     * {@link #next()}; each one works through the other.
     *
     * @param result Vector to which the next value is set
     */
    public void next(MVector3d result) {
        result.set(next());
    }

    /**
     * Fetches and transforms the next value in this iterator.
     *
     * @return The next value as a new vector
     */
    public MVector3d next() {
        MVector3d result = MVector3d.create();
        next(result);
        return result;
    }

    /** Resets the iterator to start over. */
    public abstract void reset();

    /** @return The size of this iterator, i.e. number of elements. */
    public abstract int size();

}
