package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.Optional;

/**
 * Immutable triangle in RxRxR.
 */
public interface Triangle3d extends Polygon3d {

    Vector3d getFirstPoint();

    Vector3d getSecondPoint();

    Vector3d getThirdPoint();

    /**
     * @return (second - first) x (third - first): normal to the triangle, of length twice its area
     */
    MVector3d getCrossProduct();

    /**
     * @return True if the ray hits the triangle
     */
    boolean intersects(Ray3d ray);

    /**
     * @return The point where the ray hits the triangle, or empty
     */
    Optional<MVector3d> getIntersectionPoint(Ray3d ray);

    /**
     * @return True if the line passes through the triangle
     */
    boolean intersects(Line3d line);

    /**
     * @return The point where the line passes through the triangle, or empty
     */
    Optional<Vector3d> getIntersectionPoint(Line3d line);

    /**
     * @return True if the two triangles intersect
     */
    boolean intersects(MTriangle3d triangle);
}
