package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps copies of the parameter values of a constraint as they were when its settings panel was
 * opened, so that cancelling the panel puts them back.
 */
@ExtensionInterface
public class CancelParametersSupport
{
    private final Map<ConstraintParameter, Object> originalValues = new LinkedHashMap<>();

    /**
     * Takes copies of the current values of the constraint's control parameters.
     */
    public CancelParametersSupport(Constraint constraint)
    {
        for (ConstraintParameter parameter : constraint.getControlParameters()) {
            originalValues.put(parameter, parameter.cloneValue());
        }
    }

    /**
     * Gives every parameter back the value it had when this support was created.
     */
    public void cancel()
    {
        for (Map.Entry<ConstraintParameter, Object> entry : originalValues.entrySet()) {
            entry.getKey().setValue(entry.getValue());
        }
    }
}
