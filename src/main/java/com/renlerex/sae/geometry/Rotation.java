package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A rotation about one coordinate axis, as TransformationMatrix.setRotation(Rotation[]) composes
 * them.
 */
@ExtensionInterface
public class Rotation
{
    /**
     * The axis: 0 = x, 1 = y, 2 = z.
     */
    public final int axis;

    /**
     * The angle in radians.
     */
    public final double rotation;

    public Rotation(int axis, double rotation)
    {
        this.axis = axis;
        this.rotation = rotation;
    }
}
