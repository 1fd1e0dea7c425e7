package com.renlerex.smc.api.rule;

import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Objects;

/**
 * Parameter for Double values.
 */
@ExtensionInterface
public final class DoubleParameter extends RuleParameter<Double>
{
    /**
     * Only affects how the value is displayed. getValue always reads a plain Double.
     */
    private final PropertyType propertyType;

    /**
     * Creates new instance of the parameter. Please use createDoubleParameter() method of the AbstractRule
     * instead.
     */
    DoubleParameter(String id, RuleInterface ruleInterface, PropertyType propertyType)
    {
        super(id, ruleInterface);
        // Null is rejected here, so getPropertyType never returns null.
        Objects.requireNonNull(propertyType);
        this.propertyType = propertyType;
    }

    /**
     * Returns property type specifying data format for displaying the parameter value.
     *
     * @return property for interpreting parameter value
     */
    public PropertyType getPropertyType()
    {
        return propertyType;
    }

    /**
     * Returns value of the parameter. The value is double.
     *
     * @return value of the parameter.
     */@Override
    public Double getValue()
    {
        // The value is read on each call from the rule's checking context by id.
        return getParameterService().getDouble(getId());
    }
}
