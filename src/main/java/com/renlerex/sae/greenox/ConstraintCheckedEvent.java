package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventObject;

/**
 * Tells that a rule or a rule set was checked, or that the gate of a rule changed. The source
 * is the {@link ConstraintControlInterface} concerned.
 */
@ExtensionInterface
public class ConstraintCheckedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** What happened to the source. */
    public enum Type
    {
        /** The source was checked. */
        CHECKED,
        /** The rules kept by the source's gate changed. */
        GATE_CHANGED
    }

    private final Type type;

    public ConstraintCheckedEvent(Object source)
    {
        this(source, Type.CHECKED);
    }

    public ConstraintCheckedEvent(Object source, Type type)
    {
        super(source);
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }
}
