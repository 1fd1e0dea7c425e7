/*
 * Boolean-valued entity property whose overloads normalise every input to Boolean.TRUE or
 * Boolean.FALSE before storing it through the inherited primitive setter. A string counts as true
 * only when it equals "true" ignoring case, so "TRUE" gives true, while "yes" or null give false.
 * The customized flag separates user-set values (setBooleanValue) from defaults (setDefaultValue
 * and the one-argument overloads). A calculator can be attached, and calculateValue evaluates it
 * against the parent entity.
 */
package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IBooleanCalculator;
import com.renlerex.sai.pmi.IBooleanProperty;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Boolean property of an entity
 */
@ExtensionInterface
public class BooleanProperty
extends Property
implements IBooleanProperty
{
    static final long serialVersionUID = 6576388188074235411L;

    public BooleanProperty(Entity parent)
    {
        super(parent);
    }

    public BooleanProperty(Entity parent, boolean defaultValue)
    {
        super(parent, (defaultValue ? Boolean.TRUE : Boolean.FALSE));
    }

    public BooleanProperty(Entity parent, String defaultValue)
    {
        super(parent, ("true".equalsIgnoreCase(defaultValue) ? Boolean.TRUE : Boolean.FALSE));
    }


    /**
     * Gets the boolean value of this property.
     *
     * @return the boolean value of this property
     */
    @Override
    public boolean getBooleanValue()
    {
        boolean ret = false;
        Boolean value = (Boolean) getValue();
        // A null stored value is reported on standard error and read as false instead of throwing.
        if (value == null) {
            System.err.println("Value for property " + getName() + " of " +
                getParent().toString() + " is null.");
        } else {
            ret = value.booleanValue();
        }
        return ret;
    }


    public void setValue(String newValue, boolean customized)
    {
        setValue(("true".equalsIgnoreCase(newValue) ? Boolean.TRUE : Boolean.FALSE), customized);
    }


    public void setValue(String newValue)
    {
        setValue(newValue, false);
    }


    public void setValue(boolean newValue)
    {
        setValue((newValue ? Boolean.TRUE : Boolean.FALSE), false);
    }


    public void setValue(boolean newValue, boolean customized)
    {
        setValue((newValue ? Boolean.TRUE : Boolean.FALSE), customized);
    }


    @Override
    protected void setValue(Object obj, boolean customized)
    {
        // All typed overloads converge here and store the value directly through
        // setValuePrimitive.
        super.setValuePrimitive(obj, customized);
    }

    @Override
    public void setBooleanCalculator(IBooleanCalculator calculator)
    {
        super.setCalculator(calculator);
    }

    @Override
    public IBooleanCalculator getBooleanCalculator()
    {
        IBooleanCalculator ret = null;
        IValueCalculator calculator = super.getCalculator();
        // Returns null both when no calculator is set and when the one set is not a boolean
        // calculator.
        if (calculator instanceof IBooleanCalculator) {
            ret = (IBooleanCalculator) calculator;
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBooleanValue(boolean defaultValue)
    {
        setValue(defaultValue, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(boolean defaultValue)
    {
        setValue(defaultValue, false);
    }

    @Override
    protected Object calculateValue(IValueCalculator theCalculator)
    {
        // The calculator must be a boolean calculator and the parent an IComponent, or the casts
        // throw ClassCastException; the primitive result maps to the shared Boolean constants.
        return (((IBooleanCalculator) theCalculator).calculateValue((IComponent) getParent())) ?
            Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public PropertyType getPropertyType()
    {
        return PropertyType.Boolean;
    }
}
