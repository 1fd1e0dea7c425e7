package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcElementAssembly schema class: an element made of other elements, which it decomposes into.
 */
@ExtensionInterface
public class SAssembly extends SElement
{
    static final long serialVersionUID = 234428732092431111L;
}
