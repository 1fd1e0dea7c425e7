package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Distribution element that takes part in a flow (a pipe, duct or cable network); adds no members.
 */
@ExtensionInterface
public class SDistributionFlowElement extends SDistributionElement
{
    static final long serialVersionUID = 1946407490241359827L;
}
