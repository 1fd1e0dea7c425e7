package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * PointIterator implementation backed by arrays of floating point numbers.
 */
@ExtensionInterface
public final class FloatArrayPointIterator extends PointIterator {

    /**
     * transforms runs parallel to coordinates: transforms[i] applies to coordinates[i], and null
     * means no transform.
     */
    private final Matrix4d[] transforms;
    private final float[][] coordinates;
    private final int pointCount;
    private int arrayIndex = 0;
    private int offset = 0;

    /**
     * Construct a PointIterator from a coordinate list of nodes and the transformation.
     *
     * @param coordinates Float array of coordinates (x, y, z).
     * @param transforms Coordinate transformation matrix to World axes.
     */
    public FloatArrayPointIterator(float[] coordinates,
                                   Matrix4d transforms) {
        this.coordinates = new float[][]{coordinates};
        this.transforms = new Matrix4d[]{transforms};
        // Three floats per point, and a trailing partial point is not counted. Example: 10 floats
        // give 3 points.
        this.pointCount = coordinates.length / 3;
        this.replaceIdentityTransforms();
        // Moves past the first array if it is empty, so next() starts on data.
        advanceArray();
    }

    /**
     * Construct a PointIterator from coordinate lists of nodes and the transformation.
     *
     * @param coordinates Array of float arrays of coordinates (x, y, z).
     * @param transforms Array of coordinate transformation matrices to World axes.
     */
    public FloatArrayPointIterator(float[][] coordinates,
                                   Matrix4d[] transforms) {
        // Both arrays are stored without copying, so replaceIdentityTransforms() writes null into
        // the caller's transforms array.
        this.coordinates = coordinates;
        this.transforms = transforms;

        int count = 0;
        for (float[] coords : this.coordinates) {
            count += coords.length / 3;
        }
        this.pointCount = count;
        this.replaceIdentityTransforms();
        while (advanceArray()) {
        }
    }

    /**
     * Construct a PointIterator from coordinate lists of nodes and the transformation.
     *
     * @param coordinates List of float arrays of coordinates (x, y, z).
     * @param transforms List of coordinate transformation matrices to World axes.
     */
    public FloatArrayPointIterator(List<float[]> coordinates,
                                   List<MMatrix4d> transforms) {
        // toArray copies into new arrays, so the identity replacement leaves the caller's lists
        // untouched.
        this.coordinates = coordinates.toArray(new float[coordinates.size()][]);
        this.transforms = transforms.toArray(new MMatrix4d[transforms.size()]);

        int count = 0;
        for (float[] coords : this.coordinates) {
            count += coords.length / 3;
        }
        this.pointCount = count;
        this.replaceIdentityTransforms();
        while (advanceArray()) {
        }
    }

    /**
     * Replaces identity transforms with nulls.
     */
    private void replaceIdentityTransforms() {
        // A null entry lets next() skip the matrix multiply entirely.
        for (int i = 0; i < this.transforms.length; i++) {
            if (this.transforms[i] != null && this.transforms[i].isIdentityMatrix()) {
                this.transforms[i] = null; // Make sure the identity transform is not used
            }
        }
    }

    @Override
    public boolean hasNext() {
        boolean hasNext = this.arrayIndex < this.coordinates.length;
        // After next() the index rests on an exhausted array only when it is the last one, so only
        // the last array needs the offset check.
        if (hasNext && this.arrayIndex == this.coordinates.length - 1) {
            hasNext = this.offset < this.coordinates[this.arrayIndex].length;
        }
        return hasNext;
    }

    @Override
    public void next(MVector3d result) {
        float[] arr = this.coordinates[this.arrayIndex];
        Matrix4d transform = this.transforms[this.arrayIndex];
        // Java evaluates arguments left to right, so this reads x, y, z in order and advances
        // offset by 3.
        result.set(arr[this.offset++], arr[this.offset++], arr[this.offset++]);
        if (transform != null) {
            result.set(transform.getTransformed(result));
        }
        // Skips any run of empty arrays. It stops on an array with data or at the end, so
        // advanceArray() never indexes past the last array.
        while (advanceArray()) {
        }
    }

    /**
     * @return True if array index was advanced.
     */
    private boolean advanceArray() {
        if (this.arrayIndex < this.coordinates.length
                && this.offset >= this.coordinates[this.arrayIndex].length) {
            // Array has been traversed - switch to next array
            this.offset = 0;
            ++this.arrayIndex;
            return this.arrayIndex < this.coordinates.length;
        }
        return false;
    }

    @Override
    public void reset() {
        this.arrayIndex = 0;
        this.offset = 0;
        while (advanceArray()) {
        }
    }

    @Override
    public int size() {
        // Fixed at construction; it does not shrink as points are read.
        return this.pointCount;
    }
}
