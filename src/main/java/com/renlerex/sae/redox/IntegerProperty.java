/*
 * Stores an entity property whose value is held as an Integer by the base Property class. All
 * setValue overloads converge on setValue(Object, boolean), which passes to setValuePrimitive. The
 * overloads without a flag pass false for updating dependents, setIntValue passes true and
 * setDefaultValue passes false. Calculated values come from an integer calculator applied to the
 * parent entity, treated as a component.
 */
package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IIntegerCalculator;
import com.renlerex.sai.pmi.IIntegerProperty;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class IntegerProperty extends Property implements IIntegerProperty
{
    static final long serialVersionUID = 8446630109842466046L;
    
    /**Constructors*/
    public IntegerProperty(Entity parent)
    {
        super(parent);
    }
    
    public IntegerProperty(Entity parent, String value)
    {
        // new Integer(String) throws NumberFormatException for text such as "12a"; "42" gives 42.
        super(parent, new Integer(value));
    }
    
    public IntegerProperty(Entity parent, int value)
    {
        super(parent, new Integer(value));
    }
    
    /**Get methods*/
    @Override
    public int getIntValue()
    {
        // A null value yields 0 after a message on standard error, so callers cannot tell an unset
        // value from 0.
        int value = 0;
        Object obj = getValue();
        if (obj == null) {
            System.err.println("Value for property " + getName() + " of " + getParent().toString() + " is null.");
        }
        else {
            // The stored value must be an Integer; any other type throws ClassCastException.
            value = ((Integer)obj).intValue();
        }
        
        return value;
    }
    
    /**Set methods*/
    public void setValue(String value)
    {
        setValue(new Integer(value), false);
    }
    
    public void setValue(int value)
    {
        setValue(new Integer(value), false);
    }
    
    public void setValue(Integer value)
    {
        setValue(value, false);
    }
    
    public void setValue(String value, boolean updateDependents)
    {
        setValue(new Integer(value), updateDependents);
    }
    
    public void setValue(int value, boolean updateDependents)
    {
        setValue(new Integer(value), updateDependents);
    }
    
    public void setValue(Integer value, boolean updateDependents)
    {
        setValue((Object) value, updateDependents);
    }
    
    @Override
    protected void setValue(Object value, boolean updateDependents)
    {
        super.setValuePrimitive(value, updateDependents);
    }
    
    /**Other methods*/
    @Override
    protected Object calculateValue(IValueCalculator calculator) 
    {
        // The calculator must be an integer calculator and the parent an IComponent, or the casts
        // fail.
        return (new Integer(((IIntegerCalculator)calculator).calculateValue((IComponent)getParent())));
    }
    
    @Override
    public void setIntegerCalculator(IIntegerCalculator c)
    {
        super.setCalculator(c);
    }
    
    @Override
    public void setIntValue(int value) 
    {
        // Unlike setDefaultValue, this asks the base class to update dependents.
        setValue(value, true);
    }
    
    @Override
    public void setDefaultValue(int value)
    {
        setValue(value, false);
    }
    
    @Override
    public IIntegerCalculator getIntegerCalculator()
    {
        IValueCalculator calculator = super.getCalculator();
        // Returns null both when no calculator is set and when the calculator is of another type.
        if (calculator instanceof IIntegerCalculator) {
            return (IIntegerCalculator)calculator;
        }
        
        return null;
    }

    @Override
    public PropertyType getPropertyType()
    {
        return PropertyType.Int;
    }
}
