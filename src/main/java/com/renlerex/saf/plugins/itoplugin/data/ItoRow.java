package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.vecmath.Color3f;

/**
 * Represents one row of components.
 */
@ExtensionInterface
public final class ItoRow implements IItoRow, Visualizable, Serializable
{
	private static final long serialVersionUID = -2581378191981089563L;

	/** An increased id for each group/row */
	private int id = 0;

	/** The set of components in the group */
	private final ArrayList<IComponent> components = new ArrayList<IComponent>();

	/** The values of the columns */
	private final Object[] values;

	/**
	 * We keep reference to settings here in order to call getValue(name) below.
	 * Not serialized.
	 */
	private transient ItoSettings settings;

	/**
	 * Built once when the class loads. Membership is tested by exact class, so subclasses of a
	 * container class do not count as containers.
	 */
	private static final HashSet<Class<? extends SEntity>> containerClassSet;

	private static boolean isContainer(Entity E)
	{
		return containerClassSet.contains(E.getClass());
	}

	/**
	 * The container classes of the building industry domains.
	 */
	static
	{
		Class<? extends SEntity>[] containerClasses = BuildingIndustryDomains.getContainerClasses();
		containerClassSet = new HashSet<Class<? extends SEntity>>();
		for (Class<? extends SEntity> current : containerClasses)
		{
			containerClassSet.add(current);
		}
	}

	public ItoRow(ItoSettings settings, IComponent component)
	{
		this.settings = settings;
		components.add(component);
		// The value array length is fixed to the column count at construction. Every column index
		// used later must be below it.
		this.values = new Object[settings.getColumns().size()];
	}

	public ItoRow(ItoSettings settings, Collection<IComponent> components)
	{
		this.settings = settings;
		this.components.addAll(components);
		this.values = new Object[settings.getColumns().size()];
	}

	/** Returns the id of this row */
	public int getId()
	{
		return id;
	}

	/** Sets the id of this row */
	void setId(int id)
	{
		this.id = id;
	}

	/** Returns a direct reference to the list of components */
	public ArrayList<IComponent> getComponents()
	{
		return components;
	}

	/** Adds a component to this row */
	void addComponent(IComponent component)
	{
		components.add(component);
	}

	/** Computes the grouped values */
	void computeGroupedValues(ItoSettings settings, int start, int end, Integer... sortedIndexes)
	{
		ArrayList<ItoColumn> cols = settings.getColumns();
		for (int i = start; i < end; ++i)
		{
			// sortedIndexes must be in ascending order for the binary search. Listed columns are
			// skipped.
			if (Arrays.binarySearch(sortedIndexes, i) < 0)
			{
				ItoColumn col = cols.get(i);
				// Grouped columns take their value from the first component only. An empty row
				// leaves the slot unchanged.
				if (col.isUsedInGrouping() && !col.isScripted() && !components.isEmpty())
				{
					IComponent component = components.get(0);

					ItoColumn ref = col.getReferredColumn();
					// When the column refers to another column and that column yields a component,
					// the value is read from that component instead.
					if (ref != null)
					{
						Object referredValue = ref.getValue(component);
						if (referredValue instanceof IComponent)
						{
							component = (IComponent)referredValue;
						}
					}

					Object value = col.getValue(component);

					value = roundValue(col, value);

					values[i] = value;
				}
			}
		}
	}

	/** Computes the values for the ungrouped columns (level 0) */
	void computeUngroupedValues(ItoSettings settings, int start, int end)
	{
		ArrayList<ItoColumn> cols = settings.getColumns();
		for (int i = start; i < end; ++i)
		{
			ItoColumn col = cols.get(i);
			if (!col.isUsedInGrouping() && !col.isScripted())
			{
				Object value = null;
				try
				{
					// Computed over the whole row. A failure is printed and stored as null, so the
					// remaining columns are still computed.
					value = col.getValue(col, this);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}

				value = roundValue(col, value);

				values[i] = value;
			}
		}
	}

	/** Computes the scripted values */
	@SuppressFBWarnings(value = {"DM_DEFAULT_ENCODING"}, justification = "Keep default encoding system dependent")
	boolean computeScriptedValues(ItoSettings settings, int start, int end)
	{
		ArrayList<ItoColumn> cols = settings.getColumns();
		for (int i = start; i < end; ++i)
		{
			ItoColumn col = cols.get(i);
			// A visited scripted column is one whose error the user chose to continue past. It is
			// skipped from then on, so the dialog is not shown again for it.
			if (col.isScripted() && !col.isVisited())
			{
				Object value = null;
				try
				{
					value = col.getValue(col, this);
				}
				catch (Throwable t)
				{
					t.printStackTrace();

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					t.printStackTrace(new PrintStream(out, false));
					String st = out.toString();

					JTextPane area = new JTextPane();
					area.setText(st);
					area.setPreferredSize(new Dimension(400, 200));
					area.setEditable(false);

					String msg = ItoPlugin.getInstance().getString("ItoRow.ErrorInSctipt", col.getName());
					int res = JOptionPane.showConfirmDialog(Application.getApplication().getFrame(), new JScrollPane(area), msg, JOptionPane.YES_NO_OPTION);
					// Choosing No stops the computation: this column and the rest of the range are
					// left unset, and false is returned.
					if (res == JOptionPane.NO_OPTION)
					{
						return false;
					}
					else
					{
						col.setVisited(true);
					}
				}

				// After the user continues past an error, null is stored for this column.
				value = roundValue(col, value);

				values[i] = value;
			}
		}
		return true;
	}

	/** Rounds the value based on the defined format */
	private static Object roundValue(ItoColumn col, Object value)
	{
		if (value instanceof Number)
		{
			double dValue = ((Number)value).doubleValue();
			Class<?> colFormat = col.getColumnClass();
			// Numbers are rounded by the column's format class. Other values are returned
			// unchanged.
			value = UnitSettingUtils.getRoundedInternalValue(dValue, colFormat);
		}
		return value;
	}

	/**
	 * Returns the settings of this row. If the reference is lost, e.g. after
	 * deserialization, the settings containing this row are looked up from the plugin.
	 */
	private ItoSettings resolveSettings()
	{
		// settings is transient, so it is null after deserialization. It is then found by identity
		// among the plugin's settings rows. If no match is found, null is returned and
		// getValue(String) returns null.
		if (this.settings == null)
		{
			for (ItoSettings settings : ItoPlugin.getInstance().getModels())
			{
				ItoRow rows[] = settings.getRows();
				for (int i = 0; i < rows.length; ++i)
				{
					if (rows[i] == this)
					{
						this.settings = settings;
						return this.settings;
					}
				}
			}
		}
		return this.settings;
	}

	/** Returns the value of the specified column. */
	public Object getValue(int col)
	{
		// There is no bounds check; col must be below the column count fixed at construction.
		return values[col];
	}

	/** Returns the value of the specified column. */
	@Override
	public Object getValue(String name)
	{
		ItoSettings S = resolveSettings();
		if (S != null)
		{
			int col = S.getColumnIndex(name);
			return (col >= 0) ? getValue(col) : null;
		}
		return null;
	}

	/** Sets the value of the specified column. */
	public void setValue(Object value, int col)
	{
		this.values[col] = value;
	}

	/** Visualizes the row */
	@Override
	public void visualize(VisualizationInterface visualizer)
	{
		// Hide and show components
		MaterialInfo mi = null;
		// If several columns hold a MaterialInfo, the last one colours the row.
		for (int i = 0; i < values.length; ++i)
		{
			if (values[i] instanceof MaterialInfo)
			{
				mi = (MaterialInfo)values[i];
			}
			else if (values[i] instanceof SSpace)
			{
				SSpace iSpace = (SSpace)values[i];
				visualizer.setVisible(iSpace, true);
				Java3dPlugin.getInstance().getSceneModel().getFootPrintNode().setVisible(iSpace, true);
			}
		}
		Collection<IComponent> relComps = getRelatedComponents();
		// Without a material, colours are reset and components shown. With a material, only
		// colours and transparency are set.
		if (mi == null)
		{
			visualizer.resetColors(getComponents());
			visualizer.setVisible(getComponents(), true);
			if (!relComps.isEmpty())
			{
				visualizer.resetColors(relComps);
				visualizer.setVisible(relComps, true);
			}
		}
		else
		{
			Color3f color = new Color3f();
			mi.getColor(color);
			visualizer.setColors(getComponents(), color, mi.transparency);
			if (!relComps.isEmpty())
			{
				visualizer.setColors(relComps, color, mi.transparency);
			}
		}
		visualizeFootprints(visualizer, getComponents());
		visualizeFootprints(visualizer, relComps);
	}

	private void visualizeFootprints(VisualizationInterface visualizer, Collection<IComponent> ics)
	{
		for (IComponent iC : ics)
		{
			if (iC instanceof SSpace)
			{
				Java3dPlugin.getInstance().getSceneModel().getFootPrintNode().setVisible(iC, true);
				visualizer.setFootprintsVisible(iC, true);
			}
		}
	}

	/**
	 * Gets components related to the components in this row.
	 */
	private Set<IComponent> getRelatedComponents()
	{
		// The set is created only when a container is found. Otherwise the immutable empty set is
		// returned.
		Set<IComponent> ret = null;
		for (IComponent iC : getComponents())
		{
			if (iC instanceof Entity)
			{
				Entity E = (Entity)iC;
				if (isContainer(E))
				{
					if (ret == null)
					{
						ret = new HashSet<IComponent>();
					}
					ret.addAll(getRelatedEntities(E));
				}
			}
		}
		if (ret != null)
		{
			return ret;
		}
		return Collections.emptySet();
	}

	/**
	 * Gets entities related to specified entity.
	 */
	private Collection<SEntity> getRelatedEntities(Entity E)
	{
		// Contained entities are used first. Group members are used only when nothing is
		// contained.
		SortedSet<SEntity> ret = E.getRelated(SContains.class, true, SEntity.class, Integer.MAX_VALUE);
		if (ret.isEmpty())
		{
			ret = E.getRelated(Groups.class, true, SEntity.class, Integer.MAX_VALUE);
		}
		return ret;
	}

	/** Returns the hash code of this row */
	@Override
	public int hashCode()
	{
		// The hash uses only column values, skipping nulls, consistent with equals. Components and
		// id are ignored.
		int hash = 0;
		for (int i = 0; i < values.length; ++i)
		{
			if (values[i] != null)
			{
				hash = (hash * 31) + values[i].hashCode();
			}
		}
		return hash;
	}

	/** Indicates whether the parameter represents the same row */
	@Override
	public boolean equals(Object object)
	{
		// Rows are equal when every column value is equal, with nulls equal only to nulls.
		if (object instanceof ItoRow)
		{
			ItoRow row = (ItoRow)object;
			for (int i = 0; i < values.length; ++i)
			{
				Object value1 = this.values[i];
				Object value2 = row.values[i];
				if (value1 == null && value2 != null)
				{
					return false;
				}
				else if (value1 != null && value2 == null)
				{
					return false;
				}
				else if (value1 != null && value2 != null)
				{
					if (!value1.equals(value2))
					{
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes the deleted components of this row and clears values that refer to deleted components.
	 */
	void removeDeletedComponents()
	{
		// Removal goes through the iterator so the list can change during the loop.
		for (Iterator<IComponent> it = this.getComponents().iterator(); it.hasNext(); )
		{
			IComponent component = it.next();
			if (component.isDeleted())
			{
				it.remove();
			}
		}

		// Remove values of deleted components
		for (int i = 0; i < values.length; i++)
		{
			Object value = values[i];
			if (value instanceof IComponent && ((IComponent)value).isDeleted())
			{
				values[i] = null;
			}
		}
	}

	/**
	 * Returns true if all the values in the row are null.
	 */
	boolean allValuesNull()
	{
		boolean ret = true;
		// Stops at the first non-null value. An empty value array gives true.
		for (int i = 0; i < values.length && ret; ret &= (values[i] == null), ++i)
		{
		}
		return ret;
	}
}
