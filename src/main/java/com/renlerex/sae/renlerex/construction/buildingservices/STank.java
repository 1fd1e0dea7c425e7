package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowStorageDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class STank extends SFlowStorageDevice
{
    static final long serialVersionUID = 3033471432149994671L;
}
