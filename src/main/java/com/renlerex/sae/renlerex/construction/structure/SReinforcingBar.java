/*
 * A reinforcing bar subtype of SReinforcingElement, adding no fields or behaviour.
 */
package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcReinforcingBar schema class.
 */
@ExtensionInterface
public class SReinforcingBar extends SReinforcingElement
{
    /**
     * Keep this value fixed so earlier serialized bars still load.
     */
    static final long serialVersionUID = 732090816214788701L;
}
