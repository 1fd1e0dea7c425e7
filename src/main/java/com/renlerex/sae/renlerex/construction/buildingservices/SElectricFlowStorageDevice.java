package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowStorageDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SElectricFlowStorageDevice extends SFlowStorageDevice
{
    static final long serialVersionUID = 2841659385000597482L;
}
