package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * EnergyConversionDevice kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SBoiler extends SEnergyConversionDevice
{
    static final long serialVersionUID = 1905886387112687185L;
}
