package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.locationsplugin.spacesearcher.WallSpaceSearcher;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Vector3d;

/**
 * Matches cases where pipe go through wall
 */
@ExtensionInterface
public class HorizontalOrthogonalIntersectionMatcher extends SpecialCaseGeometryMatcher
{
	/**
	 * cos(89°) is about 0.0175; for unit vectors, an absolute dot product below this means the
	 * angle between them lies within 89° to 91°.
	 */
	private static final double parallelThreshold = Math.cos(Math.toRadians(89));

	/**
	 * Constructor that takes both entities in the instance
	 */
	public HorizontalOrthogonalIntersectionMatcher(SEntity entity1, SEntity entity2)
	{
		super(entity1, entity2);
	}

	@Override
	public boolean matches()
	{
		Vector3d dir1 = getDirection(component1);
		Vector3d dir2 = getDirection(component2);
		
		// Evaluated left to right and stops at the first false, so the dot-product test runs
		// before any area operations.
		return isNearlyPerpendicular(dir1, dir2) &&
			pipeGoesThroughWall(dir1) &&
			pipeWallIntersectinIsOrthogonalPlanView() &&
			pipeIntersectsWallHorizontally(getFootprintSegmentAlongDirection(component1, dir1));
	}
	
	private Point[] getFootprintSegmentAlongDirection(SEntity entity, Vector3d direction)
	{
		Point[] footprint = LayoutPlugin.getFootprint(entity);
		return getSegmentAlongDirection(direction, footprint);
	}

	private static boolean isNearlyPerpendicular(Vector3d dir1, Vector3d dir2)
	{
		return Math.abs(dir1.dot(dir2)) < parallelThreshold;
	}
	   
	/**
	 * Checks whether the pipe area cuts through the wall area along the pipe
	 * direction.
	 * 
	 * @param pipeDirection Pipe direction
	 * @return true if the pipe cuts through the wall
	 */
	public boolean pipeGoesThroughWall(Vector3d pipeDirection)
	{
		ImmutableArea wallArea = getFootprintInfo(component2).getFilledArea();
		Area cutThroughArea = getCutThroughArea(wallArea);
		return areaIsCutThroughWithArea(cutThroughArea, wallArea, pipeDirection);
	}
	
	Area getCutThroughArea(ImmutableArea wallArea)
	{
		// Working on a copy keeps the cached pipe area unchanged, whatever is done to the result.
		Area pipeArea = getFootprintInfo(component1).getFilledAreaCopy();
		Point[] wallShortSide = getFootprintInfo(component2).getShorterBBSegment();
		double missingLengthToCutThrough =
			getMissingLengthToCutThrough(pipeArea, wallArea, wallShortSide);
		
		// Also take connected components into account when looking for pipe
		// cutting through walls
		Collection<? extends IComponent> connectedComponents =
			getNearbyConnectedEntities(component1, missingLengthToCutThrough);
		ArrayList<Area> areas = new ArrayList<>(2);
		for (IComponent connectedComponent : connectedComponents)
		{
			SEntity connectedEntity = (SEntity) connectedComponent;
			// Don't add the pipe multiple times if there are multiple
			// connections to it.
			if (connectedEntity == this.component1)
			{
				continue;
			}
			areas.add(getFootprintInfo(connectedEntity).getFilledAreaCopy());
		}
        // With no other connected entity in reach, the pipe area alone is used.
        if (!areas.isEmpty())
        {
            return mergeAreas(pipeArea, areas, 5);
        } else
        {
            return pipeArea;
        }
	}
	
	public double getMissingLengthToCutThrough(Area pipeArea, Area wallArea, Point[] shortSide)
	{
		// shortSide needs at least two points. The direction runs from the first to the second;
		// for example, (0,0) to (0,200) gives a length of 200.
		Vector3d pipeDirection = getDirection(shortSide);
		double pipeLength = shortSide[1].distance(shortSide[0]);
		return getMissingLengthToCutThrough(pipeArea, wallArea, pipeDirection, pipeLength);
	}
	
	/**
	 * Checks if the intersection of the two components is orthogonal in the
	 * plan view
	 * 
	 * @return Hypothesis orthonormality value
	 */
	public boolean pipeWallIntersectinIsOrthogonalPlanView()
	{
		ImmutableArea wallArea = getFootprintInfo(component2).getFilledArea();
		// A copy is needed because intersect() changes the area in place.
		Area pipeArea = getFootprintInfo(component1).getFilledAreaCopy();
		pipeArea.intersect(wallArea);
		
		ArrayList<Point[]> filledAreas = new ArrayList<>();
		LayoutPlugin.areaToPolygons(pipeArea, filledAreas, null);
		// Zero polygons means there is no overlap, and several mean the overlap is split; both
		// give false.
		if (filledAreas.size() == 1)
		{
			Point[] intersection = filledAreas.get(0);
			return WallSpaceSearcher.isRectangular(intersection, false);
		}
		
		return false;
	}

	/**
     * Checks whether the entity intersects the wall horizontally
     * 
     * @param entitySegment Footprint segment of the entity along its direction
     * @return Whether horizontal intersection hypothesis is true 
     */
    public boolean pipeIntersectsWallHorizontally(Point[] entitySegment)
    {
        Point entityOrigin = new Point();
        // Moves the local origin into model coordinates using the entity placement.
        component1.getGeometry().getTransformation().transform(entityOrigin);

        Point[] entitySilhouette = projectGeometryOnPlaneDefinedByLine(component1, entityOrigin, entitySegment);
        Point[] entityBoundingBox = RotatingCalipers.minimumAreaBoundingBox2D(entitySilhouette);
        
        Point[] entityLongSide = RotatingCalipers.getLongerBoundingBoxSegment(entityBoundingBox);
        Vector3d entityLongDirection = getDirection(entityLongSide);
        
        Vector3d globalXAxis = new Vector3d(1, 0, 0);
        
        // For a unit direction, above 0.99 means within about 8.1° of the X axis, and below 0.001
        // means within about 0.06° of perpendicular to it.
        double orthogonality = Math.abs(globalXAxis.dot(entityLongDirection));
        
        // Direction vector should be parallel or perpendicular to the global x-axis
        return orthogonality > 0.99 || orthogonality < 0.001;
    }
}
