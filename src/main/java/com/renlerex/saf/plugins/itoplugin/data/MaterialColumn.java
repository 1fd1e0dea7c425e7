package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * A column for materials.
 */
@ExtensionInterface
public final class MaterialColumn extends ItoColumn
{
	private static final long serialVersionUID = -2198264776684683861L;

	private static final String defaultName =
			ItoPlugin.getInstance().getString("MaterialColumn.DEFAULT_NAME");

	/** The name of the layer */
	private String layerName;

	public MaterialColumn()
	{
		super(defaultName);
		// The default layer pattern is "*". The column sums by default and is not used for
		// grouping.
		this.layerName = "*";
		this.setOperator(ItoColumnValueOperator.SUM);
		this.setGrouping(false);
	}

	/** Creates a copy of this column */
	@Override
	protected ItoColumn createCopy()
	{
		MaterialColumn column = new MaterialColumn();
		copyTo(column);
		column.layerName = layerName;
		return column;
	}

	/** Sets the name of the material layer */
	public void setLayerName(String nameOfLayer)
	{
		this.layerName = nameOfLayer;
	}

	/** Returns the name of the material layer */
	public String getLayerName()
	{
		return layerName;
	}

	/** Returns the class of the column */
	@Override
	public Class<?> getColumnClass()
	{
		// Thickness is formatted and rounded as a length.
		return LengthFormat.class;
	}

	/** Returns the value for the corresponding component */
	@Override
	public Object getValue(IComponent component)
	{
		if (component instanceof SElement)
		{
			List<SMaterial> materials = ((SElement)component).material.getValue();
			if (materials != null && !materials.isEmpty())
			{
				double thickness = 0.0d;
				boolean add = false;
				for (SMaterial m : materials)
				{
					String lName = m.name.getStringValue();
					double t = m.thickness.getDoubleValue();

					// A null layer name sums every layer. Otherwise only layers whose name matches
					// the pattern are added.
					if (layerName == null || Operators.MATCHES.accept(lName, layerName))
					{
						add = true;
						thickness += t;
					}
				}
				// When no layer matched, null is returned instead of 0.0, so operators do not
				// count the component. For example, matching layers of 0.1 and 0.2 give 0.3.
				if (this.layerName == null || add)
				{
					return new Double(thickness);
				}
			}
		}
		return null;
	}
}
