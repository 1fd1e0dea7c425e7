package com.renlerex.geometry.linearalgebra;

import com.renlerex.geometry.impl.linearalgebra.MVector2dImpl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Immutable vector in RxR.
 */
public interface Vector2d {

    /**
     * The constants are built with MVector2d.create, so at runtime they are mutable objects. Only
     * the Vector2d type hides the setters. Casting one to MVector2d and changing it would change
     * the constant for every user, so never do that.
     */
    Vector2d ZERO = MVector2d.create(0, 0);

    Vector2d UNIT_X = MVector2d.create(1, 0);

    /**
     * Equals UNIT_X negated: (-1, 0).
     */
    Vector2d NEG_UNIT_X = MVector2d.create(-1, 0);

    Vector2d UNIT_Y = MVector2d.create(0, 1);

    /**
     * Equals UNIT_Y negated: (0, -1).
     */
    Vector2d NEG_UNIT_Y = MVector2d.create(0, -1);

    /**
     * Creates a new 2D vector with x and y set to the given values.
     *
     * @param x x component of the new vector
     * @param y y component of the new vector
     *
     * @return The newly initialized 2D vector
     */
    static Vector2d create(double x, double y) {
        // Returns the mutable implementation typed as Vector2d. Use MVector2d.create when the
        // caller needs to change the vector.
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
    static Vector2d create(Vector2d vector) {
        // Copies x and y into a new vector, so no link to the source remains. A null argument
        // throws NullPointerException at getX.
        return new MVector2dImpl(vector.getX(), vector.getY());
    }

    /**
     * Converts a list of vectors to a list of two-dimensional vectors by projecting them to the xy plane.
     *
     * @param vectors Original vectors to be projected to xy plane.
     *
     * @return A list of two-dimensional vectors corresponding the original vectors.
     */
    static List<Vector2d> to2dVectors(List<? extends Vector3d> vectors) {
        // This does the same work as MVector2d.to2dVectors but returns List<Vector2d>. The
        // separate method exists because a List<MVector2d> is not assignable to List<Vector2d> in
        // Java generics.
        return vectors.stream()
                .map(Vector3d::to2dVector)
                .collect(Collectors.toList());
    }

    /**
     * Computes and returns the result of subtracting this vector from the input vector as a new
     * {@code MVector2d}.
     */
    MVector2d getDifference(Vector2d vector);

    /**
     * Computes and returns the result of adding this vector with the input vector as a new
     * {@code MVector2d}.
     */
    MVector2d getSum(Vector2d vector);

    /**
     * Calculates and returns the angle between two vectors. In other words, the angle to get vector2d to vector1 by rotating both them around their intersection point.
     *
     * @param vector Compared vector. Unmodified.
     *
     * @return The angle between two vectors.
     */
    double getAngle(Vector2d vector);

    /**
     * Calculates the dot product of this vector and the given vector. Just two vectors, doesn't take into account a
     * normal. If you want to use this for normals, make sure they are both of unit length. Remember also that for
     * representing normals you must use transposes of matrices instead of the matrices themselves.
     *
     * @param vector Reference vector. Unmodified.
     */
    double getDotProduct(Vector2d vector);

    /**
     * Compares this vector to the given vector component-wise to see if they are equal within the given tolerance.
     *
     * @param vector The given vector to compare against
     * @param epsilon The tolerance of the comparison. Components are considered equal if their difference is smaller than epsilon.
     *
     * @return True if this vector is component-wise equal to the given vector
     */
    boolean equalsWithTolerance(Vector2d vector, double epsilon);

    /**
     * Finds the distance between two points.
     *
     * @param vector Reference point. Unmodified.
     *
     * @return The distance between the points.
     */
    double getDistance(Vector2d vector);

    /**
     * Finds the square of distance between two points.
     *
     * @param vector Reference point. Unmodified.
     *
     * @return Square of the distance between the points.
     */
    double getDistanceSquared(Vector2d vector);

    /**
     * Calculates the length of this vector.
     *
     * @return The length of this vector.
     */
    double getLength();

    /**
     * Calculates the square of the length of this vector.
     *
     * @return Square of the length of this vector.
     */
    double getLengthSquared();

    /**
     * Returns this vector normalized to unit length.
     */
    MVector2d getNormalized();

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
     * Converts this 2D vector to a 3D vector by projecting it to the xy plane.
     *
     * @return Three-dimensional vector projected from this vector
     */
    MVector3d to3dVector();


}
