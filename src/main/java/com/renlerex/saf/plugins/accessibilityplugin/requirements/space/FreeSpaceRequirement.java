package com.renlerex.saf.plugins.accessibilityplugin.requirements.space;

import com.renlerex.saf.plugins.accessibilityplugin.requirements.AbstractLayoutRequirement;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A requirement of free floor space in a space, with one main dimension: the diameter of a
 * circle, or the width of a corridor, or the length of a rectangle.
 */
@ExtensionInterface
public abstract class FreeSpaceRequirement
    extends AbstractLayoutRequirement
{
    private static final long serialVersionUID = 2361794650278914157L;

    private double dimension;

    protected FreeSpaceRequirement()
    {
    }

    /**
     * Creates a copy of the given requirement.
     */
    protected FreeSpaceRequirement(FreeSpaceRequirement other)
    {
        super(other);
        this.dimension = other.dimension;
    }

    /** @return the main dimension of the required free space, in mm */
    public double getDimension()
    {
        return dimension;
    }

    public void setDimension(double dimension)
    {
        this.dimension = dimension;
    }
}
