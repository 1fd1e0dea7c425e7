package com.renlerex.sae.ui;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventObject;

/**
 * Tells that the value of a rule parameter was changed in a settings panel.
 */
@ExtensionInterface
public class ParameterChangedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final transient ConstraintParameter parameter;

    /**
     * An event for a change that is not tied to one parameter.
     */
    public ParameterChangedEvent(Object source)
    {
        this(source, null);
    }

    public ParameterChangedEvent(Object source, ConstraintParameter parameter)
    {
        super(source);
        this.parameter = parameter;
    }

    /**
     * The parameter that changed, or null.
     */
    public ConstraintParameter getParameter()
    {
        return parameter;
    }
}
