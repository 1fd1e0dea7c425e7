package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * One column that a data source requirement asks for: its name, data type and unit, and the
 * column of the solution's table that holds its values.
 */
@ExtensionInterface
public interface ColumnReference extends Serializable {

	/**
	 * @return the language independent name, by which rules look the column up
	 */
	String getReferenceName();

	/**
	 * @return the name shown to the user
	 */
	String getDisplayName();

	/**
	 * @return the display name as a localized string, used as the column identifier
	 */
	LocalizedString getLocalizedStringDisplayName();

	/**
	 * @return the data type the values are converted to
	 */
	ColumnDataTypes getColumnDataType();

	/**
	 * @return the unit of the external values, or null
	 */
	UnitType getUnitType();

	/**
	 * @return the column of the data source's table that holds this column's values
	 */
	int getSourceColumn();

	/**
	 * @return the column of the external file mapped to this column, or -1 if none is
	 */
	int getExternalColumn();

	/**
	 * @param column the column of the external file mapped to this column, -1 for none
	 */
	void setExternalColumn(int column);
}
