package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventObject;

/**
 * Tells that an object was selected, or that the selection was cleared.
 */
@ExtensionInterface
public class ObjectSelectedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final transient Object selectedObject;

    /**
     * @param source the component where the object was selected
     * @param selectedObject the object, or null when nothing is selected
     */
    public ObjectSelectedEvent(Object source, Object selectedObject)
    {
        super(source);
        this.selectedObject = selectedObject;
    }

    public Object getObject()
    {
        return selectedObject;
    }
}
