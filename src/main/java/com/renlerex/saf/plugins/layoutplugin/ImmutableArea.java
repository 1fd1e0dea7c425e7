/*
 * Holds a java.awt.geom.Area whose geometry is set only by the constructor. Each of the six
 * overridden in-place operations throws an unchecked exception instead of changing the shape.
 * Callers who need a changed shape must build a new Area from this one.
 */
package com.renlerex.saf.plugins.layoutplugin;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * Every mutating Area operation throws, so a shared instance such as EMPTY_AREA cannot be changed
 * by any holder.
 */
public class ImmutableArea extends Area
{
    /**
     * Built from a new empty Area, so it has no geometry. It can be shared because every
     * overridden mutator below throws.
     */
    public static final ImmutableArea EMPTY_AREA = new ImmutableArea(new Area());

    public ImmutableArea(Shape s)
    {
        super(s);
    }

    @Override
    public void add(Area rhs)
    {
        // Throws before any super call, so this area is left as it was and rhs is never read.
        throw new ImmutableAreaException("Immutable area cannot be added to");
    }

    @Override
    public void intersect(Area rhs)
    {
        throw new ImmutableAreaException("Immutable area cannot be intersected with");
    }

    @Override
    public void exclusiveOr(Area rhs)
    {
        throw new ImmutableAreaException("Immutable area cannot be xored");
    }

    @Override
    public void reset()
    {
        throw new ImmutableAreaException("Immutable area cannot be reset");
    }

    @Override
    public void subtract(Area rhs)
    {
        throw new ImmutableAreaException("Immutable area cannot be subtracted from");
    }

    @Override
    public void transform(AffineTransform t)
    {
        // To get a moved copy, use the inherited createTransformedArea, which returns a new Area.
        throw new ImmutableAreaException("Immutable area cannot be transformed");
    }

    /**
     * Unchecked, so the overrides keep Area's signatures without throws clauses.
     */
    private static class ImmutableAreaException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public ImmutableAreaException(String message)
        {
            super(message);
        }
    }
}
