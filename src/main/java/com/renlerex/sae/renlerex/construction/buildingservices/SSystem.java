package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Building services system (IfcSystem): a group of distribution elements.
 */
@ExtensionInterface
public class SSystem extends SGroup
{
    static final long serialVersionUID = 1014295853471980811L;
}
