package com.renlerex.smc.api.rule;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Parameter for Integer values.
 */
@ExtensionInterface
public final class IntParameter extends RuleParameter<Integer>
{
    /**
     * Creates new instance of the parameter. The only
     * way is to create it via a create method of AbstractRule.
     */
    IntParameter(String id, RuleInterface ruleInterface)
    {
        super(id, ruleInterface);
    }

    /**
     * Returns value of the parameter. The value is integer.
     *
     * @return value of the parameter.
     */@Override
    public Integer getValue()
    {
        // The value is read on each call from the parameter service by id, and needs the rule's
        // context to be set.
        return getParameterService().getInt(getId());
    }
}
