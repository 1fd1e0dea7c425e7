package com.renlerex.geometry.linearalgebra;

import com.renlerex.geometry.impl.linearalgebra.MMatrix4dImpl;

/**
 * A mutable 4x4 double precision matrix.
 *
 * See the documentation of the interface Matrix4d for the definition of the matrix.
 */
public interface MMatrix4d extends Matrix4d {

    /**
     * Each call builds a new instance, so the result can be mutated without touching any other
     * matrix. The static type is the mutable MMatrix4d. Matrix4d is the read-only view of the same
     * kind of object.
     */
    static MMatrix4d create() {
        return new MMatrix4dImpl();
    }

    /**
     * Builds a new mutable matrix from the values of the given matrix. The returned object is
     * never the argument itself. Use this instead of casting a Matrix4d to MMatrix4d when a
     * modifiable matrix is needed.
     */
    static MMatrix4d create(Matrix4d matrix) {
        return new MMatrix4dImpl(matrix);
    }

    /**
     * Builds a new matrix from a double array. setByDoubleArray documents that the first 16
     * elements make up the matrix, so the array is expected to hold at least 16 values. A null
     * array fails in the constructor.
     */
    static MMatrix4d create(double [] doubleArray) {
        return new MMatrix4dImpl(doubleArray);
    }

    /**
     * Adds a value uniformly to every element of this matrix.
     *
     * @param value The value that every element of this matrix needs to be increased by.
     */
    void add(double value);

    /**
     * Inverts this matrix. If the matrix does not have an inverse, this matrix will be made fully of Float.NaN.
     * Can be called on this matrix even if it does not have an inverse.
     */
    void invert();

    /**
     * Transposes this matrix.
     */
    void transpose();

    /**
     * Multiplies this matrix with the given matrix and stores the result in this matrix.
     *
     * @param b Reference matrix. Remains unmodified if not the same as this matrix
     */
    void multiply(Matrix4d b);

    /**
     * Sets the matrix to represent rotation around unitary x axis for given rotation angle. See the documentation of
     * the Matrix4d interface for the definition of the matrix in question.
     *
     * @param angleRad The angle to rotate around x axis in radians.
     */
    void setRotationX(double angleRad);

    /**
     * Sets the matrix to represent rotation around unitary y axis for given rotation angle. See the documentation of
     * the Matrix4d interface for the definition of the matrix in question.
     *
     * @param angleRad The angle to rotate around y axis in radians
     */
    void setRotationY(double angleRad);

    /**
     * Sets the matrix to represent rotation around unitary z axis for given rotation angle. See the documentation of
     * the Matrix4d interface for the definition of the matrix in question.
     *
     * @param angleRad The angle to rotate around z axis in radians
     */
    void setRotationZ(double angleRad);

    /**
     * Sets all the values of this matrix from a reference matrix.
     *
     * @param m Reference to a matrix that holds the values of the new matrix of this matrix. Remains unmodified
     */
    void set(Matrix4d m);

    /**
     * Sets column number column of this matrix to the components of vector.
     *
     * @param column The column of which values are modified. Must be in range [0,3].
     * @param vector The values of the column are copied from the components of this vector. The vector is unmodified.
     */
    void setColumn(int column, Vector3d vector);

    /**
     * Sets column number column of this matrix to the given values.
     *
     * @param column The column of which values are modified. Must be in range [0,3].
     * @param x The values of the column
     * @param y The values of the column
     * @param z The values of the column
     * @param w The values of the column
     */
    void setColumn(int column, double x, double y, double z, double w);

    /**
     * Sets the matrix to identity matrix.
     */
    void setIdentity();

    /**
     * Sets an individual element of this matrix.
     */
    void setM00(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM01(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM02(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM03(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM10(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM11(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM12(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM13(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM20(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM21(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM22(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM23(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM30(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM31(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM32(double v);

    /**
     * Sets an individual element of this matrix.
     */
    void setM33(double v);

    /**
     * Sets the translational components (example, [3][0], [3][1] and [3][2] components of the 4x4 matrix)
     * of this matrix to the components of a reference vector. The other elements are unmodified.
     *
     * @param v A reference vector. Unmodified.
     */
    void setTranslation(Vector3d v);

    /**
     * Sets the rotation for this matrix to the rotation equivalent to that required to change world space unit vectors
     * to the vectors given as arguments for corresponding components.
     * The components xAxis, yAxis and zAxis should be unit vectors and they should be orthogonal.
     * If these conditions are not met the effect of this method is likely not what you expect.
     * <p>
     * As long as the three vectors given define a rotation the following holds:
     * setRotation(xAxis, yAxis, zAxis).transformTo(UNIT_X).equals(xAxis)
     * setRotation(xAxis, yAxis, zAxis).transformTo(UNIT_Y).equals(yAxis)
     * setRotation(xAxis, yAxis, zAxis).transformTo(UNIT_Z).equals(zAxis)
     * This function only modifies the rotational part of this matrix.
     *
     * @param xAxis A vector along which world space unit vector X is mapped
     * @param yAxis A vector along which world space unit vector Y is mapped
     * @param zAxis A vector along which world space unit vector Z is mapped
     */
    void setRotation(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis);

    /**
     * Sets this matrix to the identity matrix multiplied by a scalar. That is,
     * <p>
     * `` |scale 0 0 0| |0 scale 0 0| |0 0 scale 0| |0 0 0 1| ``
     *
     * @param scale The value multiplied to the elements of identity matrix when assigning values of this matrix.
     */
    void setScale(double scale);

    /**
     * Sets the elements of this matrix from a double array. The first 16 elements are copied to make up the
     * elements of this matrix.
     *
     * @param doubleArray The input double array whose first 16 elements are assigned to this matrix
     */
    void setByDoubleArray(double[] doubleArray);

    /**
     * Fills this matrix with Euler angles in the order Y-X-Z.
     *
     * !! there can be problems with this if matrix is scaled.
     *
     * @param eulerz Vector3d of the Euler-z-axis angle in radians
     */
    void setEuler(Vector3d eulerz);

    /**
     * Normalizes every row of this matrix so that every vector in a row is a unit vector.
     */
    void normalize();

}
