package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One filterable property: how its value is read from an entity, which operators are offered for
 * it, and how its operand is edited, rendered and serialized.
 */
@ExtensionInterface
public abstract interface PropertyReference extends Serializable, TableCellRenderer {

	Class<?>getQuantityType();

	Object getValue(Entity entity);

	Object getValues(Entity entity);

	OperatorInterface[]getOperators();

	/**
	 * @param value - the value to serialize
	 * @return a serializable object corresponding to the value
	 */
	Object serializeValue(Object value);


	/**
	 * @param serverVal - a serialized value
	 * @return the value that this object represents
	 */
	Object deserializeValue(Object serverVal);

	TableCellEditor getTableCellEditor(Class<?> qType, OperatorInterface operator);

	String getStringValue(Object value);
}
