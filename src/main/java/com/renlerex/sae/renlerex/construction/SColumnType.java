/*
 * Declares a column type that adds nothing to SType apart from its own serial version.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SColumnType extends SType
{
    static final long serialVersionUID = 5616208888722442129L;

}
