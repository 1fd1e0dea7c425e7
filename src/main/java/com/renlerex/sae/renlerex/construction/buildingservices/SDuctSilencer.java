package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowTreatmentDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SDuctSilencer extends SFlowTreatmentDevice
{
    static final long serialVersionUID = 33712191547450803L;
}
