/*
 * Filter that accepts an entity when the property read from it through the inherited property
 * field equals the filter's stored value, using either the calculated value or the value as
 * currently stored.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class PropertyValueEqualsFilter extends PropertyComparisonFilter {
	
	static final long serialVersionUID = -6331552597019664607L;

	public PropertyValueEqualsFilter() {
		super();
	}
		
	public PropertyValueEqualsFilter(String property, Object value, boolean calculateValue) {
		super(property, value, calculateValue);
	}

	@Override
	public boolean accept(Entity item) {
		try {
			Object otherValue = null;
            Property<?> p = (Property<?>) getPropertyField().get(item);
			if (calculateValue) {
				otherValue = p.getValue();
            } else {
				 otherValue = p.checkValue();
            }
			// A null filter value matches only a null property value.
			if (value == null) {
                return value == otherValue;
			}
            return value.equals(otherValue);

		} catch (IllegalAccessException e) {
            System.err.println(getProperty()
                    + " could not be accessed in " + item.toString()
                    + ".");
			e.printStackTrace();
		}
		return false;
	}

	
}
