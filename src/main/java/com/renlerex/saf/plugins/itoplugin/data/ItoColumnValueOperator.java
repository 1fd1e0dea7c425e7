/*
 * Aggregates the values a column yields for a group's components into a single number, with one
 * constant per aggregate kind. Each constant asks the column for each component's value, expands a
 * collection value one level, counts only Number entries as doubles, and returns null when nothing
 * was counted. The localized display name is looked up from the plugin when the constants are
 * created, so the plugin instance must exist by the time this enum is first used.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Represents operations for computing the value of several components in one value per group.
 */
public enum ItoColumnValueOperator implements Serializable
{
	/** Op for summing the values of a column */
	SUM
	{
		@Override
		public Number getValue(ItoColumn column, Collection<IComponent> components)
		{
			int count = 0;
			double sum = 0;
			for (IComponent c : components)
			{
				Object value = column.getValue(c);
				// A collection value is expanded one level only; nested collections and non-number
				// entries inside it are skipped and not counted.
				if (value instanceof Collection<?>)
				{
					for (Object i : (Collection<?>)value)
					{
						if (i instanceof Number)
						{
							sum += ((Number)i).doubleValue();
							count++;
						}
					}
				}
				else if (value instanceof Number)
				{
					sum += ((Number)value).doubleValue();
					count++;
				}
			}
			// Example: values 2, [3, "x"] and null give sum 5.0 with count 2. Returning null when
			// count is 0 keeps "no numeric values" apart from a real total of zero.
			return count > 0 ? new Double(sum) : null;
		}
	},

	/** Returns the max value of a column */
	MAX
	{
		@Override
		public Number getValue(ItoColumn column, Collection<IComponent> components)
		{
			int count = 0;
			// -Double.MAX_VALUE is the most negative finite double (Double.MIN_VALUE would be
			// positive), so any finite value counted replaces this start.
			double max = -Double.MAX_VALUE;
			for (IComponent c : components)
			{
				Object value = column.getValue(c);
				if (value instanceof Collection<?>)
				{
					for (Object i : (Collection<?>)value)
					{
						if (i instanceof Number)
						{
							max = Math.max(max, ((Number)i).doubleValue());
							count++;
						}
					}
				}
				else if (value instanceof Number)
				{
					max = Math.max(max, ((Number)value).doubleValue());
					count++;
				}
			}
			return count > 0 ? new Double(max) : null;
		}
	},

	/** Returns the min value of a column */
	MIN
	{
		@Override
		public Number getValue(ItoColumn column, Collection<IComponent> components)
		{
			int count = 0;
			// Starting at Double.MAX_VALUE makes the first counted value become the minimum.
			double min = Double.MAX_VALUE;
			for (IComponent c : components)
			{
				Object value = column.getValue(c);
				if (value instanceof Collection<?>)
				{
					for (Object i : (Collection<?>)value)
					{
						if (i instanceof Number)
						{
							min = Math.min(min, ((Number)i).doubleValue());
							count++;
						}
					}
				}
				else if (value instanceof Number)
				{
					min = Math.min(min, ((Number)value).doubleValue());
					count++;
				}
			}
			return count > 0 ? new Double(min) : null;
		}
	},

	/** Returns the avg value of a column */
	AVERAGE
	{
		@Override
		public Number getValue(ItoColumn column, Collection<IComponent> components)
		{
			int count = 0;
			double sum = 0.0;
			for (IComponent c : components)
			{
				Object value = column.getValue(c);
				if (value instanceof Collection<?>)
				{
					for (Object i : (Collection<?>)value)
					{
						if (i instanceof Number)
						{
							sum += ((Number)i).doubleValue();
							count++;
						}
					}
				}
				else if (value instanceof Number)
				{
					sum += ((Number)value).doubleValue();
					count++;
				}
			}
			// The count guard avoids dividing by zero; example: 2 and [3, 7] give 12.0 / 3 = 4.0.
			return count > 0 ? new Double(sum / count) : null;
		}
	};

	private final String displayName;

	private ItoColumnValueOperator()
	{
		// The resource key is the constant name prefixed, e.g. "ItoColumnValueOperator.SUM".
		String key = "ItoColumnValueOperator." + name();
		displayName = ItoPlugin.getInstance().getString(key);
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/** Returns the resulting value for the operation */
	public abstract Number getValue(ItoColumn column, Collection<IComponent> components);

	@Override
	public String toString()
	{
		// Returning the display name lets lists and combo boxes that show the enum directly show
		// the localized label.
		return displayName;
	}
}
