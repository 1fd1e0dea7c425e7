package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Whole-part relation: the source is decomposed into the target parts (IfcRelDecomposes, IfcRelAggregates).
 */
@ExtensionInterface
public class SDecomposes extends SDirectedRelation
{
    static final long serialVersionUID = 1140251431678476591L;
}
