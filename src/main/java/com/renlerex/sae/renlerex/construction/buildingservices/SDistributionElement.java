package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Building services element: the base of every distribution element imported from IFC; adds no members.
 */
@ExtensionInterface
public class SDistributionElement extends SElement
{
    static final long serialVersionUID = 2299838017477797606L;
}
