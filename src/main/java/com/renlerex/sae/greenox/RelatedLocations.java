package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a problem to the locations (spaces, storeys) it lies in.
 */
@ExtensionInterface
public class RelatedLocations extends DirectedRelation
{
    static final long serialVersionUID = 1137961115658925593L;
}
