package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * What pasting the item of an ObjectTransferableWrapper does: a cut item is moved by its first
 * paste; a copied item, or a cut one already pasted, is cloned.
 */
@ExtensionInterface
public enum ObjectTransferableWrapperStateEnumeration
{
    CUT_BUT_NOT_PASTED,
    CUT_AND_PASTED_ONCE_OR_COPIED
}
