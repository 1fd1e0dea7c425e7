/*
 * Subclass of SType adding only a serialVersionUID, with no fields or methods of its own.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SObjectType extends SType
{
    static final long serialVersionUID = -8076221652637190607L;
}
