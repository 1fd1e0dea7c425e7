/*
 * Directed relation type that adds nothing beyond DirectedRelation except its serialization
 * identifier.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class Refers extends DirectedRelation
{
    
    static final long serialVersionUID = -8184857361694501566L;

}
