/*
 * Reads a named item property of a component by reflection, as a column that by default is not
 * grouped and is summed. getValue returns the value of the first public item field whose name
 * matches; when none matches, names beginning with "IdentificationType." are resolved through the
 * identification type, and spaces fall back to door or window area. The same name picks the
 * quantity format in getColumnClass.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.compartmentationplugin.ui.QuantityTypes;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang.StringUtils;

/**
 * Defines a colum to show the item property values of a component.
 */
@ExtensionInterface
public final class PropertyColumn extends ItoColumn
{
	private static final long serialVersionUID = -3952647419060163523L;

	/** The name of the property */
	private String fieldName;

	public PropertyColumn(String propertyField)
	{
		// The header text is the localized name of the field name.
		super(QuantityTypes.getLocalizedName(propertyField));
		this.setFieldName(propertyField);
		this.setGrouping(false);
		this.setOperator(ItoColumnValueOperator.SUM);
	}

	/** Creates a copy of this column */
	@Override
	protected ItoColumn createCopy()
	{
		PropertyColumn column = new PropertyColumn(fieldName);
		copyTo(column);
		return column;
	}

	/** Returns the property name */
	public String getFieldName()
	{
		return fieldName;
	}

	/** Sets the property name */
	public void setFieldName(Object field)
	{
		if (field instanceof String)
		{
			this.fieldName = (String)field;
		}
		else
		{
			// Any non-String argument is cast to IdentificationType and stored by its name key,
			// which starts the fallback in getValue.
			this.fieldName = ((IdentificationType)field).getNameKey();
		}
	}

	/** Deliver the value for this column. */
	@Override
	public Object getValue(IComponent component)
	{
		// If reading a matching field fails, the stack trace is printed and the search continues,
		// ending in the fallbacks below.
		for (Field field : SEntity.getItemFields((Class)component.getClass(), true))
		{
			if (Modifier.isPublic(field.getModifiers()) && field.getName().equals(fieldName))
			{
				try
				{
					return ((Property)field.get(component)).getValue();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached only when no public item field of that name gave a value.
		if (fieldName.startsWith("IdentificationType."))
		{
			IdentificationType type = IdentificationType.getType(fieldName);
			return type.getValue((Entity)component);
		}
		else if (component instanceof SSpace)
		{
			return getSpaceAreaValue((SSpace)component);
		}
		return null;
	}

	/**
	 * Only "areaOfDoors" and "areaOfWindows" are mapped; any other name gives null.
	 */
	private Object getSpaceAreaValue(SSpace component)
	{
		if (StringUtils.equals(fieldName, "areaOfDoors"))
		{
			return component.doorArea.getValue();
		}
		if (StringUtils.equals(fieldName, "areaOfWindows"))
		{
			return component.windowArea.getValue();
		}
		return null;
	}

	/** Returns the class of the column */
	@Override
	public Class<?> getColumnClass()
	{
		// The number format follows from the field name, so a different field can change how
		// values are rounded and shown.
		return DoubleProperty.getQuantityFormat(fieldName);
	}
}
