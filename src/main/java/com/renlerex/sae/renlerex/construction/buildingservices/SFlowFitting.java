package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Distribution flow element imported from the IFC class of the same name; adds no members.
 */
@ExtensionInterface
public class SFlowFitting extends SDistributionFlowElement
{
    static final long serialVersionUID = 1773819891655697972L;
}
