package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Hands the input events of the engine's canvas (mouse, keys, wheel, touch and time ticks) to the
 * registered behavior listeners, in the order they were registered.
 */
@ExtensionInterface
public interface EngineEventHandler
{
    void addBehaviorEventListener(BehaviorEventListener listener);
}
