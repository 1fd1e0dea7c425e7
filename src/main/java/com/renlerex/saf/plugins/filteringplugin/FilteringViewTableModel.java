/*
 * Shows a vector of class and property filters as a five-column editable table whose edits write
 * straight into the filter objects. The public filters vector is shared state:
 * FilteringUtils.addFilter appends to it and fires the row insert itself, while setFilters
 * replaces its contents and fires a full data change. Which cells can be edited follows each
 * filter's property and operator, so the order of edits matters.
 */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter.FilterState;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table of filters: one row per filter with its state, class, property, operator and value.
 */
@ExtensionInterface
public class FilteringViewTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The position of each key is the column index that getValueAt and setValueAt switch on; a
	 * key's header text is looked up as FilteringViewPanel.ColumnName plus the key.
	 */
	private static final String[] COLUMN_KEYS = { "State", "Class", "Property", "Operator", "Value" };

	private static final Class<?>[] COLUMN_CLASSES =
		{ FilterState.class, Class.class, PropertyReference.class, OperatorInterface.class, Object.class };

	/** The filters shown, one per row. */
	public final Vector<ClassAndPropertyFilter> filters;

	public FilteringViewTableModel()
	{
		this(new Vector<ClassAndPropertyFilter>());
	}

	/**
	 * @param filters the filters to show; the vector itself is edited
	 */
	public FilteringViewTableModel(Vector<ClassAndPropertyFilter> filters)
	{
		// A null argument gives a fresh empty vector; otherwise the caller's vector is kept and
		// edited in place, with no copy made.
		this.filters = filters == null ? new Vector<ClassAndPropertyFilter>() : filters;
	}

	public Vector<ClassAndPropertyFilter> getFilters()
	{
		return filters;
	}

	/**
	 * Replaces the filters shown.
	 */
	public void setFilters(Collection<ClassAndPropertyFilter> newFilters)
	{
		filters.clear();
		if (newFilters != null)
		{
			filters.addAll(newFilters);
		}
		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
		return filters.size();
	}

	@Override
	public int getColumnCount()
	{
		return COLUMN_KEYS.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return FilteringPlugin.getInstance().getString("FilteringViewPanel.ColumnName." + COLUMN_KEYS[column]);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return COLUMN_CLASSES[column];
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		ClassAndPropertyFilter filter = filters.get(row);
		switch (column)
		{
			// The operator column opens only after a property is chosen, and the value column only
			// when the operator is not unary. A row with no property therefore has both columns
			// locked.
			case 3:
				return filter.getPropertyReference() != null;
			case 4:
				return filter.getPropertyReference() != null && filter.getOperator() != null
					&& !filter.getOperator().isUnary();
			default:
				return true;
		}
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		ClassAndPropertyFilter filter = filters.get(row);
		switch (column)
		{
			case 0:
				return filter.getFilterState();
			case 1:
				return filter.getClazz();
			case 2:
				return filter.getPropertyReference();
			case 3:
				return filter.getOperator();
			// Column 4, the value, takes the default branch here and in setValueAt.
			default:
				return filter.getTargetValue();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValueAt(Object value, int row, int column)
	{
		ClassAndPropertyFilter filter = filters.get(row);
		switch (column)
		{
			case 0:
				filter.setFilterState((FilterState) value);
				break;
			case 1:
				filter.setClazz((Class<? extends com.renlerex.sae.redox.Entity>) value);
				break;
			case 2:
				filter.setPropertyReference((PropertyReference) value);
				// When a property is first set and the row has no operator yet, it takes the
				// property's first operator. An operator that is already set stays as it is.
				if (filter.getOperator() == null && filter.getPropertyReference() != null
					&& filter.getPropertyReference().getOperators().length > 0)
				{
					filter.setOperator(filter.getPropertyReference().getOperators()[0]);
				}
				break;
			case 3:
				filter.setOperator((OperatorInterface) value);
				break;
			default:
				filter.setTargetValue(value);
				break;
		}
		// Firing a row update also makes the table check again which of the row's operator and
		// value cells can be edited.
		fireTableRowsUpdated(row, row);
	}
}
