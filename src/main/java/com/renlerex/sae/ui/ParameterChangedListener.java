package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listener for the changes of rule parameters.
 */
@ExtensionInterface
public interface ParameterChangedListener extends EventListener
{
    void parameterChanged(ParameterChangedEvent event);
}
