package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a gatekeeper constraint to the rules and rule sets that run only when the gatekeeper passes.
 */
@ExtensionInterface
public class KeepsGate extends DirectedRelation
{
    static final long serialVersionUID = 159947176002888619L;
}
