/*
 * Collects a vertical z range and a combined 2D area for a group of components, and holds three
 * offsets that are only stored and returned. add(Collection) asks the scene model for the group's
 * bounds and, when it finds them, widens the z range with both z values and unions each
 * component's layout area. isEmpty then reports whether anything with both area and height was
 * gathered.
 */
package com.renlerex.sae.geometry;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.Collection;

/**
 * A class for convenience to modify and obtain the top and bottom offsets for a group of
 * components.
 */
@ExtensionInterface
public final class MinimumBox
{
	private final Area area = new Area();

	/**
	 * top and bottom start inverted, so the first add(z) sets both to z.
	 */
	private double top = -Double.MAX_VALUE;
	private double bottom = Double.MAX_VALUE;
	private double topOffset = 0;
	private double bottomOffset = 0;
	private double horizontalOffset = 0;

	public double getTopOffset()
	{
		return topOffset;
	}

	public void setTopOffset(double topOffset)
	{
		this.topOffset = topOffset;
	}

	public double getBottomOffset()
	{
		return bottomOffset;
	}

	public void setBottomOffset(double bottomOffset)
	{
		this.bottomOffset = bottomOffset;
	}

	public double getHorizontalOffset()
	{
		return horizontalOffset;
	}

	public void setHorizontalOffset(double horizontalOffset)
	{
		this.horizontalOffset = horizontalOffset;
	}

	public double getTop()
	{
		return top;
	}

	public double getBottom()
	{
		return bottom;
	}

	public Area getArea()
	{
		return area;
	}

	public void add(Area area)
	{
		this.area.add(area);
	}

	public void add(double z)
	{
		bottom = Math.min(z, bottom);
		top = Math.max(z, top);
	}

	public void add(Collection<IComponent> components)
	{
		Point lowerPoint = new Point();
		Point upperPoint = new Point();

		// When the scene model reports no bounds, neither z values nor areas are added.
		if (Java3dPlugin.getInstance().getSceneModel().getBounds(components, lowerPoint,
			upperPoint))
		{
			add(lowerPoint.z);
			add(upperPoint.z);
			for (IComponent component : components)
			{
				add(LayoutPlugin.getArea(component));
			}
		}
	}

	public boolean isEmpty()
	{
		// Adding only one z value leaves top equal to bottom, so the box still counts as empty.
		return area.isEmpty() || (top - bottom) <= 0;
	}
}
