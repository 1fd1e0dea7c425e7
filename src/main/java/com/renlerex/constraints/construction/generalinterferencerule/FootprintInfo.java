package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Caches plan-view geometry of one entity. Each getter computes its value on first call and reuses
 * it afterwards, so the entity geometry is assumed not to change while this object is in use.
 */
public class FootprintInfo
{
	private SEntity entity;
	private Point[] footprint = null;
	private Point[] boundingBox = null;
	private Point[] longerBBSegment;
	private Point[] shorterBBSegment;
	private ImmutableArea filledArea = null;

	FootprintInfo(SEntity entity)
	{
		this.entity = entity;
	}

	Point[] getFootprint()
	{
		if (footprint == null)
		{
			footprint = LayoutPlugin.getFootprint(entity);
		}
		return footprint;
	}

	Point[] getBoundingBox()
	{
		if (boundingBox == null)
		{
			boundingBox = RotatingCalipers.minimumAreaBoundingBox2D(getFootprint());
		}
		return boundingBox;
	}

	public Point[] getLongerBBSegment()
	{
		if (longerBBSegment == null)
		{
			longerBBSegment = RotatingCalipers.getLongerBoundingBoxSegment(getBoundingBox());
		}
		return longerBBSegment;
	}

	public Point[] getShorterBBSegment()
	{
		if (shorterBBSegment == null)
		{
			shorterBBSegment = RotatingCalipers.getShorterBoundingBoxSegment(getBoundingBox());
		}
		return shorterBBSegment;
	}
	
	/**
	 * If the entity geometry is provided as a ribbon and not a filled area,
	 * this turns the footprint into a filled area.
	 * 
	 * @return filled area which describes entity footprint in plan view
	 */
	public ImmutableArea getFilledArea()
	{
		// If any ribbon is found, the footprint polygon becomes the filled area, even when filled
		// polygons were found as well.
		if (filledArea == null)
		{
			ImmutableArea footprintArea = LayoutPlugin.getArea(entity);
			ArrayList<Point[]> resultFilledAreas = new ArrayList<>();
			Collection<Point[]> resultRibbons = new ArrayList<>();
			LayoutPlugin.areaToPolygons(footprintArea, resultFilledAreas, resultRibbons);
			
			if (resultRibbons.isEmpty())
			{
				this.filledArea = footprintArea;
			} else
			{
				this.filledArea = new ImmutableArea(LayoutPlugin.polygonToArea(getFootprint()));
			}
		}
		return filledArea;
	}
	
	/**
	 * Gets a copy of the filled area
	 * 
	 * @return filled area copy
	 */
	public Area getFilledAreaCopy()
	{
		// Callers such as intersect() change the returned Area in place; a new Area keeps the
		// cached filled area unchanged.
		return new Area(getFilledArea());
	}
}
