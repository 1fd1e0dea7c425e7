package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Type object of buildings; adds no members.
 */
@ExtensionInterface
public class SBuildingType extends SType
{
    static final long serialVersionUID = 2900201473916554800L;
}
