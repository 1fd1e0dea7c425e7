/*
 * Type object for coverings that adds only a serialization version to SType.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SCoveringType extends SType
{
    final static long serialVersionUID = -9129317073454324654L;

}
