package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.LinkedHashSet;

import javax.vecmath.Tuple3d;

/**
 * A set of points that keeps each coordinate triple once, in the order of first insertion.
 *
 * @param <T> The point type
 */
@ExtensionInterface
public class PointSet<T extends Tuple3d> extends LinkedHashSet<T>
{
    static final long serialVersionUID = 1708123453925413907L;

    /**
     * @param initialCapacity The expected number of points
     */
    public PointSet(int initialCapacity)
    {
        super(Math.max(16, initialCapacity));
    }
}
