package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Value with a unit parameter.
 * 
 */
@ExtensionInterface
public abstract class ValueWithUnitParameter extends ConstraintParameter
{
    static final long serialVersionUID = -3787428954041292468L;
    
    /**
     * Constructs a ValueWithUnit parameter of a particular type.
     * 
     * @param parent the parent constraint for the parameter.
     * @param displayName the display name for the parameter.
     */
    public ValueWithUnitParameter( Constraint parent, String displayName )
    {
        super( parent, displayName );
    }
    
    /**
     * Constructs a ValueWithUnit parameter of a particular type with the name and localized
     * parameter descriptions.
     * 
     * @param name the name of the parameter.
     * @param paramDisplayName the localized name of the parameter.
     * @param paramDescription the localized description of the parameter.
     * @param defaultValue the default value for the parameter.
     */
    public ValueWithUnitParameter( String name, LocalizedString paramDisplayName,
            LocalizedString paramDescription, Object defaultValue )
    {
        super( name, paramDisplayName, paramDescription, defaultValue );
    }
    
    @Override
    public void setValue( Object value )
    {
        // Only Double values are ever stored through this method. Other numbers are widened, so
        // Integer 5 becomes 5.0. Null and non-numbers are rejected with a message and the value
        // stays as it was.
        if( value instanceof Double )
        {
            super.setValue( value );
        }
        else if( value instanceof Number )
        {
            super.setValue( new Double( ( (Number) value ).doubleValue() ) );
        }
        else
        {
            System.err.println( "Not a valid type for ValueWithUnitParameter value!" );
        }
    }
    
    /**
     * Gets value as double.
     * 
     * @return The value as a double.
     */
    public double getDoubleValue()
    {
        Double d = (Double) getValue();
        // A null value reads as 0.0.
        return d != null ? d.doubleValue() : 0.0;
    }
    
    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.VALUE_WITH_UNIT;
    }
    
    @Override
    public Object cloneValue()
    {
        Object value = getValue();
        // Double is immutable and is returned as is. Any other Number becomes a new Double, while
        // a non-number value would fail the cast.
        if( value != null && !( value instanceof Double ) )
        {
            value = new Double( ( (Number) value ).doubleValue() );
        }
        
        return value;
    }
}
