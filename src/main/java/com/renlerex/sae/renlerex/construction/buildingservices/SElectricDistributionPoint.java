package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowController kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SElectricDistributionPoint extends SFlowController
{
    static final long serialVersionUID = 3701792340952418601L;
}
