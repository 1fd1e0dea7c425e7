package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * <p>
 * This relationship is used to mash Services and Aggregates. It describes the boundaries of a
 * space.
 * <p>
 * Properties: Service.related, Aggregates.relating
 */
@ExtensionInterface
public class SHasBoundaries extends SDirectedRelation{

    /**
     * Kept fixed; changing it makes saved instances of this relation unreadable.
     */
    static final long serialVersionUID = 6756696778427303632L;

}
