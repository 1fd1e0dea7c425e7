package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowTerminal kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SGasTerminal extends SFlowTerminal
{
    static final long serialVersionUID = 3329221728770340766L;
}
