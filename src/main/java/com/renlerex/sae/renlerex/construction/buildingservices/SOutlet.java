package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowTerminal kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SOutlet extends SFlowTerminal
{
    static final long serialVersionUID = 1613179467282852027L;
}
