package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listener for the state changes of a view.
 */
@ExtensionInterface
public interface ViewStateChangedListener
    extends EventListener
{
    void viewChanged(ViewStateChangedEvent event);
}
