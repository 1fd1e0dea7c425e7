package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A dialog that lets the user change the value of a property.
 */
@ExtensionInterface
public interface ChangeDialogInterface
{
    /**
     * Shows the dialog and applies the value given.
     *
     * @return true if the value was changed
     */
    boolean showChangeDialog();
}
