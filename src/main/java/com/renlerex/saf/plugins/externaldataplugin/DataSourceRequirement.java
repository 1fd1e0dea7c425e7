package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * What a consumer (a rule table, a classification, a presentation) needs from an external data
 * source: the columns, a name and a description.
 */
@ExtensionInterface
public class DataSourceRequirement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ColumnReference[] columnReferences;

	private final String name;

	private final String description;

	/**
	 * Constructor
	 *
	 * @param columnReferences	the required columns, in their order
	 * @param name				name of the requirement
	 * @param description		description of the requirement
	 */
	public DataSourceRequirement(ColumnReference[] columnReferences, String name, String description) {
		this.columnReferences = columnReferences;
		this.name = name;
		this.description = description;
	}

	/**
	 * @return the required columns
	 */
	public ColumnReference[] getColumnReferences() {
		return columnReferences;
	}

	/**
	 * @return the name of the requirement
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description of the requirement
	 */
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name;
	}
}
