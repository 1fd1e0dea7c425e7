package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowTreatmentDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SFilter extends SFlowTreatmentDevice
{
    static final long serialVersionUID = 4333608530905166813L;
}
