/*
 * Subclass of SType with its own serialVersionUID and no added fields or behaviour.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SLightFixtureType extends SType
{
    static final long serialVersionUID = 3415939196517148694L;
}
