package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.saf.plugins.java3dplugin.EngineEventHandler;
import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

/**
 * The event handler of the stub engine. The stub has no canvas that sends input, so the listeners
 * are only kept.
 */
@ExtensionInterface
final class StubEventHandler implements EngineEventHandler {

    private final ArrayList<BehaviorEventListener> listeners = new ArrayList<>();

    @Override
    public void addBehaviorEventListener(BehaviorEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
