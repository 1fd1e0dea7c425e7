package com.renlerex.geometry.linearalgebra;

import com.renlerex.geometry.impl.linearalgebra.MVector3dImpl;

import java.util.Collection;

/**
 * Immutable vector in RxRxR.
 */
public interface Vector3d {

    /**
     * The constants are built with MVector3d.create, so at runtime they are mutable objects. Only
     * the Vector3d type hides the setters. Casting one to MVector3d and changing it would alter
     * the constant everywhere it is used.
     */
    Vector3d ZERO = MVector3d.create(0, 0, 0);

    Vector3d UNIT_X = MVector3d.create(1, 0, 0);

    Vector3d NEG_UNIT_X = MVector3d.create(-1, 0, 0);

    Vector3d UNIT_Y = MVector3d.create(0, 1, 0);

    Vector3d NEG_UNIT_Y = MVector3d.create(0, -1, 0);

    Vector3d UNIT_Z = MVector3d.create(0, 0, 1);

    /**
     * Equals UNIT_Z negated: (0, 0, -1).
     */
    Vector3d NEG_UNIT_Z = MVector3d.create(0, 0, -1);

    /**
     * Creates a new 3D vector with x, y, and z set to x, y, and z from another 3D vector, respectively.
     * The values of the given 3D vector are copied to this vector and the created vector does not maintain any connection to the
     * original vector.
     *
     * @param vector The vector of which the values are copied
     *
     * @return The newly initialized 3D vector
     */
    static Vector3d create(Vector3d vector) {
        // Copies x, y and z into a new vector, so no link to the source remains. A null argument
        // throws NullPointerException at getX.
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
    static Vector3d create(double x, double y, double z) {
        // Returns the mutable implementation typed as Vector3d. Use MVector3d.create when the
        // caller needs to change the vector.
        return new MVector3dImpl(x, y, z);
    }

    /**
     * @param vectors {@code vectors} is a collection of any Vector3d objects whose centroid should be calculated.
     *
     * @return Centroid of all the points. (Point that is mean point.)
     */
    static MVector3d getCentroid(Collection<? extends Vector3d> vectors) {
        // Starts at the origin, so an empty collection yields (0, 0, 0) instead of an error.
        MVector3d centroid = MVector3d.create();
        // This guard is required. Without it, 1.0 / 0 gives Infinity, and scaling the zero sum by
        // Infinity would produce NaN components.
        if (vectors.size() > 0) {
            for (Vector3d vector : vectors) {
                // Builds a plain sum in which every vector has equal weight. A duplicated point
                // counts once per occurrence and pulls the centroid toward itself.
                centroid.add(vector);
            }
            // Example: (0, 0, 0) and (2, 4, 6) sum to (2, 4, 6), and scaling by 1/2 gives (1, 2,
            // 3).
            centroid.scale(1.0 / vectors.size());
        }

        // Always a new instance, so the caller may mutate it freely.
        return centroid;
    }

    /**
     * Calculates and returns the angle between two vectors. In other words, the angle to get vector2d to vector1 by rotating both them around their intersection point.
     *
     * @param vector Compared vector. Unmodified.
     *
     * @return The angle between two vectors.
     */
    double getAngle(Vector3d vector);

    /**
     * Finds the distance between two points.
     *
     * @param vector Reference point. Unmodified.
     *
     * @return The distance between the points.
     */
    double getDistance(Vector3d vector);

    /**
     * Finds the square of distance between two points.
     *
     * @param vector Reference point. Unmodified.
     *
     * @return Square of the distance between the points.
     */
    double getDistanceSquared(Vector3d vector);

    /**
     * Calculates the dot product of this vector and the given vector. Just two vectors, doesn't take into account a
     * normal. If you want to use this for normals, make sure they are both of unit length. Remember also that for
     * representing normals you must use transposes of matrices instead of the matrices themselves.
     *
     * @param vector Reference vector. Unmodified.
     */
    double getDotProduct(Vector3d vector);

    /**
     * Compares this vector to the given vector component-wise to see if they are equal within the given tolerance.
     *
     * @param vector The given vector to compare against
     * @param epsilon The tolerance of the comparison. Components are considered equal if their difference is smaller than epsilon.
     *
     * @return True if this vector is component-wise equal to the given vector
     */
    boolean equalsWithTolerance(Vector3d vector, double epsilon);

    /**
     * Getter for x value of this vector.
     *
     * @return x value of this vector
     */
    double getX();

    /**
     * Getter for y value of this vector.
     *
     * @return y value of this vector
     */
    double getY();

    /**
     * Getter for z value of this vector.
     *
     * @return z value of this vector
     */
    double getZ();

    /**
     * Calculates the square of the length of this vector.
     *
     * @return Square of the length of this vector.
     */
    double getLengthSquared();

    /**
     * Calculates the length of this vector.
     *
     * @return The length of this vector.
     */
    double getLength();

    /**
     * Calculates and returns the cross product of this vector and the given vector.
     *
     * @param v Reference vector. Unmodified.
     */
    MVector3d getCrossProduct(Vector3d v);

    /**
     * Computes and returns the result of subtracting this vector from the input vector as a new
     * {@code MVector3d}.
     */
    MVector3d getDifference(Vector3d vector);

    /**
     * Scales this vector and returns the result as a newly instantiated
     * vector {@code MVector3d}.
     *
     * @param scale The scalar with which the vector is to be scaled by.
     *
     * @return The scaled vector.
     */
    MVector3d getScaled(double scale);

    /**
     * Computes and returns the result of adding this vector with the input vector as a new
     * {@code MVector3d}.
     */
    MVector3d getSum(Vector3d vector);

    /**
     * Converts this 3D vector to a 2D vector by projecting it to the xy plane.
     *
     * @return Two-dimensional vector projected from this vector
     */
    MVector2d to2dVector();

    /**
     * Returns this vector normalized to unit length.
     */
    MVector3d getNormalized();

}
