package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * A comparison operator of a filter: it compares a property value with the filter's target value.
 */
@ExtensionInterface
public interface OperatorInterface extends Serializable {

	/**
	 * Tests a value against the limit.
	 *
	 * @param target the property value
	 * @param limit the target value of the filter
	 * @return true if the value passes
	 */
	boolean accept(Object target, Object limit);

	/**
	 * @return true if the operator takes no target value
	 */
	boolean isUnary();

	/**
	 * @return the resource key of the operator
	 */
	String getKey();

	/**
	 * Brings a target value to the form the operator compares with.
	 *
	 * @param value the target value
	 * @return the value to compare with
	 */
	Object tuneValue(Object value);
}
