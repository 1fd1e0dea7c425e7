package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from an actor to the spaces or objects it occupies (IfcRelOccupiesSpaces).
 */
@ExtensionInterface
public class SOccupiesSpaces extends SDirectedRelation
{
    static final long serialVersionUID = 929157889486404417L;
}
