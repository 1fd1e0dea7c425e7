package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowFitting kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SPipeFitting extends SFlowFitting
{
    static final long serialVersionUID = 1224183509047013358L;
}
