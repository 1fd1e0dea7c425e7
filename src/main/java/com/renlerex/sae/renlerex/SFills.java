package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * <p>
 * This relationship is used to mash VOIDS_AND_FILLS. It describes an opening (usually in a
 * building element) filled with another element, usually a window or a door in a wall.
 * <p>
 * Properties: Filled.related, Fills.relating
 */
@ExtensionInterface
public class SFills extends SDirectedRelation{

    /**
     * Kept fixed; changing it makes previously saved instances of this relation unreadable.
     */
    static final long serialVersionUID = 8736240163767528973L;

}
