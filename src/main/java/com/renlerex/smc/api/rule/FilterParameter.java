package com.renlerex.smc.api.rule;

import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Rule parameter for component filter.
 */
@ExtensionInterface
public final class FilterParameter extends RuleParameter<EntityFilter>
{
    /**
     * Creates new instance of the parameter. Do not use this constructor. The only
     * way is to create it via a create method of AbstractRule.
     */
    FilterParameter(String id, RuleInterface ruleInterface)
    {
        super(id, ruleInterface);
    }

    /**
     * Returns value of the parameter. The value is {@link EntityFilter}.
     *
     * @return the entity filter
     */@Override
    public EntityFilter getValue()
    {
        // The filter is read on each call from the parameter service by id, so the rule's context
        // must be set.
        return getParameterService().getFilter(getId());
    }
}
