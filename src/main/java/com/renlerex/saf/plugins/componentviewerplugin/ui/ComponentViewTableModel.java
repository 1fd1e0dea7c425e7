package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.TimeConsumingCalculator;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Generates a table model for use in component view tables.
 *
 */
@ExtensionInterface
public class ComponentViewTableModel
	extends DefaultTableModel
{
	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Resource bundle for localization.
	 */
	private static final ResourceBundle resourceBundle =
		ComponentViewerPlugin.getInstance().getResources();

	/**
	 * First column
	 */
	public static final int NAME_COLUMN = 0;

	/**
	 * Second column
	 */
	public static final int VALUE_COLUMN = 1;

	/**
	 * A shared column name vector for all model instances.
	 */
	private static Vector<String> columnNames = null;

	/**
	 * Creates the table model for an empty view.
	 *
	 * @param row
	 *        The number of rows in the created tables.
	 */
	public ComponentViewTableModel(final int row)
	{
		// The model always has two columns. The given number of rows starts out with null cells.
		super(row, 2);

		// Column names are loaded on the first construction only, and that one Vector is shared by
		// every model. Changing it in place would change the headers of all models.
		if (columnNames == null)
		{
			List<String> tempCol = new ArrayList<>(2);
			tempCol.add
				(resourceBundle.getString("ComponentViewTableModel.PROPERTY_COLUMN"));
			tempCol.add
				(resourceBundle.getString("ComponentViewTableModel.VALUE_COLUMN"));
			columnNames = new Vector<String>(tempCol);
		}
		columnIdentifiers = columnNames;
	}

	/**
	 * Creates the table model for an Entity's and Item's standard view.
	 *
	 * @param entity
	 *        Entity source for the model data
	 * @param identificationArray
	 *        Identification table for the Entity.
	 */
	public ComponentViewTableModel(
		final Entity entity, final IdentificationType[] identificationArray)
	{
		// The model starts with no rows, and each identification type appends one, so row order
		// follows the array.
		this(0);
		for (int c = 0; c < identificationArray.length; c++)
		{
			addRow(identificationArray[c].getRow(entity));
		}
	}

	/**
	 * Creates the table model for a {@link Property} array view.
	 *
	 * @param propertyArray
	 * 		source data for the table
	 */
	public ComponentViewTableModel(final Property[] propertyArray)
	{
		// Rows are created up front and filled by index. The value column holds the Property
		// object itself, not its value, so isCellEditable and getDisplayValue can inspect it.
		this(propertyArray.length);
		String locName;
		for (int i = 0; i < propertyArray.length; i++)
		{
			locName = ConstructionUtils.getPropertyLocalizedName(propertyArray[i].getName());
			setValueAt(locName, i, NAME_COLUMN);
			setValueAt(propertyArray[i], i, VALUE_COLUMN);
		}
	}

	/**
	 * Only property cells whose time consuming value is not yet calculated are editable.
	 */
	@Override
	public boolean isCellEditable(final int row, final int column)
	{
		// Name cells hold Strings and are therefore never editable.
		final Object obj = getValueAt(row, column);
		return obj instanceof Property && isTimeConsuming((Property)obj);
	}

	/**
	 * Checks whether the property's value is not up to date and its calculator is time consuming.
	 *
	 * @param property
	 *				{@link Property} object whose calculator may need long time to calculate result
	 * @return Whether the value status is not up to date and the calculator is time consuming
	 */
	private boolean isTimeConsuming(Property property)
	{
		// Both conditions must hold. A time-consuming calculator whose status is 3 or more counts
		// as not pending.
		return (property.getStatus() < 3)
			&& (property.getCalculator() instanceof TimeConsumingCalculator);
	}
	
	/**
	 * The classes of values in the value column are {@link com.renlerex.sae.redox.Property Property}
	 * objects; other columns use the default class.
	 */
	@Override
	public Class getColumnClass(final int columnIndex)
	{
		Class object;
		// Reporting Property.class lets JTable pick the renderer and editor registered for
		// Property in the value column.
		if (columnIndex == VALUE_COLUMN)
		{
			object = Property.class;
		}
		else
		{
			object = super.getColumnClass(columnIndex);
		}
		return object;
	}

	/**
	 * Returns the user presentation value for a given Property. A Property with a pending time
	 * consuming calculation is returned as is, otherwise its value is formatted.
	 *
	 * @param property
	 *        The Property to get a value for.
	 * @return The Property's presentation value.
	 */
	Object getDisplayValue(final Property property)
	{
		Object tmpValue = null;
		try
		{
			// For a pending time-consuming property getValue is not called. The Property itself is
			// returned so callers can tell it apart from a formatted value.
			tmpValue = isTimeConsuming(property) ? property : property.getValue();
		}
		catch (Exception e)
		{
			// A failure while reading the value is printed, and the method then returns null.
			e.printStackTrace();
		}

		if (tmpValue instanceof Property)
		{
			return tmpValue;
		}
		else
			if (tmpValue != null)
			{
				// Only non-null values are formatted, and a null value stays null.
				tmpValue = ComponentViewerUtils.formatPropertyValue(property, tmpValue);
			}
		else
		{
			tmpValue = null;
		}
		return tmpValue;
	}
}
