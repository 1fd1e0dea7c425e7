package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a product to the spaces it lies in or next to.
 */
@ExtensionInterface
public class SRelatesToSpaces extends SDirectedRelation
{
    static final long serialVersionUID = 519786243620280846L;
}
