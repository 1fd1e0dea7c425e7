package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * The rotation of a local coordinate system: its columns are the local x, y and z axes in world
 * coordinates.
 */
@ExtensionInterface
public class RotationMatrix extends Matrix3d
{
    static final long serialVersionUID = -2755420640541532391L;

    /**
     * Creates the identity rotation.
     */
    public RotationMatrix()
    {
        setIdentity();
    }

    /**
     * Creates the rotation of a placement in the xy plane: the local x axis points along the given
     * reference direction projected to the xy plane, and the local z axis is the world z axis.
     *
     * @param refDirection The x, y (and ignored z) ratios of the reference direction
     */
    public RotationMatrix(double[] refDirection)
    {
        this(new Vector3d(refDirection[0], refDirection[1], 0.0), new Vector3d(0.0, 0.0, 1.0));
    }

    /**
     * Creates the rotation of a local system with the given x axis and z axis; y = z × x. The
     * axes are normalized; x should be orthogonal to z.
     */
    public RotationMatrix(Vector3d xAxis, Vector3d zAxis)
    {
        Vector3d x = new Vector3d(xAxis);
        Vector3d z = new Vector3d(zAxis);
        x.normalize();
        z.normalize();
        Vector3d y = new Vector3d();
        y.cross(z, x);
        setRotation(x, y, z);
    }

    /**
     * Sets the columns to the given axes.
     */
    public void setRotation(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis)
    {
        setColumn(0, xAxis);
        setColumn(1, yAxis);
        setColumn(2, zAxis);
    }
}
