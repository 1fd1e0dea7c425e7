/*
 * Decides whether a window-like second component cuts all the way through the height of a
 * wall-like first component. The wall and the window are both projected onto the vertical plane
 * along the wall's longer footprint side, and the window's vertical extent not already covered by
 * the wall is measured. That missing height becomes the search distance for connected neighbours
 * above or below the wall, and their projections are merged into the wall's area. The match holds
 * when subtracting the window leaves exactly two wall pieces, neither thin along the vertical.
 */
package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class VerticalOrthogonalIntersectionMatcher extends SpecialCaseGeometryMatcher
{
	public VerticalOrthogonalIntersectionMatcher(SEntity component1, SEntity component2)
	{
		super(component1, component2);
		// Vertical mode makes neighbour search and distance use z-overlap of bounds instead of
		// footprint distance.
		horizontal = false;
	}

	@Override
	public boolean matches()
	{
		SEntity wall = component1;
		SEntity window = component2;

		FootprintInfo footPrint = getFootprintInfo(wall);
		// TODO: Is it correct to assume here that windows and corridors are perpendicular to the longer side of the wall?
		Point[] wallSideFootprint = footPrint.getLongerBBSegment();
		Point[] wallEndFootprint = footPrint.getShorterBBSegment();
		Point[][] footprints = { wallSideFootprint, wallEndFootprint };

		Point wallOrigo = new Point();
		wall.getGeometry().getTransformation().transform(wallOrigo);
		Point[][] projections = new Point[2][];
		// Both side and end projections must be rectangular and axis aligned; projections[0] is
		// the side projection used below.
		if (!isRectangularProjection(wall, wallOrigo, footprints, projections))
		{
			return false;
		}

		Point[] windowFootprint = projectGeometryOnPlaneDefinedByLine(window, wallOrigo, wallSideFootprint);
		Area thinArea = LayoutPlugin.polygonToArea(windowFootprint);
		// In the projected frame world height lies on y, so this is the vertical.
		Vector3d direction = new Vector3d( 0.0, 1.0, 0.0);
		windowFootprint = RotatingCalipers.minimumAreaBoundingBox2D( windowFootprint);
		// The longer bounding-box side is taken if it is within 45 degrees of vertical, otherwise
		// the shorter one, giving the window's height.
		Point[] segment = getSegmentAlongDirection(direction, windowFootprint);
		Area wallProjectionArea = LayoutPlugin.polygonToArea(projections[0]);

		// With a missing length of 0 no neighbour is found, because a distance is never below 0.
		wallProjectionArea = expandAreaWithNeighbors(wall, wallProjectionArea, wallSideFootprint, wallOrigo,
			getMissingLengthToCutThrough(wallProjectionArea, thinArea, direction, segment[0].distance(segment[1])));

		if (areaIsCutThroughWithArea(wallProjectionArea, thinArea, direction))
		{
			return true;
		}
		return false;
	}

	private Area expandAreaWithNeighbors(SEntity wall, Area area, Point[] footprint,
										 Point3d projectionDirection, double missingLength)
	{
		Collection<SEntity> nearby = getNearbyConnectedEntities(wall, missingLength);
		if (nearby.isEmpty())
		{
			return area;
		}
		ArrayList<Area> closeProjections = new ArrayList<>(2);

		for (IComponent candidate : nearby)
		{
			if (candidate == component1)
			{
				continue;
			}
			Point[] projection = projectGeometryOnPlaneDefinedByLine(
				(SEntity) candidate, projectionDirection, footprint);
			closeProjections.add(LayoutPlugin.polygonToArea(projection));
		}

		if (!closeProjections.isEmpty())
		{
			// A margin of 5 grows each area before the union and shrinks the result afterwards, so
			// gaps of up to about 10 between wall pieces are closed.
			return mergeAreas(area, closeProjections, 5.0);
		}
		return area;
	}
}
