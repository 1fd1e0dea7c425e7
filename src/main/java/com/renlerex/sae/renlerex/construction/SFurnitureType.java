package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Type object of furniture; adds no members.
 */
@ExtensionInterface
public class SFurnitureType extends SType
{
    static final long serialVersionUID = 3856206366506249632L;
}
