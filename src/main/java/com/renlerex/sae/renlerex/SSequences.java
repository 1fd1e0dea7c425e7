/*
 * Declares a directed relation type whose only member is its serialization identity.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SSequences
    extends SDirectedRelation
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = -2278076197843715957L;
    //CHECKSTYLE:ON
}
