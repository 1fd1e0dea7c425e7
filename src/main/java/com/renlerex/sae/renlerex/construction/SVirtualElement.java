package com.renlerex.sae.renlerex.construction;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcVirtualElement schema class: a boundary without material, such as a virtual space separator.
 */
@ExtensionInterface
public class SVirtualElement extends SElement
{
    static final long serialVersionUID = 1398254953320058367L;
}
