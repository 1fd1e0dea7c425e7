/*
 * Declares a directed relation subtype with no fields or methods beyond its serialization
 * identity.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SSeparatesSpaces extends SDirectedRelation
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = 6015172572809215247L;
    //CHECKSTYLE:ON
}
