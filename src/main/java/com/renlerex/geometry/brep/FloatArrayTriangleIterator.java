package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * TriangleIterator implementation backed by arrays of floating point numbers.
 */
@ExtensionInterface
public final class FloatArrayTriangleIterator extends TriangleIterator {

    /**
     * transforms runs parallel to coordinates: transforms[i] applies to coordinates[i], and null
     * means no transform.
     */
    private final Matrix4d[] transforms;
    private final float[][] coordinates;
    private final int triangleCount;
    private int arrayIndex = 0;
    private int offset = 0;

    // Normal generation
    private MVector3d vertex0 = null;
    private MVector3d vertex1 = null;
    private MVector3d vertex2 = null;
    private MVector3d uArr = null;
    private MVector3d vArr = null;

    /**
     * Construct a TriangleIterator from a coordinate list of nodes and the transformation.
     *
     * @param coordinates Float array of coordinates (x, y, z).
     * @param transforms Coordinate transformation matrix to World axes.
     */
    public FloatArrayTriangleIterator(float[] coordinates, Matrix4d transforms) {
        this.coordinates = new float[][]{coordinates};
        this.transforms = new Matrix4d[]{transforms};
        // Nine floats per triangle, and leftover floats are not counted. Example: 20 floats give 2
        // triangles.
        this.triangleCount = coordinates.length / 9;
        this.replaceIdentityTransforms();
        // Moves past the first array if it is empty, so next() starts on data.
        advanceArray();
    }

    /**
     * Construct a TriangleIterator from coordinate lists of nodes and the transformation.
     *
     * @param coordinates Array of float arrays of coordinates (x, y, z).
     * @param transforms Array of coordinate transformation matrices to World axes.
     */
    public FloatArrayTriangleIterator(float[][] coordinates, Matrix4d[] transforms) {
        // Both arrays are stored without copying, so replaceIdentityTransforms() writes null into
        // the caller's transforms array.
        this.coordinates = coordinates;
        this.transforms = transforms;

        int count = 0;
        for (float[] coords : this.coordinates) {
            count += coords.length / 9;
        }
        this.triangleCount = count;
        this.replaceIdentityTransforms();
        while (advanceArray()) {
        }
    }

    /**
     * Construct a TriangleIterator from coordinate lists of nodes and the transformation.
     * @param coordinates List of float arrays of coordinates (x, y, z).
     * @param transforms List of coordinate transformation matrices to World axes.
     */
    public FloatArrayTriangleIterator(List<float[]> coordinates, List<MMatrix4d> transforms) {
        // toArray copies into new arrays, so the identity replacement leaves the caller's lists
        // untouched.
        this.coordinates = coordinates.toArray(new float[coordinates.size()][]);
        this.transforms = transforms.toArray(new MMatrix4d[transforms.size()]);

        int count = 0;
        for (float[] coords : this.coordinates) {
            count += coords.length / 9;
        }
        this.triangleCount = count;
        this.replaceIdentityTransforms();
        while (advanceArray()) {
        }
    }

    /**
     * Replaces identity transforms with nulls.
     */
    private void replaceIdentityTransforms() {
        // A null entry lets next() skip the three matrix multiplies.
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
    public void next(MVector3d vertex0, MVector3d vertex1, MVector3d vertex2) {
        float[] arr = this.coordinates[this.arrayIndex];
        Matrix4d transform = this.transforms[this.arrayIndex];
        // Arguments are evaluated left to right, so each line reads one xyz triple in order; the
        // three lines together consume 9 floats.
        vertex0.set(arr[this.offset++], arr[this.offset++], arr[this.offset++]);
        vertex1.set(arr[this.offset++], arr[this.offset++], arr[this.offset++]);
        vertex2.set(arr[this.offset++], arr[this.offset++], arr[this.offset++]);
        if (transform != null) {
            vertex0.set(transform.getTransformed(vertex0));
            vertex1.set(transform.getTransformed(vertex1));
            vertex2.set(transform.getTransformed(vertex2));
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
    public double next(MVector3d normal) {
        // Scratch vectors are created on first use and reused by every later call on this
        // instance, so concurrent calls would overwrite each other's values.
        if (vertex0 == null) {
            vertex0 = MVector3d.create();
            vertex1 = MVector3d.create();
            vertex2 = MVector3d.create();
            uArr = MVector3d.create();
            vArr = MVector3d.create();
        }
        // Vertices go into this instance's own vectors, so the caller receives only the normal and
        // the area.
        next(vertex0, vertex1, vertex2);
        uArr.set(vertex1);
        uArr.subtract(vertex0);
        vArr.set(vertex2);
        vArr.subtract(vertex0);
        normal.set(uArr);
        // The normal is (v1−v0)×(v2−v0), so its direction follows the vertex winding. Example:
        // (0,0,0), (1,0,0), (0,1,0) give cross (0,0,1), length 1 and area 0.5.
        normal.cross(vArr);
        double magnitude = normal.getLengthSquared();
        // Checking the squared length first avoids dividing by zero when normalizing.
        if (magnitude > 0) {
            magnitude = Math.sqrt(magnitude);
            normal.scale(1 / magnitude);
            // Surface area is half the magnitude of the cross product
            return 0.5 * magnitude;
        }
        // Collinear points, which do not form a proper triangle at least in this precision of
        // floating point numbers. Use a default normal and zero area.
        normal.set(0, 0, 1);
        return 0;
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
        // Fixed at construction; it does not shrink as triangles are read.
        return this.triangleCount;
    }
}
