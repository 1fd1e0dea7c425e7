package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Type object of stairs; adds no members.
 */
@ExtensionInterface
public class SStairType extends SType
{
    static final long serialVersionUID = 2720490166079097245L;
}
