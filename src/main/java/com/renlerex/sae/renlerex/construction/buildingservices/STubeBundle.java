package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * EnergyConversionDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class STubeBundle extends SEnergyConversionDevice
{
    static final long serialVersionUID = 1908118610975978286L;
}
