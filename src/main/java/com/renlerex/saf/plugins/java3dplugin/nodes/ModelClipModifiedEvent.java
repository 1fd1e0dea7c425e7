package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventObject;

/**
 * Tells that the section planes of the model clip node changed. The type is 0 when a plane was
 * added, 1 when the planes were replaced, 2 when a plane was disabled and 3 when a plane changed.
 */
@ExtensionInterface
public class ModelClipModifiedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int type;
    private final transient ClipPlane plane;
    private final int index;

    public ModelClipModifiedEvent(Object source, int type, ClipPlane plane, int index)
    {
        super(source);
        this.type = type;
        this.plane = plane;
        this.index = index;
    }

    public int getType()
    {
        return type;
    }

    /**
     * @return the plane concerned, or null when all planes changed
     */
    public ClipPlane getPlane()
    {
        return plane;
    }

    /**
     * @return the index of the plane concerned, or -1 when all planes changed
     */
    public int getIndex()
    {
        return index;
    }
}
