/*
 * Marks a beam type and adds only its serialization version to SType.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SBeamType extends SType
{
    static final long serialVersionUID = -4155657377752588428L;
}
