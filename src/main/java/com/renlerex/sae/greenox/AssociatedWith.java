package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a problem state to the components it is associated with besides the ones it involves.
 */
@ExtensionInterface
public class AssociatedWith extends DirectedRelation
{
    static final long serialVersionUID = 1013574662027137026L;
}
