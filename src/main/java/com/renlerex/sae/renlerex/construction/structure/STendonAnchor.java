/*
 * A tendon anchor subtype of SReinforcingElement, adding no fields or behaviour.
 */
package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcTendonAnchor schema class.
 */
@ExtensionInterface
public class STendonAnchor extends SReinforcingElement
{
    /**
     * Keep fixed so earlier serialized anchors still load.
     */
    static final long serialVersionUID = 378331276804276906L;
}
