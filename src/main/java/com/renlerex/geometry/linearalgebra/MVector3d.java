package com.renlerex.geometry.linearalgebra;

import com.renlerex.geometry.impl.linearalgebra.MVector3dImpl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Mutable vector in RxRxR.
 */
public interface MVector3d extends Vector3d {

    /**
     * Creates a new 3D vector with all values initially set to zero.
     *
     * @return The newly initialized 3D vector
     */
    static MVector3d create() {
        // Each call returns a fresh zero vector that the caller owns, never a shared constant.
        return new MVector3dImpl();
    }

    /**
     * Creates a new 3D vector with x, y, and z all set to the given value.
     *
     * @param xyz Value that is assigned to x, y, and z
     *
     * @return The newly initialized 3D vector
     */
    static MVector3d create(double xyz) {
        // The same value goes to every component. Example: create(2.5) gives (2.5, 2.5, 2.5).
        return new MVector3dImpl(xyz);
    }


    /**
     * Creates a new 3D vector with x, y, and z set to x, y, and z from another 3D vector, respectively.
     * The values of the given 3D vector are copied to this vector and the created vector does not maintain any connection to the
     * original vector.
     *
     * @param vector The vector of which the values are copied
     *
     * @return The newly initialized 3D vector
     */
    static MVector3d create(Vector3d vector) {
        // Copies component by component, so later changes to either vector do not affect the
        // other. A null argument throws NullPointerException at getX.
        return new MVector3dImpl(vector.getX(), vector.getY(), vector.getZ());
    }

    /**
     * Creates a new 3D vector with x, y and z set to the given values.
     *
     * @param x x component of the new vector
     * @param y y component of the new vector
     * @param z z component of the new vector
     *
     * @return The newly initialized 3D vector
     */
    static MVector3d create(double x, double y, double z) {
        // Always a new instance. Use this instead of mutating a shared constant.
        return new MVector3dImpl(x, y, z);
    }


    /**
     * Converts a list of two-dimensional vectors to a list of vectors by projecting them to the xy plane.
     *
     * @param vectors Original two-dimensional vectors to be projected to the xy plane.
     *
     * @return A list of three-dimensional vectors corresponding the two-dimensional vectors.
     */
    static List<MVector3d> to3dVectors(List<? extends Vector2d> vectors) {
        // Each 2D vector is converted by to3dVector, as documented on Vector2d. Input order and
        // size are kept, and an empty list gives an empty list.
        return vectors.stream()
                .map(Vector2d::to3dVector)
                .collect(Collectors.toList());
    }

    /**
     * Sets this to A = A + B
     *
     * @param vector Reference. Unmodified.
     */
    void add(Vector3d vector);

    /**
     * Calculates the cross product of this vector and the given vector. Stores the result in this.
     *
     * @param v Reference vector. Unmodified.
     */
    void cross(Vector3d v);

    /**
     * Sets this to -A
     */
    void negate();

    /**
     * Normalizes this vector to unit length.
     */
    void normalize();

    /**
     * Interpolates the coordinates between this and the given input point. Sets to this point.
     *
     * @param other Final value of the interpolation
     * @param alpha Constant specifying the function curve. 0 corresponds this point; 1 corresponds given target point; 0.5 is the mid-point.
     */
    void interpolate(Vector3d other, double alpha);

    /**
     * Sets this to the result this = lambda * A.
     *
     * @param lambda scalar. Unmodified.
     */
    void scale(double lambda);

    /**
     * Sets the coordinates of this point to the given coordinates.
     * This enables reusing points instead of instantiating a new point each time e.g. in a loop.
     *
     * @param x The new x coordinate for this point.
     * @param y The new y coordinate for this point.
     * @param z The new z coordinate for this point.
     */
    void set(double x, double y, double z);

    /**
     * Sets the coordinates of this point to the given coordinates. This enables reusing points instead of
     * instantiating a new point each time e.g. in a loop.
     *
     * @param vector: The new coordinate for this point. Unmodified.
     */
    void set(Vector3d vector);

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
     * Sets z value of this vector.
     *
     * @param z The new z value
     */
    void setZ(double z);

    /**
     * Subtracts the given vector's coordinates from the coordinates of this vector.
     *
     * @param v vector whose coordinates are subtracted from this vector. Unmodified
     */
    void subtract(Vector3d v);

}
