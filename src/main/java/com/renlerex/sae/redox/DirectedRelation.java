package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A convenience generalization of directed relations between Entities.
 * Provides a common base for defining directed relations.
 */
@ExtensionInterface
public class DirectedRelation
    extends Relation
{
    /**
     * Fixed so that serialized relations stay readable when this class changes.
     */
    static final long serialVersionUID = 9146012886979896680L;
}
