/*
 * A tendon subtype of SReinforcingElement, adding no fields or behaviour.
 */
package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcTendon schema class.
 */
@ExtensionInterface
public class STendon extends SReinforcingElement
{
    /**
     * Keep fixed so earlier serialized tendons still load.
     */
    static final long serialVersionUID = 3198751045585199860L;
}
