package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * EnergyConversionDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class STransformer extends SEnergyConversionDevice
{
    static final long serialVersionUID = 1527560007401650148L;
}
