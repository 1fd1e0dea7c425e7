package com.renlerex.smc.api.rule;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;
import java.util.Objects;

/**
 * Rule parameter for an enumeration
 */
@ExtensionInterface
public final class EnumerationParameter extends RuleParameter<String>
{
    private final List<String> options;

    /**
     * Creates new instance of the parameter. Do not use this constructor. The only
     * way is to create it via a create method of AbstractRule.
     */
    EnumerationParameter(String id, RuleInterface ruleInterface, List<String> options)
    {
        super(id, ruleInterface);
        Objects.requireNonNull(options);
        // The list is kept as given, not copied, so later changes by the caller show through
        // getOptions.
        this.options = options;
    }

    /**
     * Returns the options of the combo box
     *
     * @return the options
     */
    public List<String> getOptions()
    {
        return options;
    }

    /**
     * Returns value of the parameter. The value is string representing the selected alternative.
     *
     * @return the selected alternative
     */
    @Override
    public String getValue()
    {
        // The returned string is whatever the parameter service holds. Nothing here checks it
        // against the options.
        return getParameterService().getString(getId());
    }
}
