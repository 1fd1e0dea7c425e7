package com.renlerex.sae.renlerex.construction;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcBuildingElementPart schema class; the volume comes from SElement.
 */
@ExtensionInterface
public class SBuildingElementPart extends SElement
{
    static final long serialVersionUID = 849544239503606830L;
}
