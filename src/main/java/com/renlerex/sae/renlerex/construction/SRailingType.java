package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Type object of railings; adds no members.
 */
@ExtensionInterface
public class SRailingType extends SType
{
    static final long serialVersionUID = 1621718020164423686L;
}
