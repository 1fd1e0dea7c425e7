/*
 * Routes the 3D view's input events to the group's one selected action, but only when that action
 * is a BehaviorEventListener and is enabled; otherwise the event is dropped. Three flags, set from
 * outside through the setters, mark work in progress. select clears all three when the selection
 * changes, and processMouseEvent clears the consumed flag before each mouse event, so it has to be
 * set again for every event that is to count as consumed.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.multitouch.TouchGesture;
import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A group of behavior actions of the 3D view of which one is active: the group passes the input
 * events to it. The group reports work in progress while its action drags, holds the group
 * active, or has consumed the last mouse event, so the groups after it do not get the event.
 */
@ExtensionInterface
public class ToggleActionGroup
    implements BehaviorEventListener
{
    private final String name;
    /**
     * Null until an action is set or selected; until then every dispatch method does nothing.
     */
    private AbstractToggleAction selectedAction = null;
    private boolean active = false;
    private boolean dragging = false;
    private boolean eventConsumed = false;

    public ToggleActionGroup(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Sets the active action without notifying the previous one.
     */
    public void setSelectedAction(AbstractToggleAction action)
    {
        selectedAction = action;
    }

    public AbstractToggleAction getSelectedAction()
    {
        return selectedAction;
    }

    /**
     * Makes the action the active one; the previous one is told that it is no longer active.
     */
    public void select(AbstractToggleAction action)
    {
        // Selecting the action that is already selected keeps the flags and sends no notification.
        if (action != selectedAction)
        {
            // The previous listener is fetched before selectedAction changes, because getListener
            // reads that field.
            BehaviorEventListener previous = getListener();
            // The old action's flags are cleared so that the new action does not inherit its drag
            // or consumed state.
            active = false;
            dragging = false;
            eventConsumed = false;
            selectedAction = action;
            if (previous != null)
            {
                previous.listenerChanged();
            }
        }
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setDragging(boolean dragging)
    {
        this.dragging = dragging;
    }

    public void setEventConsumed(boolean eventConsumed)
    {
        this.eventConsumed = eventConsumed;
    }

    private BehaviorEventListener getListener()
    {
        // Gives null both for a null action and for an action that is not a BehaviorEventListener.
        return selectedAction instanceof BehaviorEventListener
            ? (BehaviorEventListener) selectedAction : null;
    }

    @Override
    public void processMouseEvent(MouseEvent current, MouseEvent last)
    {
        // Cleared before dispatch, so afterwards the flag is true only if setEventConsumed(true)
        // was called while this event was handled.
        eventConsumed = false;
        BehaviorEventListener listener = getListener();
        // A disabled action gets no events, although it stays the selected one.
        if (listener != null && selectedAction.isEnabled())
        {
            listener.processMouseEvent(current, last);
        }
    }

    @Override
    public void processMouseWheelEvent(MouseWheelEvent event)
    {
        BehaviorEventListener listener = getListener();
        if (listener != null && selectedAction.isEnabled())
        {
            listener.processMouseWheelEvent(event);
        }
    }

    @Override
    public void processKeyEvent(KeyEvent event, KeyEvent lastEvent)
    {
        BehaviorEventListener listener = getListener();
        if (listener != null && selectedAction.isEnabled())
        {
            listener.processKeyEvent(event, lastEvent);
        }
    }

    @Override
    public void processElapsedTime(long elapsedTime, MouseEvent lastMouseEvent)
    {
        BehaviorEventListener listener = getListener();
        if (listener != null && selectedAction.isEnabled())
        {
            listener.processElapsedTime(elapsedTime, lastMouseEvent);
        }
    }

    @Override
    public void processTouchGesture(TouchGesture gesture)
    {
        BehaviorEventListener listener = getListener();
        if (listener != null && selectedAction.isEnabled())
        {
            listener.processTouchGesture(gesture);
        }
    }

    @Override
    public void listenerChanged()
    {
        // Unlike the process methods, this notification reaches the listener even when its action
        // is disabled.
        BehaviorEventListener listener = getListener();
        if (listener != null)
        {
            listener.listenerChanged();
        }
    }

    @Override
    public boolean isWorkInProgress()
    {
        BehaviorEventListener listener = getListener();
        // Any one source is enough: for example, a group whose dragging flag was set reports work
        // in progress even when its listener reports none.
        return active || dragging || eventConsumed || (listener != null && listener.isWorkInProgress());
    }

    @Override
    public String toString()
    {
        return "ToggleActionGroup [" + name + "]";
    }
}
