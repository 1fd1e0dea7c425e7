package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowMovingDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SFan extends SFlowMovingDevice
{
    static final long serialVersionUID = 412143237974240655L;
}
