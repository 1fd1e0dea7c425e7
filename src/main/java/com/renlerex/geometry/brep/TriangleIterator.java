package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Abstract implementation of an iterator over a set of triangles. A subclass returns its triangles
 * either by filling three vectors ({@link #next(MVector3d, MVector3d, MVector3d)}) or as
 * {@link MTriangle3d} objects ({@link #next()}); it overrides at least one of the two, and the
 * other one works through it.
 */
@ExtensionInterface
public abstract class TriangleIterator {

    /** Immutable TriangleIterator that is always empty */
    public static final TriangleIterator EMPTY_ITERATOR = new TriangleIterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        // There is never an element, so the vectors are left unchanged.
        @Override
        public void next(MVector3d point0, MVector3d point1, MVector3d point2) {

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
     * Checks if this iterator has a next triangle.
     *
     * @return true if there is a next triangle.
     */
    public abstract boolean hasNext();

    /** Resets the iterator to start over. */
    public abstract void reset();

    /** @return The size of this iterator, i.e. number of triangles. */
    public abstract int size();

    /**
     * Fetches the next triangle into the given vectors.
     *
     * @param point0 Receives the first corner
     * @param point1 Receives the second corner
     * @param point2 Receives the third corner
     */
    public void next(MVector3d point0, MVector3d point1, MVector3d point2) {
        MTriangle3d triangle = next();
        point0.set(triangle.getFirstPoint());
        point1.set(triangle.getSecondPoint());
        point2.set(triangle.getThirdPoint());
    }

    /**
     * Fetches the next triangle and sets its unit normal.
     *
     * @param normal Receives the unit normal of the triangle
     *
     * @return The area of the triangle
     */
    public double next(MVector3d normal) {
        MVector3d point0 = MVector3d.create();
        MVector3d point1 = MVector3d.create();
        MVector3d point2 = MVector3d.create();
        next(point0, point1, point2);
        MTriangle3d triangle = MTriangle3d.create(point0, point1, point2);
        normal.set(triangle.getCrossProduct());
        normal.normalize();
        return triangle.getArea();
    }

    /**
     * Fetches the next triangle as a new object.
     *
     * @return The next triangle
     */
    public MTriangle3d next() {
        MVector3d point0 = MVector3d.create();
        MVector3d point1 = MVector3d.create();
        MVector3d point2 = MVector3d.create();
        next(point0, point1, point2);
        return MTriangle3d.create(point0, point1, point2);
    }
}
