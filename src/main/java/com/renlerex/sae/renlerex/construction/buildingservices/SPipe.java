package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * FlowSegment kind imported from the IFC type of the same name; adds no members.
 */
@ExtensionInterface
public class SPipe extends SFlowSegment
{
    static final long serialVersionUID = 1757998913015242728L;
}
