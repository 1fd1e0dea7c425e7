package com.renlerex.sae.geometry;

import com.renlerex.sai.geometry.ITransform;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class TransformationMatrix
    extends javax.media.j3d.Transform3D
    implements ITransform, Serializable
{

    static final long serialVersionUID = 5335587040697505862L;

    /**
     * Image version on stream (used by serialization)
     */
    private short versionOnStream = 1;

    /** Scratchpad vectors, for avoiding temporary objects */

    private static final Vector3d scratchVector = new Vector3d();
    private static final Vector3d scratchVector2 = new Vector3d();

    /**
     * These four static scratch objects are shared by every instance and thread. Use them only
     * while holding the lock on scratchVector, as epsilonEquals does.
     */
    private static final Matrix3d scratchMatrix = new Matrix3d();
    private static final Matrix3d scratchMatrix2 = new Matrix3d();

    public TransformationMatrix()
    {
        super();
    }

    public TransformationMatrix(double[] data)
    {
        super(data);
    }

    public TransformationMatrix(Quat4d quat, Vector3d vec, double scale)
    {
        super(quat, vec, scale);
    }

    public TransformationMatrix(Transform3D t)
    {
        super(t);
    }

    public TransformationMatrix(Matrix3d matrix, Vector3d vec, double scale)
    {
        super(matrix, vec, scale);
    }

    public TransformationMatrix(Matrix3d matrix, Tuple3d vec, double scale)
    {
        this(matrix, new Vector3d(vec.x, vec.y, vec.z), scale);
    }

    public TransformationMatrix(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis)
    {
        super();
        setRotation(xAxis, yAxis, zAxis);
    }

    public void setRotation(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis)
    {
        Matrix3d matrix = new Matrix3d();
        matrix.setColumn(0, xAxis);
        matrix.setColumn(1, yAxis);
        matrix.setColumn(2, zAxis);
        setRotation(matrix);
    }

    /**
     * Composes onto the current transform rather than replacing it. Each rotation is
     * right-multiplied in array order, so the last entry acts on points first. An empty array
     * leaves the matrix unchanged.
     */
    public void setRotation(Rotation[] rots)
    {
        Transform3D temp = new Transform3D();
        temp.setIdentity();
        for (int i = 0; i < rots.length; ++i) {
            // axis 0 = X, 1 = Y, 2 = Z
            switch (rots[i].axis) {
                case 0:
                    temp.rotX(rots[i].rotation);
                    break;
                case 1:
                    temp.rotY(rots[i].rotation);
                    break;
                case 2:
                    temp.rotZ(rots[i].rotation);
                    break;
            }
            this.mul(temp);
        }
    }

    public void setLocation(double x, double y, double z)
    {
        setTranslation(new Vector3d(x, y, z));
    }

    public Point getLocation()
    {
        Vector3d vec = new Vector3d();
        get(vec);
        return new Point(vec);
    }

    public boolean isIdentity()
    {
        return isIdentity(this);
    }

    /**
     * Tests whether the given matrix is an identity matrix, i.e. it has no translation, rotation
     * or scaling.
     */
    public static final boolean isIdentity(Transform3D matrix)
    {
        // The type bit with value 2 is set if the transform is the identity
        return (matrix.getType() & 2) != 0;
    }

    public void setScale(double scaleX, double scaleY, double scaleZ)
    {
        setScale(new Vector3d(scaleX, scaleY, scaleZ));
    }

    /**
     * Writes the 16 matrix values in row-major order after the default fields, and readObject
     * reads them back from that same position.
     */
    private void writeObject(ObjectOutputStream out)
    {
        try {
            out.defaultWriteObject();
            double[] m = new double[16];
            this.get(m);
            out.writeObject(m);
        } catch (Throwable e) {
            // Rethrows IOException and similar checked exceptions unchanged, since this method
            // declares none.
            throw sneakyThrow(e);
        }
    }

    private void readObject(ObjectInputStream in)
    {
        try {
            // defaultReadObject restores versionOnStream first. Only a version 1 stream carries
            // the trailing matrix array.
            in.defaultReadObject();
            // Read transformation
            if (versionOnStream == 1) {
                this.set((double[]) in.readObject());
            }
            // Reset to the current format, so a later writeObject labels the stream as version 1.
            versionOnStream = 1;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * vec2 becomes column 0 (X), vec1 × vec2 column 1 and vec1 column 2 (Z), with vec3 as the
     * translation. getRefDirection and getAxis read columns 0 and 2 back. The first two arguments
     * must be Point instances or the cast fails, and the axes are stored without normalizing.
     */
    @Override
    public void set(IVector vec1, IVector vec2, IVector vec3)
    {
        Vector3d v1 = new Vector3d((Point) vec1);
        Vector3d v2 = new Vector3d((Point) vec2);
        Vector3d v1CrossV2 = new Vector3d();
        v1CrossV2.cross(v1, v2);
        double[] data =
            new double[] {v2.x, v1CrossV2.x, v1.x, vec3.x(), v2.y, v1CrossV2.y, v1.y, vec3.y(), v2.z,
                    v1CrossV2.z, v1.z, vec3.z(), 0, 0, 0, 1};
        set(data);
    }

    @Override
    public void setOriginTransformation(ITransform origin)
    {
        // Stub
    }

    /**
     * Column 2 of the row-major array: indices 2, 6 and 10.
     */
    @Override
    public IVector getAxis()
    {
        double[] matrix = new double[16];
        get(matrix);
        return new Point(matrix[2], matrix[6], matrix[10]);
    }

    /**
     * Column 0 of the row-major array: indices 0, 4 and 8.
     */
    @Override
    public IVector getRefDirection()
    {
        double[] matrix = new double[16];
        get(matrix);
        return new Point(matrix[0], matrix[4], matrix[8]);
    }

    /**
     * Column 3 of the row-major array: indices 3, 7 and 11.
     */
    @Override
    public IVector getTranslation()
    {
        double[] matrix = new double[16];
        get(matrix);
        return new Point(matrix[3], matrix[7], matrix[11]);
    }

    @Override
    public IObject getObjectParent()
    {
        return null;
    }

    @Override
    public ITransform getOriginTransformation()
    {
        return null;
    }

    /**
     * Checks whether the input TransformationMatrix can be converted into this TransformationMatrix
     * in the epsilon neighborhood.
     * 
     * @param t1 the TransformationMatrix to be compared;
     * @param epsRotation the allowed difference for one of the elements;
     * @param epsTranslation the allowed difference for one component of the translations of the
     *            2 transformation matrices
     * @return true if the input TransformationMatrix can be converted into this TransformationMatrix
     *         in the epsilon neighborhood, false otherwise
     */
    public boolean epsilonEquals(
        TransformationMatrix t1,
        double epsRotation,
        double epsTranslation)
    {
        // A null argument is never equal.
        if (t1 == null) {
            return false;
        }
        // The scratch objects are shared, so access to them is synchronized
        synchronized (scratchVector) {
            get(scratchVector);
            t1.get(scratchVector2);

            // Translation is compared first, so a mismatch skips reading the matrices. Each
            // component may differ by at most epsTranslation.
            if (!scratchVector.epsilonEquals(scratchVector2, epsTranslation))
                return false;

            get(scratchMatrix);
            // Only the 3x3 part returned by get(Matrix3d) is compared, element by element within
            // epsRotation.
            t1.get(scratchMatrix2);

            return scratchMatrix.epsilonEquals(scratchMatrix2, epsRotation);
        }
    }

    /** Rethrows the given throwable without requiring it to be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
