package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * <p>
 * This relationship is used to mash Bw and GEntity (geometry). It describes the relationship between
 * a building element and its geometry.
 */
@ExtensionInterface
public class SHasGeometry extends DirectedRelation{
    /**
     * Kept fixed; changing it makes saved geometry relations in models unreadable.
     */
    static final long serialVersionUID = 7696636913918422420L;

}
