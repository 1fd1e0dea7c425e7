/*
 * Carries the source, the view that changed and the kind of change, all fixed at construction. The
 * view field is transient, so an event that has been serialized and read back returns null from
 * getView.
 */
package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventObject;

/**
 * Event fired by a view to its {@link ViewStateChangedListener}s.
 */
@ExtensionInterface
public class ViewStateChangedEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final transient IView view;
    private final ViewStateChangedEventTypes type;

    public ViewStateChangedEvent(Object source, IView view, ViewStateChangedEventTypes type)
    {
        super(source);
        this.view = view;
        this.type = type;
    }

    public IView getView()
    {
        return view;
    }

    public ViewStateChangedEventTypes getType()
    {
        return type;
    }
}
