package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Plane;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrier;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionFlowElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowSegment;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.locationsplugin.spacesearcher.WallSpaceSearcher;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Base for matchers that decide whether a pair of entities forms a special geometric case.
 * Footprints are computed once per entity and cached for the life of the matcher.
 */
public abstract class SpecialCaseGeometryMatcher
{
	/**
	 * About 0.7071. A unit direction whose dot product with another exceeds this is within 45
	 * degrees of it.
	 */
	protected static final double ANGLE_COS_45 = Math.cos(Math.toRadians(45.0f));
	/**
	 * Used as the neighbor search radius, the thinness limit and the upper bound for a downward
	 * protrusion.
	 */
	public double tolerance = 10.0;
	protected final SEntity component1;
	protected final SEntity component2;
	/**
	 * When true, distances are measured between 2D footprints; when false, between z ranges.
	 * Subclasses set it in their constructors.
	 */
	protected boolean horizontal = true;
	private HashMap<SEntity, FootprintInfo> footprintInfos = new HashMap<>();

	protected SpecialCaseGeometryMatcher(SEntity component1, SEntity component2)
	{
		this.component1 = component1;
		this.component2 = component2;
	}

	public abstract boolean matches();

	/**
	 * The first call builds the FootprintInfo; later calls for the same entity return the same
	 * instance.
	 */
	public FootprintInfo getFootprintInfo(SEntity entity)
	{
		FootprintInfo footprintInfo = footprintInfos.get(entity);
		if (footprintInfo == null)
		{
			footprintInfo = new FootprintInfo(entity);
			footprintInfos.put(entity, footprintInfo);
		}
		return footprintInfo;
	}

	protected Point[] projectGeometryOnPlaneDefinedByLine(SEntity modelObject, Point3d direction, Point[] line)
	{
		return projectGeometryOnPlaneDefinedByLine(getProjectAreaOnPlaneDefinedByLine(modelObject, direction, line));
	}

	/**
	 * Only the first polygon is returned, so if the area splits into several pieces the rest are
	 * ignored. An empty area gives an empty array.
	 */
	protected Point[] projectGeometryOnPlaneDefinedByLine(Area area)
	{
		Collection<Point[]> polygons = new ArrayList<>();
		LayoutPlugin.areaToPolygons(area, polygons, null);
		return !polygons.isEmpty() ? polygons.iterator().next() : new Point[0];
	}

	/**
	 * Needs at least two points in line. Every triangle is flattened onto the plane through the
	 * line and the vertical, then mapped to 2D, and the union of the triangle areas is returned.
	 */
	protected Area getProjectAreaOnPlaneDefinedByLine(SEntity modelObject, Point3d direction, Point[] line)
	{
		Point candidate = new Point(line[1]);
		// Raising a copy of the second point gives a third point off the line, so the plane holds
		// the line and the vertical direction.
		candidate.z += 1000.0;
		Point[] slicingTriangle = {line[0], line[1], candidate };
		Plane slicingPlane = new Plane(slicingTriangle);

		ArrayList<Area> areas = new ArrayList<>();

		Point t1 = new Point();
		Point t2 = new Point();
		Point t3 = new Point();
		// The same three Points are refilled by every iter.next call, and triList views this
		// array, so each triangle must be fully processed before the next iteration.
		Point[] tri = { t1, t2, t3 };
		Point min = new Point( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point max = new Point( -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		BoundingBox bb = new BoundingBox( min, max);
		List<Point> triList = Arrays.asList( tri);
		for (TriangleIterator iter = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(modelObject); iter.hasNext();)
		{
			iter.next(t1, t2, t3);
			bb.combine( tri);
			slicingPlane.projectToPlane(tri);
			projectPointsToXY( triList, direction, line);
			areas.add( LayoutPlugin.polygonToArea(tri));
		}

		Area projectedArea = new Area();
		LayoutPlugin.areaUnion(projectedArea, areas);
		return projectedArea;
	}

	/**
	 * projections must be at least as long as projLines. Stops at the first projection that is not
	 * an axis-aligned rectangle, leaving later entries unset.
	 */
	public boolean isRectangularProjection(SEntity entity, Point direction, Point[][] projLines, Point[][] projections)
	{
		for (int i = 0; i < projLines.length; i++)
		{
			projections[i] = projectGeometryOnPlaneDefinedByLine(entity, direction, projLines[i]);
			if (!WallSpaceSearcher.isRectangular(projections[i], false) || !boundingBoxIsAxisAligned(projections[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Projects the given points to XY plane. The given point is the origin of the projection plane and the given line
	 * determines its rotation.
	 */
	public static void projectPointsToXY(List<Point> pointsToProject, Point3d projOrigin, Point3d[] line)
	{
		// upAxis is world up (0, 0, 1). It is passed as the second rotation axis, so world height
		// ends up on the projected y.
		Vector3d direction = new Vector3d();
		Vector3d upAxis = new Vector3d(0, 0, 1);
		Vector3d planeNormal = new Vector3d();

		direction.sub(line[1], line[0]);
		double length = direction.length();

		// A zero-length line would divide by zero, so the world x and y axes are used instead.
		if (length > 0.0)
		{
			direction.scale(1/length);
			planeNormal.cross(direction, upAxis);
		}
		else
		{
			direction.set(1, 0, 0);
			planeNormal.set(0, 1, 0);
		}

		TransformationMatrix mat = new TransformationMatrix();
		mat.setLocation(projOrigin.x, projOrigin.y, projOrigin.z);
		mat.setRotation(direction, upAxis, planeNormal);
		// Inverting maps world points into the frame located at projOrigin.
		mat.invert();
		for (Point p: pointsToProject)
		{
			mat.transform(p);
		}
	}

	/**This method determines whether the second area cuts the first area along the given direction.*/
	protected boolean areaIsCutThroughWithArea(Area areaOne, Area areaTwo, Vector3d direction)
	{
		Area newArea;

		// ImmutableArea is copied before subtract. Any other areaOne is changed in place, so the
		// caller's area is modified.
		if (areaOne instanceof ImmutableArea)
		{
			newArea = new Area(areaOne);
		}
		else
		{
			newArea = areaOne;
		}

		newArea.subtract(areaTwo);

		// With width and length both 2, exactly two pieces must remain. The result is true only if
		// areaTwo splits areaOne in two and neither piece is thin along direction.
		char shapeSide = dimensionAlongVectorSmallerThanTolerance(newArea, direction, 2, 2);

		switch (shapeSide)
		{
			case 'l':
				return true;

			default:
				return false;
		}
	}

	/**
	 * Checks whether the given area is thinner than tolerance along the given direction. The width and length define
	 * the allowed number of polygons that the given area is composed of. Returns 'w' if the number of polygons is not
	 * allowed, 's' if one of the polygons is thin along the direction and 'l' otherwise.
	 */
	protected char dimensionAlongVectorSmallerThanTolerance(Area area, Vector3d direction, int width, int length)
	{
		ArrayList<Point[]> polygons = new ArrayList<>();
		LayoutPlugin.areaToPolygons(area, polygons, null);

		// Pruning with 10.0 runs only when there are more polygons than width.
		if (polygons.size() > width)
		{
			LayoutPlugin.removePolygons(polygons, 10.0f);
		}

		// Also returns 'w' for an empty area (zero polygons).
		if (polygons.size() < width || polygons.size() > length)
		{
			return 'w';
		}

		for (Point[] polygon : polygons)
		{
			if (isThinAlongDirection(polygon, tolerance, direction))
			{
				return 's';
			}
		}
		return 'l';
	}

	/**
	 * Finds a given objects direction. For flow segments it takes into account connected objects that are nearby.
	 */
	public Vector3d getDirection(SEntity entity)
	{
		Vector3d direction = null;

		// Cable carriers and non-flow entities skip to the longer footprint side below.
		if (entity instanceof SFlowSegment && !(entity instanceof SCableCarrier))
		{
			Collection<SEntity> nearby = getNearbyConnectedEntities(entity, tolerance);
			if (!nearby.isEmpty())
			{
				direction = getNeighborDirection(entity, nearby);
			}
			else
			{
				direction = getDirectionFromShape(entity);
			}
		}
		// Direction is null here only for entities that are not plain flow segments.
		if (direction == null)
		{
			direction = getDirection(getFootprintInfo(entity).getLongerBBSegment());
		}
		return direction;
	}

	/**
	 * Finds direction from the shape of the given entity by comparing the areas of triangles facing its sides and its
	 * ends.
	 */
	public Vector3d getDirectionFromShape(SEntity entity)
	{
		FootprintInfo footprintInfo = getFootprintInfo(entity);
		Point[] longerBBSegment = footprintInfo.getLongerBBSegment();
		Point[] shorterBBSegment = footprintInfo.getShorterBBSegment();

		Vector3d side = getDirection(longerBBSegment);
		Vector3d end = getDirection(shorterBBSegment);

		Point3d p1 = new Point3d();
		Point3d p2 = new Point3d();
		Point3d p3 = new Point3d();
		Vector3d normal = new Vector3d();

		double sideVolume = 0.0;
		double endVolume = 0.0;

		for (TriangleIterator iter = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(entity);
			 iter.hasNext(); )
		{
			iter.next(p1, p2, p3);
			GeomUtils.triangleCrossProduct(p1, p2, p3, normal);
			double area = normal.length() / 2;
			GeomUtils.safeNormalize(normal);
			// Dropping z keeps the horizontal facing. Top and bottom faces become zero, fail the
			// positive test and are not counted.
			normal.z = 0;

			// Only count triangles facing towards positive x or y.
			if ((normal.x > 0) || (normal.y > 0))
			{
				// Add area to side or end facing volume depending on the dot product.
				if (Math.abs(normal.dot(side)) < 0.5)
				{
					sideVolume += area;
				}
				else
				{
					endVolume += area;
				}
			}
		}

		// On a tie, end is returned.
		return sideVolume > endVolume ? side : end;
	}

	/**
	 * Uses the footprint of the object passed to the method and its neighbors to find the direction.
	 */
	private Vector3d getNeighborDirection(SEntity entity, Collection<SEntity> nearbyEntities)
	{
		Point[] footprint = getFootprintInfo(entity).getFootprint();
		Point[][] nearbyFootprints = new Point[nearbyEntities.size()][];
		int i = 0;
		for (SEntity nearby : nearbyEntities)
		{
			nearbyFootprints[i++] = getFootprintInfo(nearby).getFootprint();
		}

		return getDirectionToNeighbors(footprint, nearbyFootprints);
	}

	/**
	 * Candidates are entities in the groups of the entity's system plus directly connected flow
	 * elements. They are kept only if found by the search tree and closer than tolerance.
	 */
	Collection<SEntity> getNearbyConnectedEntities(SEntity entity, double tolerance)
	{
		SSystem system = entity.getSystem();

		HashSet<SEntity> cableEntities = new HashSet<>();
		if (system != null)
		{
			cableEntities.addAll(system.getRelated(Groups.class, true, SEntity.class));
		}
		if (entity instanceof SDistributionElement)
		{
			HashSet<SDistributionFlowElement> connected = new HashSet<>();
			entity.getRelated(SConnects.class, true, SDistributionFlowElement.class, Integer.MAX_VALUE, connected);
			entity.getRelated(SConnects.class, false, SDistributionFlowElement.class, Integer.MAX_VALUE, connected);
			cableEntities.addAll(connected);
		}

		cableEntities.remove(entity);
		// Horizontal mode passes tolerance as the first search extent; vertical mode passes it as
		// the second.
		IComponent[] searchInput =
			ModelSearchTreePlugin.getInstance().search(entity,horizontal?tolerance:0.0, !horizontal?tolerance:0.0);

		ArrayList<SEntity> nearbyEntities = new ArrayList<>(2);

		// Extract all CableEntities that are in the search tree.
		for (IComponent comp: searchInput)
		{
			if (comp == entity)
			{
				continue;
			}
			// Strict comparison, so an entity exactly at tolerance is excluded.
			if (cableEntities.contains(comp) && getDistance(entity, (SEntity)comp) < tolerance)
			{
				nearbyEntities.add((SEntity)comp);
			}
		}
		return nearbyEntities;
	}

	public double getDistance(SEntity entity1, SEntity entity2)
	{
		if (horizontal)
		{
			// Find the distance between the two footprints.
			return GeomUtils2D.polygonPolygonDistance(
				getFootprintInfo(entity1).getFootprint(),
				getFootprintInfo(entity2).getFootprint());
		}
		else
		{
			// Find the vertical distance between the two entities.
			Point3d min1 = new Point3d();
			Point3d max1 = new Point3d();
			ModelSearchTreePlugin.getInstance().getBounds(entity1, min1, max1);
			Point3d min2 = new Point3d();
			Point3d max2 = new Point3d();
			ModelSearchTreePlugin.getInstance().getBounds(entity2, min2, max2);
			// Negative value is a gap, positive is overlap. For z ranges [0,3] and [5,8]: 3 - 5 =
			// -2, giving 2. For [0,3] and [2,8]: 1 > 0, giving 0.
			double distance = Math.min(max1.z, max2.z) - Math.max(min1.z, min2.z);
			if (distance > 0)
			{
				return 0.0;
			}
			return Math.abs(distance);
		}
	}

	/**
	 * Finds direction from the mainEntity to the neighboring objects. Rays are cast perpendicular to each edge of the
	 * main bounding box, and the perpendicular of the edge direction whose rays hit the neighbors most is returned.
	 */
	public static Vector3d getDirectionToNeighbors(Point[] mainEntity, Point[]... neighbors)
	{
		// Both the main entity and its neighbors are reduced to minimum-area bounding rectangles
		// before casting rays.
		Point[] footprintMainEntity = RotatingCalipers.minimumAreaBoundingBox2D(mainEntity);

		Point[][] footprintNeighbors = new Point[neighbors.length][];
		for (int i = 0; i < neighbors.length; i++)
		{
			footprintNeighbors[i] = RotatingCalipers.minimumAreaBoundingBox2D(neighbors[i]);
		}

		int[] intCounts = new int[2];

		Vector3d vectorToNeighbor = new Vector3d();
		// Midpoint of the current edge, used as the start of the neighbor ray.
		Point point = new Point();

		for (int i = 0; i < footprintMainEntity.length; i++)
		{
			Point corner1 = footprintMainEntity[i];
			Point corner2 = footprintMainEntity[(i + 1) % footprintMainEntity.length];

			point.interpolate(corner1,corner2,0.5);

			setPerpendicularToEdge(vectorToNeighbor, corner1, corner2);

			for (int j = 0; j < footprintNeighbors.length; j++)
			{
				int nrIntersections = getNrIntersections(vectorToNeighbor, point, footprintNeighbors[j]);
				// i % 2 pools opposite edges: for a four-corner box, edges 0 and 2 add to one
				// count and edges 1 and 3 to the other.
				intCounts[i % 2] += nrIntersections;
			}
		}

		int wallRunDir = 0;
		//Take the one with the most intersections here
		if (intCounts[0] > intCounts[1])
		{
			wallRunDir = 0;
		}
		else
		{
			wallRunDir = 1;
		}

		setPerpendicularToEdge(vectorToNeighbor, footprintMainEntity[wallRunDir],
			footprintMainEntity[(wallRunDir + 1) % footprintMainEntity.length]);

		return vectorToNeighbor;
	}

	private static void setPerpendicularToEdge(Vector3d projectionVector, Point corner1, Point corner2)
	{
		projectionVector.sub(corner2, corner1);
		GeomUtils.safeNormalize(projectionVector);
		// Rotates the unit edge direction 90 degrees clockwise in XY and drops z. For example, (1,
		// 0) becomes (0, -1).
		projectionVector.set(projectionVector.y, -projectionVector.x, 0.0f);
	}

	public static int getNrIntersections(Vector3d projectionVector, Point startPoint, Point[] footprintNeighbor)
	{
		int intCount = 0;

		Point result = new Point();
		// Loop though footprint and see if we hit anything.
		for (int j = 0; j < footprintNeighbor.length; j++)
		{
			Point fpCorner1 = footprintNeighbor[j];
			Point fpCorner2 = footprintNeighbor[(j + 1) % footprintNeighbor.length];
			Vector3d dir = new Vector3d();
			dir.sub(fpCorner2, fpCorner1);
			GeomUtils.safeNormalize(dir);
			if (GeomUtils2D.rayRayIntersection(startPoint, projectionVector, fpCorner1, dir, result))
			{
				// Only hits ahead of the start count. A dot product above 0.1 allows roughly 84
				// degrees off the ray, and the hit must also lie on the edge segment.
				if (isOnRaySide(startPoint, projectionVector, result))
				{
					if (GeomUtils.isPointBetweenPoints(fpCorner1, fpCorner2, result))
					{
						intCount++;
					}
				}
			}

		}
		return intCount;
	}

	private static boolean isOnRaySide(Point rayStart, Vector3d rayDir, Point point)
	{
		Vector3d dir = new Vector3d();
		dir.sub(point, rayStart);
		// A hit at the ray start cannot be normalized and counts as ahead.
		if (!GeomUtils.safeNormalize(dir))
		{
			return true;
		}
		return dir.dot(rayDir) > 0.1;
	}

	protected boolean boundingBoxIsAxisAligned(Point[] polygon)
	{
		final double EPSILON = 1e-3;

		Point[] bb = RotatingCalipers.minimumAreaBoundingBox2D(polygon);
		Point[] segment = RotatingCalipers.getLongerBoundingBoxSegment(bb);

		Vector3d direction = getDirection(segment);
		Vector3d xAxis = new Vector3d( 1, 0, 0);

		// Near 1 means the longer side is within about 2.6 degrees of x. Below 1e-3 means it is
		// within about 0.06 degrees of y.
		double alignment = Math.abs( xAxis.dot( direction));
		return (alignment < EPSILON) || (alignment > 1.0 - EPSILON);
	}

	/**
	 * Modifies firstProj and every element of closeProjections, and appends firstProj to the list.
	 * Growing pieces by margin before the union and shrinking after lets nearby pieces join.
	 */
	protected Area mergeAreas(Area firstProj, ArrayList<Area> closeProjections, double margin)
	{
		Area mergedArea = new Area();
		LayoutPlugin.resizeArea(firstProj, margin);
		closeProjections.add(firstProj);
		for (Area closeProj : closeProjections)
		{
			LayoutPlugin.resizeArea(closeProj, margin);
		}

		LayoutPlugin.areaUnion(mergedArea, closeProjections);
		LayoutPlugin.resizeArea(mergedArea, -margin);
		return mergedArea;
	}

	/**
	 * For each intersection piece, subtracts the box side running along fallDirection (within
	 * about 8 degrees). Example: length 100 with sides of 40 and 70 gives 60, then -10, so 0 is
	 * returned.
	 */
	protected double getMissingLengthToCutThrough(Area thin, Area wide, Vector3d fallDirection, double length)
	{
		Area intersectionArea = new Area(thin);
		intersectionArea.intersect(wide);
		Collection<Point[]> polygons = new ArrayList<>();
		LayoutPlugin.areaToPolygons(intersectionArea, polygons, null);
		for (Point[] polygon : polygons)
		{
			Point[] bb = RotatingCalipers.minimumAreaBoundingBox2D(polygon);
			Point[] sideSegment = RotatingCalipers.getShorterBoundingBoxSegment(bb);
			if (Math.abs(getDirection(sideSegment).dot( fallDirection)) > 0.99) //Facing correctly
			{
				length -= sideSegment[1].distance(sideSegment[0]);
			}
			else
			{
				Point[] bottomOrTopSegment = RotatingCalipers.getLongerBoundingBoxSegment(bb);
				if (Math.abs(getDirection(bottomOrTopSegment).dot( fallDirection)) > 0.99)
				{
					length -= bottomOrTopSegment[1].distance(bottomOrTopSegment[0]);
				}
			}
			if (length <= 0.0)
			{
				return 0.0;
			}
		}
		return length;
	}

	protected Point[] getSegmentAlongDirection(Vector3d direction, Point[] polygon)
	{
		Point[] bb = RotatingCalipers.minimumAreaBoundingBox2D(polygon);
		Point[] longerBBSegment= RotatingCalipers.getLongerBoundingBoxSegment(bb);

		// The longer side is used when it is within 45 degrees of direction; otherwise the shorter
		// side is used.
		if (Math.abs(getDirection( longerBBSegment).dot( direction)) > ANGLE_COS_45)
		{
			return longerBBSegment;
		}
		else
		{
			return RotatingCalipers.getShorterBoundingBoxSegment(bb);
		}
	}

	/**
	 * Finds whether the given shape is thin along the given direction.
	 *
	 * @param polygon    The shape to determine thinness of.
	 * @param tolerance  The length of shape to be considered thin.
	 * @param direction  The direction along which the thinness is inspected.
	 * @return True if the bounding box segment of the shape chosen by the given direction is not longer than
	 * the given tolerance.
	 */
	private static boolean isThinAlongDirection(Point[] polygon, double tolerance, Vector3d direction)
	{
		Point[] firstParent = RotatingCalipers.minimumAreaBoundingBox2D(polygon);
		Point[] parent = RotatingCalipers.minimumAreaBoundingBox2D(firstParent);
		Point[] segment = RotatingCalipers.getShorterBoundingBoxSegment(parent);
		// If the shorter side is not aligned, the longer side is measured whatever its angle.
		if (isAlignedWithDirection( segment, direction))
		{
			double segmentLength = segment[0].distance(segment[1]);

			// Both values are rounded to the display precision, so lengths equal at that precision
			// count as thin.
			return roundLength(segmentLength) <= roundLength(tolerance);
		}
		else
		{
			segment = RotatingCalipers.getLongerBoundingBoxSegment(firstParent);
			double segmentLength = segment[0].distance(segment[1]);

			return roundLength(segmentLength) <= roundLength(tolerance);
		}
	}

	/**
	 * The result depends on the current length unit setting.
	 */
	static double roundLength(double length)
	{
		return UnitSettingPlugin.getInstance().getLengthFormat().getRoundedInternalValue(length);
	}

	/**
	 * Tells whether the segment is aligned with the given direction.
	 */
	private static boolean isAlignedWithDirection(Point[] segment, Vector3d direction)
	{
		// Alignment factor.
		final double EPSILON = 0.99;

		return Math.abs(getDirection(segment).dot(direction)) > EPSILON;
	}

	protected static Vector3d getDirection(Point[] segment)
	{
		// Points from segment[0] to segment[1].
		Vector3d direction = new Vector3d();
		direction.sub( segment[1], segment[0]);
		GeomUtils.safeNormalize(direction);
		return direction;
	}
}
