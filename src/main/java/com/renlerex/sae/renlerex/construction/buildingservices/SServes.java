package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.sae.renlerex.SDirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a building services system to the buildings it serves (IfcRelServicesBuildings).
 */
@ExtensionInterface
public class SServes extends SDirectedRelation
{
    static final long serialVersionUID = 905542032820856145L;
}
