package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

//////////////////////////////////////////////////////////////////////////////////////
/**
 * A relation between a building element and an opening.
 */
//////////////////////////////////////////////////////////////////////////////////////

@ExtensionInterface
public class SPartiallyVoids extends SDirectedRelation
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = -2536745703256775752L;
    //CHECKSTYLE:ON
}
