package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a problem or result item to the presentations and slides it is shown in.
 */
@ExtensionInterface
public class PresentedIn extends DirectedRelation
{
    static final long serialVersionUID = 1265197185372481314L;
}
