package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Deprecated relation from a constraint to the constraints it depends on; rule sets that hold it are reported.
 */
@ExtensionInterface
public class DependsOn extends DirectedRelation
{
    static final long serialVersionUID = 1721360644023189990L;
}
