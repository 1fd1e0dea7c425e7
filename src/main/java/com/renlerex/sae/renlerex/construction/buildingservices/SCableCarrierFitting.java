package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowFitting kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SCableCarrierFitting extends SFlowFitting
{
    static final long serialVersionUID = 17369064157320771L;
}
