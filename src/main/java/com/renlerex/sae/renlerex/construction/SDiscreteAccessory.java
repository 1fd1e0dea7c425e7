package com.renlerex.sae.renlerex.construction;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcDiscreteAccessory schema class; the volume comes from SElement.
 */
@ExtensionInterface
public class SDiscreteAccessory extends SElement
{
    static final long serialVersionUID = 2563454059681757043L;
}
