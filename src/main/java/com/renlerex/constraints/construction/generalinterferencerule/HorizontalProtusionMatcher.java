package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;

/**
 * Matches cases where pipe stick out of the wall
 */
@ExtensionInterface
public class HorizontalProtusionMatcher extends SpecialCaseGeometryMatcher
{
	/**
	 * Amount by which the wall area is shrunk before checking whether the
	 * pipe extends outside of it
	 */
	private double insideTolerance = 1.0;

	/**
	 * Constructor that takes both entities in the instance
	 */
	public HorizontalProtusionMatcher(SEntity entity1, SEntity entity2)
	{
		super(entity1, entity2);
	}

	/**
	 * Matches when the pipe stays within the wall grown by tolerance. It also matches when the
	 * pipe pokes out of the shrunk wall in exactly two pieces but does not pass the grown wall on
	 * both sides.
	 */
	@Override
	public boolean matches()
	{
		// Relax wall boundaries in order to skip coincidental cases
		// where pipe's parts intersect each other (but e.g. not the wall)
		Area relaxedWallArea = LayoutPlugin.getAreaCopy(component2);
		LayoutPlugin.resizeArea(relaxedWallArea, -Math.abs(getInsideTolerance()));
		
		Area pipeAreaIntersectionArea = LayoutPlugin.getAreaCopy(component1);
		pipeAreaIntersectionArea.subtract(relaxedWallArea);
		// A pipe lying entirely inside the shrunk wall never matches.
		if (pipeAreaIntersectionArea.isEmpty())
		{
			return false;
		}

		// Skip cases where pipe sticks out more than the allowed tolerance
		Area boundedWallArea = LayoutPlugin.getAreaCopy(component2);
		// tolerance is assigned by SpecialCase after construction, and its sign is ignored here.
		LayoutPlugin.resizeArea(boundedWallArea, Math.abs(this.tolerance));

		Area pipeAreaIntersectionAreaWithTolerance = LayoutPlugin.getAreaCopy(component1);
		pipeAreaIntersectionAreaWithTolerance.subtract(boundedWallArea);
		/*
		 * The pipe stays within the wall expanded by the tolerance
		 */
		if (pipeAreaIntersectionAreaWithTolerance.isEmpty())
		{
			return true;
		}

		/*
		 * The pipe sticks out beyond the tolerance on both sides of the wall
		 */
		ArrayList<Point[]> polygons = new ArrayList<>();
		LayoutPlugin.areaToPolygons(pipeAreaIntersectionAreaWithTolerance, polygons, null);
		if (polygons.size() == 2)
		{
			return false;
		}

		polygons.clear();
		LayoutPlugin.areaToPolygons(pipeAreaIntersectionArea, polygons, null);
		// One piece, or more than two pieces, outside the shrunk wall gives false.
		return polygons.size() == 2;
	}

	/**
	 * Allow tolerance over the given tolerance for inside of the wall to avoid
	 * "unnecessary" detections where pipes and plumbing parts overlap with each
	 * other
	 */
	public void setInsideTolerance(double tolerance)
	{
		// The sign is ignored, since matches() uses the absolute value.
		this.insideTolerance = tolerance;
	}

	/**
	 * @see #setInsideTolerance(double)
	 */
	public double getInsideTolerance()
	{
		return insideTolerance;
	}
}
