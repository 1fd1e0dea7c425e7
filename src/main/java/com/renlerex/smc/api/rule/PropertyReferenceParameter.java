package com.renlerex.smc.api.rule;

import com.renlerex.smc.api.model.PropertyReference;

/**
 * Rule parameter for Property reference.
 */
public final class PropertyReferenceParameter extends RuleParameter<PropertyReference>
{
    /**
     * Creates new instance of the parameter. Do not use this constructor. The only
     * way is to create it via a create method of AbstractRule.
     */
    PropertyReferenceParameter(String id, RuleInterface ruleInterface)
    {
        super(id, ruleInterface);
    }

    /**
     * Returns value of the parameter. The value is PropertyReference.
     *
     * @return value of the parameter.
     */@Override
    public PropertyReference getValue()
    {
        // The reference is read on each call from the parameter service by id, and needs the
        // rule's context to be set.
        return getParameterService().getPropertyReference(getId());
    }
}
