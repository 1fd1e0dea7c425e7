package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MLine3d;
import com.renlerex.geometry.primitive3d.MPlane;
import com.renlerex.geometry.primitive3d.Plane;
import com.renlerex.geometry.primitive3d.Triangle3d;

import java.util.Objects;
import java.util.Optional;

/**
 * Plane given as a point and a normal. Both constructors normalize the normal, but setNormal does
 * not.
 */
public final class MPlaneImpl
        implements MPlane
{
    private Vector3d point;
    private Vector3d normal;

    /**
     * Creates a new 3D-plane defined by a single point inside it, and a surface normal to the
     * plane.
     *
     * @param point  Point inside the plane.
     * @param normal Vector representing the surface normal of the plane.
     * @throws NullPointerException If either one of the input parameters is <code>null</code>.
     */
    public MPlaneImpl(Vector3d point, Vector3d normal)
    {
        this.point = Objects.requireNonNull(point);
        this.normal = Objects.requireNonNull(normal).getNormalized();
        // The length test is done on the argument, not on the normalized vector.
        if (normal.getLength() == 0)
        {
            throw new IllegalArgumentException("The given normal vector must have a non-zero length.");
        }
    }

    /**
     * Creates a plane from three points on the plane.
     *
     * @param triangle3D The points defining the plane.
     */
    public MPlaneImpl(Triangle3d triangle3D)
    {
        Objects.requireNonNull(triangle3D);

        point = triangle3D.getFirstPoint();
        // The triangle's winding fixes which side of the plane is positive.
        normal = triangle3D.getCrossProduct().getNormalized();
    }

    @Override
    public Vector3d getPoint()
    {
        return point;
    }

    @Override
    public Vector3d getNormal()
    {
        return normal;
    }

    public double distanceSquared(Vector3d point)
    {
        double dist = distance(point);
        return dist * dist;
    }

    @Override
    public double distance(Vector3d point)
    {
        return Math.abs(signedDistance(point));
    }

    @Override
    public double signedDistance(Vector3d point)
    {
        // constant is -n·p, so the result is n·x + constant. For normal (0,0,1) and point (0,0,5),
        // the constant is -5 and (1,2,8) gives 3. The result is a true distance only if the normal
        // has unit length.
        double constant = -getNormal().getX() * getPoint().getX()
                - getNormal().getY() * getPoint().getY()
                - getNormal().getZ() * getPoint().getZ();

        return getNormal().getDotProduct(point) + constant;
    }

    public Optional<Double> signedDistance(Vector3d rayOrigin, Vector3d rayDirection)
    {
        // The direction is normalized so that the result t is a length along the ray. Origin +
        // t·direction lies on the plane, and a negative t means the plane is behind the origin.
        double ndotuv = getNormal().getDotProduct(rayDirection.getNormalized());

        // Only an exactly zero dot product counts as parallel.
        if (ndotuv != 0)
        {
            return Optional.of(getNormal().getDotProduct(getPoint().getDifference(rayOrigin)) / ndotuv);
        }
        else
        {
            return Optional.empty();
        }
    }

    public boolean contains(Vector3d point, double tol)
    {
        // Strict comparison, so with tol 0 no point is contained.
        return distance(point) < tol;
    }

    public MVector3d projectPointOnPlane(Vector3d p)
    {
        MVector3d pvector = MVector3d.create(p.getX() - getPoint().getX(), p.getY() - getPoint().getY(), p.getZ() - getPoint().getZ());
        MVector3d proj = MVector3d.create(getNormal());
        // Removes the normal component: p - (n·(p - q))n, where q is the plane point. This assumes
        // a unit normal.
        proj.scale(getNormal().getDotProduct(pvector));

        return MVector3d.create(p.getX() - proj.getX(), p.getY() - proj.getY(), p.getZ() - proj.getZ());
    }

    public Optional<Vector3d> projectPointOnPlane(Vector3d rayOrigin, Vector3d rayDirection)
    {
        if (contains(rayOrigin, 0.0))
        {
            return Optional.of(MVector3d.create(rayOrigin));
        }

        // rayDirection is parallel to the plane
        double ndotuv = getNormal().getDotProduct(rayDirection.getNormalized());
        if (ndotuv == 0)
        {
            return Optional.empty();
        }

        // Same ray parameter t as in signedDistance(rayOrigin, rayDirection).
        double coefficient = getPoint().getDifference(rayOrigin).getDotProduct(getNormal()) / ndotuv;

        return Optional.of(rayOrigin.getSum(rayDirection.getNormalized().getScaled(coefficient)));
    }

    public Optional<MLine3d> intersection(Plane plane)
    {
        // Only normals that are exactly equal or exactly opposite on every axis are caught here.
        if ((getNormal().getX() == plane.getNormal().getX()
                && getNormal().getY() == plane.getNormal().getY()
                && getNormal().getZ() == plane.getNormal().getZ())
                || (getNormal().getX() == -plane.getNormal().getX()
                && getNormal().getY() == -plane.getNormal().getY()
                && getNormal().getZ() == -plane.getNormal().getZ()))
        {
            return Optional.empty(); // the planes are parallel.
        }

        double thisPlanePointDotNormal = getNormal().getDotProduct(getPoint());
        double otherPlanePointDotNormal = plane.getNormal().getDotProduct(plane.getPoint());
        double dotProductNormals = getNormal().getDotProduct(plane.getNormal());

        MVector3d direction = getNormal().getCrossProduct(plane.getNormal());
        // The line's point is a·n1 + b·n2, with a = (h1 - h2·d)/(1 - d²) and b = (h2 - h1·d)/(1 -
        // d²), where h = n·p and d = n1·n2.
        double thisScalar = (thisPlanePointDotNormal - otherPlanePointDotNormal * dotProductNormals) / (1 - dotProductNormals * dotProductNormals);
        double otherScalar = (otherPlanePointDotNormal - thisPlanePointDotNormal * dotProductNormals) / (1 - dotProductNormals * dotProductNormals);

        Vector3d tempThis = getNormal().getScaled(thisScalar);
        MVector3d tempOther = plane.getNormal().getScaled(otherScalar);
        // The second point is the first point offset by n1 × n2, which gives the line its
        // direction.
        return Optional.of(MLine3d.create(tempThis.getSum(tempOther), tempThis.getSum(tempOther).getSum(direction)));
    }

    public double dihedralAngle(Plane plane)
    {
        return getNormal().getAngle(plane.getNormal());
    }

    /**
     * Sets the point of the plane.
     *
     * @param newPoint Point of the plane.
     */
    public void setPoint(Vector3d newPoint)
    {
        point = newPoint;
    }

    /**
     * Sets the normal of the plane.
     *
     * @param newNormal Normal of the plane.
     */
    public void setNormal(Vector3d newNormal)
    {
        // Stored as given, without normalizing. The distance and projection formulas scale with
        // the length of this vector.
        normal = newNormal;
    }
}
