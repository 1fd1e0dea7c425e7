package com.renlerex.sae.geometry;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

/**
 * A point (or vector) of the model geometry, in model units.
 */
@ExtensionInterface
public class Point extends Point3d implements IVector
{
    static final long serialVersionUID = 6211350412645432157L;

    public Point()
    {
    }

    public Point(double x, double y, double z)
    {
        super(x, y, z);
    }

    public Point(Tuple3d tuple)
    {
        super(tuple);
    }

    public Point(Tuple3f tuple)
    {
        super(tuple);
    }

    public Point(com.renlerex.geometry.linearalgebra.Vector3d vector)
    {
        super(vector.getX(), vector.getY(), vector.getZ());
    }

    @Override
    public double x()
    {
        return x;
    }

    @Override
    public double y()
    {
        return y;
    }

    @Override
    public double z()
    {
        return z;
    }

    /**
     * @return This point as a new vector of the geometry library
     */
    public MVector3d to3dVector()
    {
        return MVector3d.create(x, y, z);
    }

    /**
     * @return This point projected to the xy plane, as a new vector of the geometry library
     */
    public MVector2d to2dVector()
    {
        return MVector2d.create(x, y);
    }
}
