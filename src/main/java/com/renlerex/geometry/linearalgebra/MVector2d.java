package com.renlerex.geometry.linearalgebra;

import com.renlerex.geometry.impl.linearalgebra.MVector2dImpl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Mutable vector in RxR.
 */
public interface MVector2d extends Vector2d {

    /**
     * Creates a new 2D vector with all values initially set to zero.
     *
     * @return The newly initialized 2D vector
     */
    static MVector2d create() {
        // Each call returns a fresh zero vector. Shared constants such as Vector2d.ZERO are never
        // handed out for mutation.
        return new MVector2dImpl(0.0, 0.0);
    }

    /**
     * Creates a new 2D vector with x and y set to the given values.
     *
     * @param x x component of the new vector
     * @param y y component of the new vector
     *
     * @return The newly initialized 2D vector
     */
    static MVector2d create(double x, double y) {
        return new MVector2dImpl(x, y);
    }

    /**
     * Creates a new 2D vector with x and y set to x and y from another 2D vector, respectively.
     * The values of the given 2D vector are copied to this vector and the created vector does not maintain any connection to the
     * original vector.
     *
     * @param vector The vector of which the values are copied
     *
     * @return The newly initialized 2D vector
     */
    static MVector2d create(Vector2d vector) {
        // Only getX and getY are read. The new vector shares no state with the argument. A null
        // argument throws NullPointerException at getX.
        return new MVector2dImpl(vector.getX(), vector.getY());
    }

    /**
     * Converts a list of vectors to a list of two-dimensional vectors by projecting them to the xy plane.
     *
     * @param vectors Original vectors to be projected to xy plane.
     *
     * @return A list of two-dimensional vectors corresponding the original vectors.
     */
    static List<MVector2d> to2dVectors(List<? extends Vector3d> vectors) {
        // Each element is projected onto the xy plane by to2dVector. Order and size of the input
        // are kept, and an empty list gives an empty list. Collectors.toList makes no promise
        // about the mutability of the returned list.
        return vectors.stream()
                .map(Vector3d::to2dVector)
                .collect(Collectors.toList());
    }

    /**
     * Sets this to A = A + B
     *
     * @param vector Reference. Unmodified.
     */
    void add(Vector2d vector);

    /**
     * Interpolates the coordinates between this and the given input point. Sets to this point.
     *
     * @param endValue Final value of the interpolation. Unmodified.
     * @param alpha Constant specifying the function curve. 0 corresponds this point; 1 corresponds given target point; 0.5 is the mid-point.
     */
    void interpolate(Vector2d endValue, double alpha);

    /**
     * Sets this to -A
     */
    void negate();

    /**
     * Normalizes this vector to unit length.
     */
    void normalize();

    /**
     * Sets this to the result this = lambda * A.
     *
     * @param lambda scalar. Unmodified.
     */
    void scale(double lambda);

    /**
     * Sets the coordinates of this point to the given coordinates. This enables reusing points instead of
     * instantiating a new point each time e.g. in a loop.
     *
     * @param x The new x coordinate for this point.
     * @param y The new y coordinate for this point.
     */
    void set(double x, double y);


    /**
     * Sets the coordinates of this point to the given coordinates. This enables reusing points instead of
     * instantiating a new point each time e.g. in a loop.
     *
     * @param vector: The new coordinate for this point. Unmodified.
     */
    void set(Vector2d vector);

    /**
     * Sets x value of this vector.
     *
     * @param x The new x value
     */
    void setX(double x);

    /**
     * Sets y value of this vector.
     *
     * @param y The new y value
     */
    void setY(double y);

    /**
     * Subtracts the given vector's coordinates from the coordinates of this vector.
     *
     * @param vector vector whose coordinates are subtracted from this vector. Unmodified.
     */
    void subtract(Vector2d vector);

}
