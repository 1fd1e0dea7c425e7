package com.renlerex.smc.api.rule;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Parameter for String values.
 */
@ExtensionInterface
public final class StringParameter extends RuleParameter<String>
{
    /**
     * Creates new instance of the parameter.
     */
    StringParameter(String id, RuleInterface ruleInterface)
    {
        super(id, ruleInterface);
    }

    /**
     * Returns value of the parameter. The value is string.
     *
     * @return value of the parameter.
     */@Override
    public String getValue()
    {
        // The value is read on each call from the parameter service by id, and needs the rule's
        // context to be set.
        return getParameterService().getString(getId());
    }
}
