package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from an element to the coverings that cover it (IfcRelCoversBldgElements).
 */
@ExtensionInterface
public class SCoversElements extends SDirectedRelation
{
    static final long serialVersionUID = 3788936901591231508L;
}
