package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.util.extensions.ExtensionInterface;


/**
 * Default column reference. The column order is the column's place in the requirement and in the
 * table of a solution; the external column is the column of the file mapped to it.
 */
@ExtensionInterface
public class DefaultColumnReference implements ColumnReference {

	private static final long serialVersionUID = 1L;

	private final ColumnDataTypes columnDataType;

	private final String displayName;

	private final String referenceName;

	private final int columnOrder;

	private final UnitType unitType;

	/** Mapped column of the external file; by default the one at the same place. */
	private int externalColumn;

	/**
	 * Constructor
	 *
	 * @param columnDataType	data type of the values
	 * @param displayName		name shown to the user
	 * @param referenceName		name the rules look the column up by
	 * @param columnOrder		place of the column in the requirement
	 * @param unitType			unit of the external values, or null
	 */
	public DefaultColumnReference(ColumnDataTypes columnDataType, String displayName, String referenceName,
			int columnOrder, UnitType unitType) {
		this.columnDataType = columnDataType;
		this.displayName = displayName;
		this.referenceName = referenceName;
		this.columnOrder = columnOrder;
		this.unitType = unitType;
		this.externalColumn = columnOrder;
	}

	/**
	 * Copy constructor
	 *
	 * @param reference the reference to copy
	 */
	public DefaultColumnReference(ColumnReference reference) {
		this(reference.getColumnDataType(), reference.getDisplayName(), reference.getReferenceName(),
				reference.getSourceColumn(), reference.getUnitType());
		this.externalColumn = reference.getExternalColumn();
	}

	@Override
	public String getReferenceName() {
		return referenceName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public LocalizedString getLocalizedStringDisplayName() {
		// The name is already in the user's language; "en" is the tag every lookup falls back to.
		return new LocalizedString("en", displayName);
	}

	@Override
	public ColumnDataTypes getColumnDataType() {
		return columnDataType;
	}

	@Override
	public UnitType getUnitType() {
		return unitType;
	}

	@Override
	public int getSourceColumn() {
		return columnOrder;
	}

	@Override
	public int getExternalColumn() {
		return externalColumn;
	}

	@Override
	public void setExternalColumn(int column) {
		this.externalColumn = column;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
