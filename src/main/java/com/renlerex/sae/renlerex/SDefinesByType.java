package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a type object to the occurrences it defines (IfcRelDefinesByType).
 */
@ExtensionInterface
public class SDefinesByType extends SDirectedRelation
{
    static final long serialVersionUID = 3597748299284954216L;
}
