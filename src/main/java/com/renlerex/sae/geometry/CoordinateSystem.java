/*
 * Stores a local transformation as a nullable row-major 4x4 array and an optional origin that
 * links to a parent coordinate system. A null array stands for identity; the setters keep it null
 * until a non-identity value arrives and then allocate an identity array and overwrite it.
 * getGlobalTransformation walks the origin chain, pre-multiplying each ancestor's matrix onto the
 * local one. Custom deserialisation accepts streams that carry either a "matrix" array or a
 * "transformation" object and rebuilds the array from either.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sai.geometry.ITransform;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * CoordinateSystem represents a transformation in G-Space.
 */
@SuppressWarnings("serial")
@ExtensionInterface
public class CoordinateSystem extends Entity implements ITransform {
    static final long serialVersionUID = -1020113915299487732L;

    /**
     * Shared identity used only for comparisons, so identity input can leave matrix null.
     */
    private static final TransformationMatrix identityMatrix = new TransformationMatrix();

    /**
     * The transformation as a 4x4 matrix in row-major order. While the identity transformation is used, this field
     * stays null, so the array is only created when needed.
     */
    private double[] matrix = null;

    /**
     * Link to the coordinate system this one is expressed in; null ends the chain.
     */
    public ObjectProperty<CoordinateSystem> origin = new ObjectProperty<>(this);

    public CoordinateSystem(Entity parent) {
        super(parent);
    }

    public CoordinateSystem(Entity parent, CoordinateSystem origin) {
        super(parent);
        this.origin.setValue(origin, true);
    }

    public CoordinateSystem(Entity parent, TransformationMatrix matrix) {
        super(parent);
        setTransformation(matrix);
    }

    /**
     * Reads the coordinateSystem from the stream
     */
    private void readObject(ObjectInputStream stream) {
        try {
            ObjectInputStream.GetField fields = stream.readFields();

            // The origin is always restored; the matrix comes from whichever of the two field
            // names the stream's class description declares.
            origin = (ObjectProperty<CoordinateSystem>) fields.get("origin", null);

            ObjectStreamClass fieldInfo = fields.getObjectStreamClass();
            if (fieldInfo.getField("matrix") != null) {
                matrix = (double[]) fields.get("matrix", null);
            }
            else if (fieldInfo.getField("transformation") != null) {
                TransformationMatrix readingMatrix = (TransformationMatrix) fields.get("transformation", null);
                // An identity or missing transformation leaves matrix null, which keeps the
                // invariant that a null array means identity.
                if (readingMatrix != null && !identityMatrix.equals(readingMatrix)) {
                    matrix = newIdentityMatrix();
                    readingMatrix.get(matrix);
                }
            }

        }
        catch (Throwable throwable) {
            // Rethrows any failure, checked or not, without declaring it, because readObject's
            // signature here declares no exceptions.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Return the transformation matrix which transforms geometry from it parent coordinatesystem to this coordinate
     * system. This calculation does not consider the origins transformation.
     */
    public TransformationMatrix getTransformation() {
        // Returns a new object each time, so changing the result does not change this coordinate
        // system.
        return matrix != null ? new TransformationMatrix(matrix) : new TransformationMatrix();
    }

    /**
     * Returns the transformation of this coordinate system multiplied by the transformations of all its origins.
     */
    public TransformationMatrix getGlobalTransformation() {
        if (isDeleted()) {
            System.err.println("Deleted coordinate system " + this);
            return new TransformationMatrix();
        }

        Property last = Property.getCurrentProperty();
        // The result starts with the local transformation, and each ancestor is applied on the
        // left; for example a local shift of (1,0,0) under an origin shifted by (0,2,0) gives a
        // global shift of (1,2,0).
        TransformationMatrix accMatrix = getTransformation();
        CoordinateSystem child = this;
        CoordinateSystem parent = origin.getValue();

        Property.setCurrentProperty(origin);
        try {
            if (this == parent) {
                System.err.println("Ignoring loop in origin of " + this);
            }
            else {
                // The walk stops at a null origin, or when a parent equals the node just visited;
                // parents with a null matrix are identity and are skipped.
                while (parent != null) {
                    if (child == parent) {
                        System.err.println("Ignoring loop in origin of " + child);
                        break;
                    }
                    else {
                        if (parent.matrix != null) {
                            accMatrix.mul(parent.getTransformation(), accMatrix);
                        }
                        child = parent;
                        if (parent.origin != null) {
                            parent = parent.origin.getValue();
                        }
                        else {
                            System.err.println("Error in getGlobalTransformation() of " + getParent() + " Origin of "
                                + parent + " is null. Parent is " + parent.getParent());
                            parent = null;
                        }

                        Property.setCurrentProperty(child.origin);
                    }
                }
            }
        }
        finally {
            // Restores the current property that was active before the walk, even if an exception
            // is thrown.
            Property.setCurrentProperty(last);
        }
        return accMatrix;
    }

    @Override
    public void set(IVector origin, IVector ref1, IVector ref2) {
    }

    public void setLocation(double x, double y, double z) {
        if (matrix == null) {
            // Setting a zero location on an identity system keeps matrix null; any other value
            // allocates the identity array first.
            if (x == 0.0 && y == 0.0 && z == 0.0) {
                return;
            }

            matrix = newIdentityMatrix();
        }
        // Indices 3, 7 and 11 are the last column of rows 0–2 in row-major order, which holds the
        // translation; for (5, 0, 0) only index 3 becomes 5.
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }

    public void setLocation(Point location) {
        setLocation(location.x, location.y, location.z);
    }

    /**
     * Transforms this coordinate system by the specified transformation matrix.
     */
    public void transform(TransformationMatrix t) {
        // Pre-multiplies the stored matrix by t, so t is applied after the existing
        // transformation.
        if (matrix != null) {
            TransformationMatrix m = getTransformation();
            m.mul(t, m);
            m.get(matrix);
            origin.propagateChange(true);
        }
        else if (t != null && !t.isIdentity()) {
            // Allocates the identity array and then recurses, so the first branch does the
            // multiplication; identity input leaves matrix null.
            matrix = newIdentityMatrix();
            transform(t);
        }
    }

    public void setTransformation(TransformationMatrix t) {
        if (matrix == null) {
            if (identityMatrix.equals(t)) {
                return;
            }
            matrix = newIdentityMatrix();
        }
        TransformationMatrix m = getTransformation();
        // Propagates a change and copies t into the array only when the value really differs.
        if (!m.equals(t)) {
            origin.propagateChange(true);
            t.get(matrix);
        }
    }

    @Override
    public IObject getObjectParent() {
        return null;
    }

    @Override
    public IVector getAxis() {
        return null;
    }

    @Override
    public IVector getRefDirection() {
        return null;
    }

    @Override
    public IVector getTranslation() {
        return null;
    }

    @Override
    public ITransform getOriginTransformation() {
        return origin.getValue();
    }

    @Override
    public void setOriginTransformation(ITransform transform) {
    }

    /**
     * Gets the root of this CoordinateSystem.
     *
     * @return The root of this CoordinateSystem
     */
    public CoordinateSystem getRootCoordinateSystem() {
        // Follows origins recursively until one has no origin value; that coordinate system is the
        // root.
        if (origin != null) {
            CoordinateSystem originCS = origin.getValue();
            return (originCS != null) ? originCS.getRootCoordinateSystem() : this;
        }
        return this;
    }

    /**
     * Returns a new identity matrix as a row-major array of 16 values.
     */
    private static double[] newIdentityMatrix() {
        return new double[] { 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast to T lets a checked Throwable pass without the compiler requiring it
        // to be declared.
        throw (T) t;
    }
}
