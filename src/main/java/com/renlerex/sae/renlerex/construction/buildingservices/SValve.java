package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowController kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SValve extends SFlowController
{
    static final long serialVersionUID = 1907463153637580729L;
}
