/*
 * Declares a directed relation type carrying only its own serialization identity.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SVoids
    extends SDirectedRelation
{    
    //CHECKSTYLE:OFF
    static final long serialVersionUID = 4094768345608135909L;
    //CHECKSTYLE:ON
}
