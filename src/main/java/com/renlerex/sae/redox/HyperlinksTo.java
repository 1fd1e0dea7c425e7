package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a {@link Hyperlink} to the items it is attached to.
 */
@ExtensionInterface
public class HyperlinksTo extends DirectedRelation
{
    static final long serialVersionUID = 4485318290775361043L;
}
