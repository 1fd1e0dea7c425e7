package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listener for the selection of objects.
 */
@ExtensionInterface
public interface ObjectSelectedListener extends EventListener
{
    void objectSelected(ObjectSelectedEvent event);
}
