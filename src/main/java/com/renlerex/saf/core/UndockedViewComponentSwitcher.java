package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JComponent;

/**
 * A view that, while it is undocked, lends one of its components to the undocked window and takes
 * it back when the view is docked again.
 */
@ExtensionInterface
public interface UndockedViewComponentSwitcher
{
    /** The component that the undocked window shows in place of the view. */
    JComponent getComponentToSwitch();

    /** Puts the switched component back into the view. */
    void restoreComponentPosition();
}
