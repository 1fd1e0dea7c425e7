package com.renlerex.smc.api.rule;

import com.renlerex.smc.api.checking.ParameterService;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Objects;

/**
 * A parameter that can be used to customize the behavior of a rule.
 *
 * @param <T> Type of a rule parameter value.
 */
@ExtensionInterface
public abstract class RuleParameter<T>
{
    /**
     * Its context is read lazily on every getValue, so the context may be set after the parameter
     * is created.
     */
    private final RuleInterface ruleInterface;

    private final String id;

    /**
     * Creates new instance of the parameter.
     *
     * @param id the id of the parameter
     *
     * @param ruleInterface the rule interface
     */
    protected RuleParameter(String id, RuleInterface ruleInterface)
    {
        Objects.requireNonNull(ruleInterface);
        // The id is the parameter's whole identity. Equality, hashing and value lookup all go by
        // it.
        Objects.requireNonNull(id);

        this.ruleInterface = ruleInterface;
        this.id = id;
    }

    /**
     * Return the id of the parameter
     *
     * @return id of the parameter
     */
    public String getId()
    {
        return id;
    }

    /**
     * Gets the ParameterService associated with the ruleInterface object
     * @return ParameterService
     */
    protected ParameterService getParameterService()
    {
        // Throws if the rule's context has not been set yet.
        return ruleInterface.getContext().getParameterService();
    }

    /**
     * Returns value of the parameter.
     *
     * @return value of the parameter.
     */
    public abstract T getValue();

    /**
     * Final and id-only, matching equals. addRuleParameter relies on this to detect duplicate ids.
     */
    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The constructor rejects a null id, so the null branch never applies.
        result = prime * result + (this.id == null ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        // Any subclass passes, so parameters of different types with the same id are equal.
        if (!(obj instanceof RuleParameter))
        {
            return false;
        }

        RuleParameter<?> other = (RuleParameter<?>)obj;

        if (this.id == null)
        {
            if (other.id != null)
            {
                return false;
            }
        }
        else if (!this.id.equals(other.id))
        {
            return false;
        }

        return true;
    }
}
