/*
 * Declares a directed relation type that adds only its own serialization identity.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SProvides extends SDirectedRelation
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = 8742038817574350504L;
    //CHECKSTYLE:ON
}
