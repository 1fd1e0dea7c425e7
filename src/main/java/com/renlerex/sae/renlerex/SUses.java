/*
 * Declares a directed relation subtype adding nothing but its serialization identity.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SUses
    extends SDirectedRelation
{    
    //CHECKSTYLE:OFF
    static final long serialVersionUID = 1409899268160759962L;
    //CHECKSTYLE:ON
}
