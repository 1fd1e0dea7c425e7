/*
 * Keeps a ray as an origin and a direction held in two vectors that the instance owns. The
 * direction is rescaled to unit length every time it is set, including in the constructor, which
 * goes through the setters. Intersection queries pass these vectors to Ray3dUtils with the ray
 * flag set to true. The getters return the stored vectors themselves, not copies.
 */
package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MRay3d;
import com.renlerex.geometry.primitive3d.Triangle3d;

import java.util.Optional;

/**
 * {@code Ray3d} represents a ray in 3D space. It is represented by an origin point & the direction vector. Direction is
 * automatically normalized to unit length.
 *
 */
public final class Ray3dImpl implements MRay3d {

    private final MVector3d origin = MVector3d.create();
    private final MVector3d direction = MVector3d.create();

    /**
     * Creates a new Ray from given origin and direction vectors
     */
    public Ray3dImpl(Vector3d origin, Vector3d direction) {
        setOrigin(origin);
        setDirection(direction);
    }

    @Override
    public void setOrigin(Vector3d origin) {
        this.origin.set(origin);
    }

    @Override
    public void setDirection(Vector3d direction) {
        this.direction.set(direction);
        // Normalizing here keeps direction at unit length; for example, (0,3,4) is stored as
        // (0,0.6,0.8).
        this.direction.normalize();
    }

    @Override
    public Vector3d getOrigin() {
        return origin;
    }

    @Override
    public Vector3d getDirection() {
        return direction;
    }

    @Override
    public boolean intersects(AABB3d box) {
        return Ray3dUtils.rayBoxIntersects(getOrigin(),
                getDirection(),
                box.getLowerBound(),
                box.getUpperBound(),
                true);
    }

    @Override
    public boolean intersects(Triangle3d triangle) {
        Vector3d p0 = triangle.getFirstPoint();
        Vector3d p1 = triangle.getSecondPoint();
        Vector3d p2 = triangle.getThirdPoint();

        // A scratch vector takes the output point and is then discarded; only the 'i' result code
        // counts as a hit.
        return 'i' == Ray3dUtils.rayTriangleIntersection(getOrigin(),
                getDirection(),
                p0, p1, p2,
                MVector3d.create(),
                true);
    }

    @Override
    public Optional<MVector3d> getIntersectionPoint(Triangle3d triangle) {
        MVector3d result = MVector3d.create();

        Vector3d p0 = triangle.getFirstPoint();
        Vector3d p1 = triangle.getSecondPoint();
        Vector3d p2 = triangle.getThirdPoint();
        if ('i' != Ray3dUtils.rayTriangleIntersection(getOrigin(),
                getDirection(),
                p0, p1, p2,
                result,
                true)) {
            // Any other code drops the output vector, so the returned Optional is empty.
            result = null;
        }

        return Optional.ofNullable(result);
    }

    @Override
    public String toString() {
        return "Origin:" + origin + ". Direction: " + direction;
    }
}
