package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A BoundingBox is a simplified Box.
 */
@ExtensionInterface
public class BoundingBox extends Box
{
    static final long serialVersionUID = -22123398176888909L;
    
    /**
     * Creates a BoundingBox entity whose owner is the Entity 'owner'.
     */
    public BoundingBox(Entity owner)
    {
        // The owner goes straight to Box; this class adds nothing but its serialVersionUID.
        super(owner);
    }

}
