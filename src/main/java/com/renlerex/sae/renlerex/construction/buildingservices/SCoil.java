package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * EnergyConversionDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SCoil extends SEnergyConversionDevice
{
    static final long serialVersionUID = 3670039083180049383L;
}
