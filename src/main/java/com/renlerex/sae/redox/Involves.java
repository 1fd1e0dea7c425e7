package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * 
 * The Involves class defines a relation for Issue class.<br>
 * It goes only from Issue end, towards Entity
 *
 */
@ExtensionInterface
public class Involves extends DirectedRelation
{
    /**
     * Changing this makes previously serialized Involves relations unreadable.
     */
    static final long serialVersionUID = -2478988094947520947L;
}
