package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * <p>
 * This relationship is used to mash PROXY and PROXY. It describes the a container object that behaves like a
 * layer in a wall or a tile in a floor.
 * <p>
 * Properties: NestedObjects.related, Nests.relating
 */
@ExtensionInterface
public class SNests extends SDirectedRelation{

    /**
     * Kept fixed; changing it makes saved instances of this relation unreadable.
     */
    static final long serialVersionUID = -1167512428131826323L;

}
