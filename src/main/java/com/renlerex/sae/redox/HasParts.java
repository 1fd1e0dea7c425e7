package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Ownership relation linking an entity to its parts.
 */
@ExtensionInterface
public class HasParts extends DirectedRelation
{
   /**
    * Changing this value makes serialized relations of this type unreadable.
    */
   static final long serialVersionUID = 7344242360317936153L;
}
