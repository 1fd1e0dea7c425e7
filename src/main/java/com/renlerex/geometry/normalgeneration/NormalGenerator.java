package com.renlerex.geometry.normalgeneration;

import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * Generator for normal information directly from geometry data.
 */
public interface NormalGenerator {

    /**
     * Generates normal information for the given vertices. The length of {@code positions} must be a multiple of three.
     * @param positions Vertex positions as consecutive x, y and z values.
     * @return An array of three-dimensional vectors, one for each vertex of the incoming float array.
     */
    Vector3d[] generateNormals(float[] positions);

    /**
     * Generates normal information for the given vertices. The length of {@code positions} must be a multiple of three.
     * @param positions Vertex positions as consecutive x, y and z values.
     * @return An array of floats representing normal of each vertex in {@code positions}.
     */
    float[] generateNormalFloatArr(float[] positions);
}
