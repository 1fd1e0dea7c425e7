package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.PointListProperty;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * SGridAxis represents an instance of the IFC GridAxis entity.
 *
 */
@ExtensionInterface
public class SGridAxis extends SProduct
{
    private static final long serialVersionUID = 3835158376106439221L;

    /**
     * Points of this axis' curve.
     */
    public PointListProperty curve = new PointListProperty(this);
}
