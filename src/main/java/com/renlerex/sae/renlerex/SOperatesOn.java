/*
 * Declares a directed relation type that adds nothing beyond its serialization identity.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SOperatesOn
    extends SDirectedRelation
{    
    //CHECKSTYLE:OFF
    static final long serialVersionUID = -673496144657781275L;
    //CHECKSTYLE:ON
}
