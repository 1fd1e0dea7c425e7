/*
 * Gives fasteners their own SElement subclass, adding no fields or behaviour to it.
 */
package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcFastener and IfcMechanicalFastener schema class.
 */
@ExtensionInterface
public class SFastener extends SElement
{
    /**
     * Changing this id stops instances serialized earlier from loading.
     */
    static final long serialVersionUID = 2913500327146517089L;
}
