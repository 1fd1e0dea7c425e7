/*
 * Passes AWT mouse, mouse-wheel and key events, multi-touch gestures from the shared
 * TouchMessageDealer, and a timer tick every 10 ms to an ordered list of BehaviorEventListeners.
 * Nothing reaches the listeners until enable() is called, and disable() stops delivery again.
 * Mouse events and ticks stop at the first listener that reports work in progress, so listeners
 * registered earlier take priority; key, wheel and touch events go to every listener. The
 * dispatcher keeps the previous mouse and key events so listeners can compare them with the
 * current ones.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.renlerex.saf.core.multitouch.MultiTouchEventListener;
import com.renlerex.saf.core.multitouch.TouchGesture;
import com.renlerex.saf.core.multitouch.TouchMessageDealer;
import com.renlerex.saf.plugins.java3dplugin.EngineEventHandler;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Receives mouse and keyboard events and periodic processElapsedTime events and passes it to a list of BehaviorEventListeners.
 */
@ExtensionInterface
public final class InputEventDispatcher implements MultiTouchEventListener, EngineEventHandler, KeyListener, MouseListener,
        MouseMotionListener, MouseWheelListener
{
    /**
     * Registration order sets priority for the mouse and tick loops that break early; the loops
     * re-read size() on every step.
     */
    private final Vector<BehaviorEventListener> listeners;
    /**
     * Handed to listeners as the previous mouse event and to every tick; stays null until the
     * first mouse event arrives while enabled.
     */
    private MouseEvent lastMouseEvent;
    private KeyEvent lastKeyEvent;
    /**
     * Zero means no tick has happened yet, so the first tick only records the time.
     */
    private long lastTickTime;

    private final Timer timer;
    /**
     * Volatile because it is written by the enable and disable callers and read on the AWT event
     * thread and the timer thread.
     */
    private volatile boolean enabled;

    public InputEventDispatcher()
    {
        listeners = new Vector<BehaviorEventListener>();

        lastMouseEvent = null;
        lastKeyEvent = null;
        lastTickTime = 0L;

        // Daemon timer, so it does not keep the JVM alive.
        timer = new Timer(true);
        // Starts disabled, so events and ticks are dropped until enable() is called.
        enabled = false;

        // Attach to multi-touch dealer
        TouchMessageDealer.getInstance().addMultiTouchEventListener(this);

        // Fire off a timer to process ticks at regular intervals.
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Catching here keeps one failing tick from ending the Timer thread, which would
                // stop all later ticks.
                try
                {
                    processTick();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // Fixed-delay schedule: the first run is immediate, then one run 10 ms after each run
        // ends.
        timer.schedule(timerTask, 0L, 10L);
    }

    /**
     * Attaches this dispatcher to a Component.
     * 
     * @param component
     *            the component to attach to
     */
    public void attachTo(Component component)
    {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
        component.addKeyListener(this);
    }

    @Override
    public void addBehaviorEventListener(BehaviorEventListener inputEventListener)
    {
        // A listener already in the list is not added twice.
        if (!listeners.contains(inputEventListener))
        {
            listeners.add(inputEventListener);
        }
    }

    /**
     * Dispatches a mouse event to all BehaviorEventListeners.
     * 
     * @param event
     *            the event to dispatch
     */
    private synchronized void dispatchMouseEvent(MouseEvent event)
    {
        // Synchronized like processTick, so a mouse dispatch and a tick never interleave on
        // lastMouseEvent. Once a listener reports work in progress, the listeners after it do not
        // see this event.
        if (enabled)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                BehaviorEventListener listener = listeners.get(i);

                listener.processMouseEvent(event, lastMouseEvent);
                if (listener.isWorkInProgress())
                {
                    break;
                }
            }

            // Recorded only while enabled, so events dropped while disabled never become the
            // previous event.
            lastMouseEvent = event;
        }
    }

    /**
     * Dispatches a mouse wheel event to all BehaviorEventListeners.
     * 
     * @param event
     *            the event to dispatch
     */
    private void dispatchMouseWheelEvent(MouseWheelEvent event)
    {
        // Wheel events carry no previous event, reach every listener and are not synchronized with
        // ticks.
        if (enabled)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                BehaviorEventListener listener = listeners.get(i);

                listener.processMouseWheelEvent(event);
            }
        }
    }

    /**
     * Dispatches a key event to all BehaviorEventListeners.
     * 
     * @param event
     *            the event to dispatch
     */
    private void dispatchKeyEvent(KeyEvent event)
    {
        if (enabled)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                BehaviorEventListener listener = listeners.get(i);

                listener.processKeyEvent(event, lastKeyEvent);
            }

            // Typed, pressed and released events all pass through here, so the previous key event
            // may be of a different kind.
            lastKeyEvent = event;
        }
    }

    /**
     * Forwards elapsed time message to all listeners.
     */
    private synchronized void processTick()
    {
        long currentTime = System.currentTimeMillis();

        // The first tick has nothing to measure against, so it only stores the time.
        if (lastTickTime == 0L)
        {
            lastTickTime = currentTime;

            return;
        }

        // Clamped to 10–333 ms: a 2 ms gap is reported as 10 ms, and a 1000 ms stall as 333 ms.
        long elapsedTime = currentTime - lastTickTime;

        // [10ms, 333ms]
        elapsedTime = Math.max(10L, Math.min(elapsedTime, 333L));

        // Updated even while disabled, so enabling does not produce a gap that spans the whole
        // disabled time.
        lastTickTime = currentTime;

        if (enabled)
        {
            // The canvas panel is advanced before the listeners, on every enabled tick.
            Java3dPlugin.getInstance().getCanvasPanel().processElapsedTime();
            for (int i = 0; i < listeners.size(); i++)
            {
                BehaviorEventListener listener = listeners.get(i);

                listener.processElapsedTime(elapsedTime, lastMouseEvent);
                // A listener with work in progress keeps the ticks from reaching the listeners
                // after it.
                if (listener.isWorkInProgress())
                {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches a touch gesture event to all BehaviorEventListeners.
     * 
     * @param touchEvent
     *            the event to dispatch
     */
    private void dispatchTouchGesture(TouchGesture touchEvent)
    {
        // Gestures go to every listener, with no early stop.
        if (enabled)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                BehaviorEventListener listener = listeners.get(i);
                
                listener.processTouchGesture(touchEvent);
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent event)
    {
        dispatchKeyEvent(event);
    }

    @Override
    public void keyPressed(KeyEvent event)
    {
        dispatchKeyEvent(event);
    }

    @Override
    public void keyReleased(KeyEvent event)
    {
        dispatchKeyEvent(event);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event)
    {
        dispatchMouseWheelEvent(event);
    }

    @Override
    public void mouseClicked(MouseEvent event)
    {
        dispatchMouseEvent(event);

    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        dispatchMouseEvent(event);
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        dispatchMouseEvent(event);
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
        dispatchMouseEvent(event);
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
        dispatchMouseEvent(event);
    }

    @Override
    public void mouseDragged(MouseEvent event)
    {
        dispatchMouseEvent(event);
    }

    @Override
    public void mouseMoved(MouseEvent event)
    {
        dispatchMouseEvent(event);
    }

    @Override
    public void onTouchEvent(TouchGesture touchEvent)
    {
        dispatchTouchGesture(touchEvent);
    }

	public void disable()
	{
		enabled = false;
	}

	public void enable()
	{
		enabled = true;
	}
}
