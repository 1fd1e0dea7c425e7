/*
 * A reinforcing mesh subtype of SReinforcingElement, adding no fields or behaviour.
 */
package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcReinforcingMesh schema class.
 */
@ExtensionInterface
public class SReinforcingMesh extends SReinforcingElement
{
    /**
     * Keep this value fixed so earlier serialized meshes still load.
     */
    static final long serialVersionUID = 949599322692726531L;
}
