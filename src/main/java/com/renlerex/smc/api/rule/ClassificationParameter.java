package com.renlerex.smc.api.rule;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Rule parameter for of a classification.
 */
@ExtensionInterface
public final class ClassificationParameter extends RuleParameter<String>
{
    /**
     * Creates new instance of the parameter. Do not use this constructor. The only
     * way is to create it via a create method of AbstractRule.
     */
    ClassificationParameter(String id, RuleInterface ruleInterface)
    {
        super(id, ruleInterface);
    }

    /**
     * Returns value of the parameter. The value is string representing classification ID.
     *
     * @return the selected classification ID
     */
    @Override
    public String getValue()
    {
        // The value is read on each call from the parameter service by id, and needs the rule's
        // context to be set.
        return getParameterService().getString(getId());
    }
}
