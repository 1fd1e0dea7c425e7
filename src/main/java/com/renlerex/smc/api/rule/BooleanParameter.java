package com.renlerex.smc.api.rule;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Rule parameter for Boolean values.
 */
@ExtensionInterface
public final class BooleanParameter extends RuleParameter<Boolean>
{
    /**
     * Creates new instance of the parameter. Do not use this constructor. The only
     * way is to create it via a create method of AbstractRule.
     */
    BooleanParameter(String id, RuleInterface ruleInterface)
    {
        super(id, ruleInterface);
    }

    /**
     * Returns value of the parameter. The value is boolean.
     *
     * @return value of the parameter.
     */@Override
    public Boolean getValue()
    {
        // The value is read on each call from the rule's checking context by id, so the rule's
        // context must already be set.
        return getParameterService().getBoolean(getId());
    }
}
