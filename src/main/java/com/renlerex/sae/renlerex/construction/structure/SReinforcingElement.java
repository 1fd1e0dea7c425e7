package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcReinforcingElement schema class: the base of the reinforcement classes.
 */
@ExtensionInterface
public class SReinforcingElement extends SElement
{
    static final long serialVersionUID = 226331513663790595L;
}
