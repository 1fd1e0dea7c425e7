/*
 * Deprecated savable property whose value can only be stored as given; calculating it always
 * throws.
 */
package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.extensions.SavableObject;

@ExtensionInterface
@SavableObject
@Deprecated
class RotationProperty extends Property{
	
    static final long serialVersionUID = 6684863773433846922L;

	/**
	 * Bypasses any setting logic in Property and stores the value directly together with the
	 * userSetting flag.
	 */
	protected void setValue(Object value, boolean userSetting) {
		super.setValuePrimitive(value, userSetting);
	}
	
	protected Object calculateValue(IValueCalculator calculator) {
		throw new UnsupportedOperationException("calculating value of RotationProperty!");
	}

	public PropertyType getPropertyType()
	{        
		return null;    
	}
}
