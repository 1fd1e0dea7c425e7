package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * UVPlane is a parametric plane defined by 2 axes going from a same center point. A point in UV
 * plane can be defined by imposing a 2d vector U and V over the plane which then in turn maps the
 * parametric pair (u,v) to a point in (x, y, z) coordinates.
 */
@ExtensionInterface
public class UVPlane implements Serializable
{
    // center point of is the origin of the U,V system
    private Tuple3d center;
    // Parametric unit vectors U and V
    private Vector3d U;
    private Vector3d V;
    // Angle between U and V
    private double angle;

    static final long serialVersionUID = -3089730466142590400L;

    /**
     * Defines UVPlane with center point, U and V direction points
     */
    public UVPlane(Tuple3d U, Tuple3d center, Tuple3d V)
    {
        // Note the argument order (U, center, V). U and V are stored as unit directions from
        // center toward the given points. Their angle is in radians from 0 to π, and the axes need
        // not be perpendicular.
        this.center = new Vector3d(center);

        // Create the axes u and v
        this.U = new Vector3d(U);
        // A direction point equal to center gives a zero vector, which normalizes to NaN
        // components.
        this.U.sub(center);
        this.U.normalize();
        this.V = new Vector3d(V);
        this.V.sub(center);
        this.V.normalize();

        // compute angle between u and v
        this.angle = this.U.angle(this.V);
    }

    /**
     * Get point in 3d space by given parametric value u, v
     * 
     * @return the 3d point xyz at parametric location u,v.
     */
    public Point getPoint(double u, double v)
    {
        // Returns center + u·U + v·V. E.g. center (0,0,5), U (1,0,0), V (0,1,0) and (u,v) = (2,3)
        // give (2,3,5).
        Vector3d offsetU = new Vector3d(U);
        offsetU.scale(u);

        Vector3d offsetV = new Vector3d(V);
        offsetV.scale(v);

        Point point = new Point(center);
        point.add(offsetU);
        point.add(offsetV);

        return point;
    }

    // Getters

    public double getAngle()
    {
        return angle;
    }

    public Tuple3d getCenter()
    {
        return center;
    }

    /**
     * Returns the stored vector itself. Changing it changes getPoint results but not angle.
     */
    public Vector3d getU()
    {
        return U;
    }

    public Vector3d getV()
    {
        return V;
    }

    public double getVolume()
    {
        return 0;
    }
}
