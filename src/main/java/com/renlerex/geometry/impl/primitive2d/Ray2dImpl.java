/*
 * Holds a 2D ray as an origin and a unit-length direction, and hands both, together with the other
 * ray's or the box's data, to Ray2dUtils for the intersection tests. The two fields are separate
 * vectors made here and only ever written through set, so the ray never keeps the caller's vector
 * objects.
 */
package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.AABB2d;
import com.renlerex.geometry.primitive2d.MRay2d;
import com.renlerex.geometry.primitive2d.Ray2d;

import java.util.Optional;

public final class Ray2dImpl
        implements MRay2d
{
    private final MVector2d origin;
    private final MVector2d direction;

    public Ray2dImpl(Vector2d origin, Vector2d direction)
    {
        // Fresh vectors are made first so the setters below can write into them; setDirection then
        // also normalizes.
        this.origin = MVector2d.create();
        this.direction = MVector2d.create();
        setOrigin(origin);
        setDirection(direction);
    }

    public void setOrigin(Vector2d origin)
    {
        this.origin.set(origin);
    }

    public void setDirection(Vector2d direction)
    {
        this.direction.set(direction);
        // Normalizing on every set keeps getDirection a unit vector, whatever length the caller
        // passed.
        this.direction.normalize();
    }

    public Vector2d getOrigin()
    {
        return origin;
    }

    public Vector2d getDirection()
    {
        return direction;
    }

    public boolean intersects(Ray2d other)
    {
        // The scratch vector receives the intersection point, which this boolean test throws away.
        return Ray2dUtils.intersect(getOrigin(), getDirection(), other.getOrigin(), other.getDirection(), MVector2d.create());
    }

    public Optional<MVector2d> getIntesectionPoint(Ray2d other)
    {
        MVector2d intersection = MVector2d.create();
        if (!Ray2dUtils.intersect(getOrigin(), getDirection(), other.getOrigin(), other.getDirection(), intersection))
        {
            // No intersection becomes an empty Optional instead of a vector with meaningless
            // coordinates.
            intersection = null;
        }
        return Optional.ofNullable(intersection);
    }

    public boolean intersects(AABB2d box)
    {
        return Ray2dUtils.intersect(getOrigin(), getDirection(), box.getLowerBound(), box.getUpperBound(), true);
    }

    @Override
    public String toString()
    {
        return "Origin: " + origin + ". Direction: " + direction;
    }
}
