package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.algorithms.TriangleUtils;
import com.renlerex.geometry.vectorcalculus.Vec3;

/**
 * A class representing a 3D triangle. Note that this class should not be used when storing many triangles.
 * It would be better to store all the points of the triangle in single array in that case.
 *
 */
public class Triangle
{
    /** The first vertex of the triangle. */
    public final Vec3 p0 = new Vec3();
    /** The second vertex of the triangle. */
    public final Vec3 p1 = new Vec3();
    /** The third vertex of the triangle. */
    public final Vec3 p2 = new Vec3();

    /**
     * The unit normal of the triangle, set from p0, p1 and p2 by intersectsWithTriangle.
     */
    public final Vec3 normal = new Vec3();

    /**
     * Creates a triangle with all the points given as zeroes.
     */
    public Triangle() { }

    /**
     * Creates a new triangle from the given one.
     * @param trian    the triangle to be copied
     */
    public Triangle(Triangle trian)
    {
        // Copies only the three vertices; the normal of trian is not copied.
        p0.set(trian.p0);
        p1.set(trian.p1);
        p2.set(trian.p2);
    }

    /**
     * Creates a triangle with the given three points.
     * @param vec0    the first vertex of the triangle
     * @param vec1    the second vertex of the triangle
     * @param vec2    third vertex of the triangle
     */
    public Triangle(Vec3 vec0, Vec3 vec1, Vec3 vec2)
    {
        // setPoints is final, so calling it from the constructor cannot run a subclass override on
        // a half-built object.
        setPoints(vec0, vec1, vec2);
    }

    /**
     * Sets the points of the triangle with the given {@code Vec3} objects.
     * @param vec0 the first vertex
     * @param vec1 the second vertex
     * @param vec2 the third vertex
     */
    public final void setPoints(Vec3 vec0, Vec3 vec1, Vec3 vec2)
    {
        p0.set(vec0);
        p1.set(vec1);
        p2.set(vec2);
    }

    /**
     * Sets the points of the triangle with the given coordinates.
     */
    public final void setPoints(double vec0x, double vec0y, double vec0z, double vec1x, double vec1y, double vec1z,
            double vec2x, double vec2y, double vec2z)
    {
        p0.set(vec0x, vec0y, vec0z);
        p1.set(vec1x, vec1y, vec1z);
        p2.set(vec2x, vec2y, vec2z);
    }

    /**
     * Gets the area of the triangle.
     * @return    the area of the triangle
     */
    public double area()
    {
        return TriangleUtils.triangleArea(p0, p1, p2);
    }

    /**
     * Checks whether the triangle intersects with the ray defined by the given starting point and direction.
     *
     * @param startingPoint the start of the ray
     * @param direction the direction of the ray
     * @param zeroTolerance whether the direction of the ray is checked
     * @return the intersection result
     */
    public char intersectsWithRay(Vec3 startingPoint,
                                  Vec3 direction,
                                  boolean zeroTolerance)
    {
        // Returns the char code of TriangleUtils unchanged; this class gives it no meaning of its
        // own.
        return TriangleUtils.rayTriangleIntersection(startingPoint, direction, p0, p1, p2, null, zeroTolerance);
    }

    /**
     * Checks whether the triangle intersects with given triangle.
     *
     * @param triangle the other triangle
     * @param triangleNormal the normal of the other triangle
     * @param tolerance the tolerance
     * @return the intersection result
     */
    public char intersectsWithTriangle(Vec3[] triangle,
                                       Vec3 triangleNormal,
                                       double tolerance)
    {
        // Wraps the live vertices; no copies are made.
        Vec3[] tri = {p0, p1, p2};
        TriangleUtils.triangleCrossProduct(p0, p1, p2, normal);
        normal.normalize();
        return TriangleUtils.triangleTriangleCross3d(
            tri, triangle, normal, triangleNormal, tolerance);
    }

    /**
     * Finds the closest point to the triangle from the given point. The
     * result is stored in the {@code result} vector.
     *
     * @return the square of the distance between the given point and closest point
     */
    public double distanceFromPointSqr(Vec3 point, Vec3 result)
    {
        // Overwrites result with the closest point. The return value is squared, e.g. 4.0 for a
        // distance of 2.
        return TriangleUtils.trianglePointDistanceSqr(p0, p1, p2, point, result);
    }
}
