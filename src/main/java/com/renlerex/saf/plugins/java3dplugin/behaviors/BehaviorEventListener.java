package com.renlerex.saf.plugins.java3dplugin.behaviors;

import com.renlerex.saf.core.multitouch.TouchGesture;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Receives the input events of the 3D canvas. Mouse events and time ticks go to the listeners in
 * turn until one reports work in progress; the other events reach every listener.
 */
@ExtensionInterface
public interface BehaviorEventListener
{
    void processMouseEvent(MouseEvent current, MouseEvent last);

    void processMouseWheelEvent(MouseWheelEvent event);

    void processKeyEvent(KeyEvent event, KeyEvent lastEvent);

    /**
     * Called on every tick with the milliseconds since the previous one.
     */
    void processElapsedTime(long elapsedTime, MouseEvent lastMouseEvent);

    void processTouchGesture(TouchGesture gesture);

    /**
     * Called when the listener stops being the active one.
     */
    void listenerChanged();

    /**
     * @return true while the listener is busy with an operation, so that the following listeners
     *         do not get the event
     */
    boolean isWorkInProgress();
}
