package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Data that answers a data source requirement: a copy of the required columns, mapped to the
 * source, and the table of converted values, one column per required column.
 */
@ExtensionInterface
public abstract class DataSourceSolution implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final DataSourceRequirement dataSourceRequirement;

	private final ColumnReference[] columnReferences;

	private DefaultTableParameterModel tableModel = null;

	/**
	 * Constructor
	 *
	 * @param requirement the requirement this solution answers
	 */
	protected DataSourceSolution(final DataSourceRequirement requirement) {
		this.dataSourceRequirement = requirement;
		ColumnReference[] required = requirement.getColumnReferences();
		columnReferences = new ColumnReference[required.length];
		for (int i = 0; i < required.length; i++) {
			columnReferences[i] = new DefaultColumnReference(required[i]);
		}
	}

	/**
	 * @return true if the solution holds data
	 */
	public abstract boolean isAvailable();

	/**
	 * @return the requirement this solution answers
	 */
	public DataSourceRequirement getDataSourceRequirement() {
		return dataSourceRequirement;
	}

	/**
	 * @return the column references of this solution, mapped to the source
	 */
	public ColumnReference[] getColumnReferences() {
		return columnReferences;
	}

	/**
	 * Returns the column reference of the given reference name.
	 *
	 * @param referenceName reference name of the column
	 * @return the reference, or null if the requirement has no such column
	 */
	public ColumnReference getColumnReference(String referenceName) {
		for (ColumnReference reference : columnReferences) {
			if (reference.getReferenceName().equals(referenceName)) {
				return reference;
			}
		}
		return null;
	}

	/**
	 * @return the table of converted values, or null if none is read yet
	 */
	public DefaultTableParameterModel getTableModel() {
		return tableModel;
	}

	/**
	 * @param tableModel the table of converted values
	 */
	public void setTableModel(DefaultTableParameterModel tableModel) {
		this.tableModel = tableModel;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
