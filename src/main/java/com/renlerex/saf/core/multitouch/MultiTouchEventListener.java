package com.renlerex.saf.core.multitouch;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listener for the touch gestures on the application window.
 *
 * @see TouchMessageDealer#addMultiTouchEventListener(MultiTouchEventListener)
 */
@ExtensionInterface
public interface MultiTouchEventListener extends EventListener
{
    void onTouchEvent(TouchGesture gesture);
}
