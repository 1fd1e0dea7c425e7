package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IStringCalculator;
import com.renlerex.sai.pmi.IStringProperty;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A property holding a String value.
 */
@ExtensionInterface
public class StringProperty extends Property<String> implements IStringProperty
{
    static final long serialVersionUID = 2013785285511720728L;

    /**
     * Constructor for a new property with a null value.
     * 
     * @param entity is the entity object to which this property belongs to.
     */
    public StringProperty(Entity entity)
    {
        super(entity);
    }

    /**
     * Constructor for a new property with a new value.
     * 
     * @param entity is the entity object to which this property belongs to.
     * @param value the initial value of the new property
     */
    public StringProperty(Entity entity, String value)
    {
        super(entity, value);
    }

    /**
     * Returns the value of this property.
     * 
     */
    @Override
    public String getStringValue()
    {
        return getValue();
    }

    /**
     * Sets a new string value of the property without forcing it.
     * 
     * @param value is the new string value of the property.
     */
    public void setValue(String value)
    {
        // Non-forced, unlike setStringValue.
        this.setValue(value, false);
    }

    /**
     * @param value is the new string value of the property.
     * @param forced whether the value is set forcibly
     */
    @Override
    public void setValue(String value, boolean forced)
    {
        // What a forced set does is decided by setValuePrimitive in the parent class.
        super.setValuePrimitive(value, forced);
    }

    /**
     * Performs the calculation of the value of this property by using {@code calculator}.
     * 
     * @param calculator the calculator instance to use in the calculation
     * @return the new value for this property
     */
    @Override
    protected String calculateValue(IValueCalculator calculator)
    {
        // The calculator must be an IStringCalculator and the parent an IComponent, otherwise this
        // throws ClassCastException. setStringCalculator guarantees the first only when it was
        // used to set the calculator.
        return ((IStringCalculator) calculator).calculateValue((IComponent) getParent());
    }

    /**
     * This method sets the string calculator for evaluating the value of the component on which this
     * property belongs to. The calculator's calculateValue(...) is given the parent of this property.
     * 
     * @param calculator object of class that implements the interface IStringCalculator
     */
    @Override
    public void setStringCalculator(IStringCalculator calculator)
    {
        super.setCalculator(calculator);
    }

    /**
     * Sets the given value for the property forcibly.
     *
     */
    @Override
    public void setStringValue(String stringValue)
    {
        // Forced, unlike setValue(String) and setDefaultValue.
        setValue(stringValue, true);
    }

    /**
     * Set the default string value of this string property. This is the same as calling
     * {@link #setValue(String)}.
     *
     * @param defaultStringValue default string value
     */
    @Override
    public void setDefaultValue(String defaultStringValue)
    {
        setValue(defaultStringValue, false);
    }

    @Override
    public IStringCalculator getStringCalculator()
    {
        // Returns null when there is no calculator, or when one of another type was set through
        // setCalculator.
        IValueCalculator accessor = super.getCalculator();
        if (accessor instanceof IStringCalculator) {
            return (IStringCalculator) accessor;
        } else {
            return null;
        }
    }

    @Override
    public PropertyType getPropertyType()
    {
        return PropertyType.String;
    }

}
