/*
 * Decides whether a distribution element runs through a rectangular space vertically, with a
 * bottom that matches the space's or sits at most tolerance below it. Both are projected onto the
 * vertical plane through the element's longer footprint side, with the element's origin as the
 * projection origin, so the projected y is height. Equal rounded bottom levels match at once;
 * otherwise the part of the element outside the space is compared with the space's lowest edge.
 */
package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;

@ExtensionInterface
public class VerticalProtusionMatcher extends SpecialCaseGeometryMatcher
{
	public VerticalProtusionMatcher(SEntity component1, SEntity component2)
	{
		super(component1, component2);
		horizontal = false;
	}

	@Override
	public boolean matches()
	{
		SEntity distribution = component1;
		SEntity space = component2;

		// The space's projections onto both of its footprint sides must be rectangular and axis
		// aligned; the projections themselves are not used afterwards.
		if (hasRectangularFootprint(space))
		{
			Point[] passFootprint = getFootprintInfo(distribution).getLongerBBSegment();
			Point3d flowOrigo = new Point3d();
			distribution.getGeometry().getTransformation().transform(flowOrigo);
			Area thinArea = getProjectAreaOnPlaneDefinedByLine(space, flowOrigo, passFootprint);
			if (!thinArea.isEmpty())
			{
				Area flowArea = getProjectAreaOnPlaneDefinedByLine(distribution, flowOrigo, passFootprint);
				// Levels are compared after rounding to the length unit, so differences below its
				// precision count as equal.
				if (!isSameBottomLevel(flowArea, thinArea))
				{
					return isProtrudingBelow(thinArea, flowArea);
				}
				return true;
			}
		}
		return false;
	}

	private boolean isSameBottomLevel(Area flowArea, Area spaceArea)
	{
		Point[] flowPoly = getLowestPolygon(flowArea);
		Point[] spacePoly = getLowestPolygon(spaceArea);

		double flowLevel = getSmallestY(flowPoly);
		double spaceLevel = getSmallestY(spacePoly);

		return Math.abs(roundLength(spaceLevel - flowLevel)) == 0.0;
	}

	private boolean hasRectangularFootprint(SEntity object)
	{
		FootprintInfo footPrint = getFootprintInfo(object);
		// TODO: Is it correct to assume here that windows and doors are perpendicular to the longer side of the wall?
		Point[] wallSideFootprint = footPrint.getLongerBBSegment();
		Point[] wallEndFootprint = footPrint.getShorterBBSegment();
		Point[][] footprints = { wallSideFootprint, wallEndFootprint };

		Point wallOrigin = new Point();
		object.getGeometry().getTransformation().transform(wallOrigin);
		Point[][] projections = new Point[2][];
		return isRectangularProjection(object, wallOrigin, footprints, projections);
	}

	private Point[] getLowestPolygon(Area levelArea)
	{
		ArrayList<Point[]> polygons = new ArrayList<>();
		LayoutPlugin.areaToPolygons(levelArea, polygons, null);
		return findLowestPolygon(polygons);
	}

	private boolean isProtrudingBelow(Area thinArea, Area wideArea)
	{
		// This changes the flow area in place; if it becomes empty the element lies wholly inside
		// the space and does not protrude.
		wideArea.subtract(thinArea);
		if (wideArea.isEmpty())
		{
			return false;
		}

		Point[] flowPoly = getLowestPolygon(wideArea);
		Point[] spacePoly = getLowestPolygon(thinArea);

		double flowLevel = getSmallestY(flowPoly);
		double spaceLevel = getSmallestY(spacePoly);

		// Example: space bottom at 0 and protruding part bottom at -8 give 8, which matches with
		// tolerance 10; -15 or a bottom above the space give false.
		double difference = roundLength(spaceLevel - flowLevel);

		return difference >= 0.0 && difference <= roundLength(tolerance);
	}

	/**
	 * Gets the smallest y value of the given polygon. Since the geometry is projected to the XY-plane for the analysis,
	 * this is the lowest value of the polygon.
	 */
	public double getSmallestY(Point[] polygon)
	{
		// An empty polygon returns Double.MAX_VALUE.
		double smallestY = Double.MAX_VALUE;
		for (Point p : polygon)
		{
			if (p.y < smallestY)
			{
				smallestY = p.y;
			}
		}
		return smallestY;
	}

	public Point[] findLowestPolygon(Collection<Point[]> polygons)
	{
		// Ties keep the first polygon because the comparison is strict.
		if (polygons.size() > 1)
		{
			double smalestLimit = Double.MAX_VALUE;
			Point[] smallestPolygon = null;

			for (Point[] polygon : polygons)
			{
				double limit = getSmallestY(polygon);

				if (limit < smalestLimit)
				{
					smalestLimit = limit;
					smallestPolygon = polygon;
				}

			}
			return smallestPolygon;
		}
		// A single polygon is returned as is, and null if there are none.
		return !polygons.isEmpty() ? polygons.iterator().next() : null;
	}
}
