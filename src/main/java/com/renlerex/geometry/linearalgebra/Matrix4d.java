package com.renlerex.geometry.linearalgebra;

import java.util.Collection;

/**
 * An immutable 4x4 double precision matrix. Element mRC is row R, column C. The upper-left 3x3
 * part is the rotation (and scale), column 3 holds the translation, and points are transformed as
 * column vectors: p' = M * p.
 */
public interface Matrix4d {

    /**
     * Returns the product a * b as a new matrix; neither argument is modified. Applied to a point,
     * the product first applies b and then a.
     *
     * @param a Left factor. Unmodified.
     * @param b Right factor. Unmodified.
     *
     * @return The new matrix a * b
     */
    static MMatrix4d getProduct(Matrix4d a, Matrix4d b) {
        MMatrix4d product = MMatrix4d.create(a);
        product.multiply(b);
        return product;
    }

    /**
     * @return The translational part (column 3) of this matrix as a new vector
     */
    MVector3d getTranslation();

    /**
     * @return The first three rows of this matrix in row-major order (12 values)
     */
    double[] getAsDoubleArray12();

    /**
     * @return All the elements of this matrix in row-major order (16 values)
     */
    double[] getAsDoubleArray16();

    /**
     * Transforms a normal vector with the rotational part of this matrix; the translation is ignored.
     *
     * @param vector The normal to transform. Unmodified.
     *
     * @return The transformed normal as a new vector
     */
    MVector3d getTransformedNormal(Vector3d vector);

    /**
     * @return True if this matrix is the identity matrix
     */
    boolean isIdentityMatrix();

    /**
     * Transforms each of the given points with this matrix.
     *
     * @param points The points to transform. Unmodified.
     *
     * @return The transformed points as new vectors, in the order of the input
     */
    Collection<MVector3d> getTransformed(Collection<? extends Vector3d> points);

    /**
     * Transforms a point with this matrix, translation included.
     *
     * @param vector The point to transform. Unmodified.
     *
     * @return The transformed point as a new vector
     */
    MVector3d getTransformed(Vector3d vector);

    double getM00();

    double getM01();

    double getM02();

    double getM03();

    double getM10();

    double getM11();

    double getM12();

    double getM13();

    double getM20();

    double getM21();

    double getM22();

    double getM23();

    double getM30();

    double getM31();

    double getM32();

    double getM33();
}
