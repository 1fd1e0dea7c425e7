/*
 * Measures the face area of a model component along a boundary by flattening the component into a
 * local plane for each boundary segment. The private constructor builds a transform pair per
 * segment, projects the component's triangles, or those of its decomposing parts, into that plane,
 * then unions, clips, cleans, optionally fills and sums the outlines. computeHeightRange then
 * scans vertical sections of the flattened outlines for the smallest and largest height. visualize
 * maps outlines and an area label back to world space with the forward transforms. Static scratch
 * points are shared by every instance and helper, so calls into the helpers must not overlap.
 */
package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A container class which stores an area associated with a component (SEntity) in the model along with information
 * about the minimum and maximum height of the component.
 * 
 */
@ExtensionInterface
public final class AreaInfo implements Visualizable
{
	/**
	 * One flattened outline per boundary segment, in that segment's local frame; index i pairs
	 * with transforms[i] and inverseTransforms[i].
	 */
	private final Area[] areas;
	/**
	 * Sum of LayoutPlugin.getArea over every outline, fixed at construction.
	 */
	private final double area;
	/**
	 * World-space end points of the shortest and tallest vertical section found by
	 * computeHeightRange; the getters return these arrays directly.
	 */
	private final Point[] minHeightPoints = { new Point(), new Point() }, maxHeightPoints = {
		new Point(), new Point() };
	private double minHeight = 0;
	private double maxHeight = 0;
	/**
	 * Local-to-world frame per segment, with its origin at the segment start and local x along the
	 * segment.
	 */
	private final TransformationMatrix[] transforms;
	private final TransformationMatrix[] inverseTransforms;
	private String visualizationKey = null;

	/**
	 * triangleCorners and quadCorners hold the same Point objects as scratchPointA to D, so
	 * filling one overwrites the others.
	 */
	private static final Point scratchPointA = new Point(), scratchPointB = new Point(),
		scratchPointC = new Point(), scratchPointD = new Point();
	private static final Point[] triangleCorners = { scratchPointA, scratchPointB, scratchPointC };
	private static final Point[] quadCorners = { scratchPointA, scratchPointB, scratchPointC, scratchPointD };

	/**
	 * Static temporaries borrowed by both isRectangular and buildEntityArea.
	 */
	private static final Point boundsMin = new Point();
	private static final Point boundsMax = new Point();
	private static final Color3f areaColor = new Color3f(Color.BLUE);

	/**
	 * Create an AreaInfo structure for a component which represents the area including areas of openings in the walls
	 * and voids in the slabs.
	 * 
	 * @param component
	 *            The source object
	 * @param boundary
	 *            A list of points which contain the outer perimeter of the area
	 */
	public static AreaInfo createGrossArea(final IComponent component, final Point[] boundary)
	{
		return new AreaInfo(component, boundary, true);
	}

	/**
	 * Create an AreaInfo structure for a component which represents the area with areas of openings in the walls
	 * and voids in the slabs subtracted from the area.
	 * 
	 * @param component
	 *            The source object
	 * @param boundary
	 *            A list of points which contain the outer perimeter of the area
	 */
	public static AreaInfo createNetArea(IComponent component, Point[] boundary)
	{
		return new AreaInfo(component, boundary, false);
	}

	private AreaInfo(IComponent component, Point[] boundary, boolean gross)
	{
		// Two points make one segment; for a gross area the fills that
		// ConstructionUtils.getFillsFromWalls finds for the wall are flattened the same way and
		// added, so openings count as wall area.
		if (boundary.length == 2)
		{
			// Create a transform for the boundary so that we can flatten it into the XY plane.
			transforms = new TransformationMatrix[] { new TransformationMatrix() };
			inverseTransforms = new TransformationMatrix[] { new TransformationMatrix() };
			computeSegmentTransform(boundary[0], boundary[1], transforms[0], inverseTransforms[0]);
			final Area area = buildEntityArea((SEntity) component, boundary[0], boundary[1], inverseTransforms[0]);
			if (gross)
			{
				final ArrayList<SEntity> walls = new ArrayList<SEntity>(1);
				walls.add((SEntity) component);
				final HashSet<SEntity> fillSet = new HashSet<SEntity>();
				ConstructionUtils.getFillsFromWalls(walls, fillSet);
				for (final SEntity fill : fillSet)
				{
					area.add(buildEntityArea(fill, boundary[0], boundary[1], inverseTransforms[0]));
				}
			}
			areas = new Area[] { area };
		}
		else if (boundary.length > 2)
		{
			// Create a transform for each segment of the boundary so that each segment can be flattened into the XY
			// plane.
			transforms = new TransformationMatrix[boundary.length - 1];
			inverseTransforms = new TransformationMatrix[boundary.length - 1];
			areas = new Area[boundary.length - 1];
			for (int i = 0; i < boundary.length - 1; ++i)
			{
				// Since i stops at length - 2, j is always i + 1 and the polyline is not closed: 4
				// points give segments 0-1, 1-2 and 2-3. Fills are not added on this path, even
				// for a gross area.
				final int j = (i + 1) % boundary.length;
				transforms[i] = new TransformationMatrix();
				inverseTransforms[i] = new TransformationMatrix();
				computeSegmentTransform(boundary[i], boundary[j], transforms[i], inverseTransforms[i]);
				final Area area = buildEntityArea((SEntity) component, boundary[i], boundary[j], inverseTransforms[i]);
				areas[i] = area;
			}
		}
		else
		{
			// Fewer than two points give one identity transform and an empty outline, so the area
			// and both heights end up 0.
			transforms = new TransformationMatrix[] { new TransformationMatrix() };
			inverseTransforms = new TransformationMatrix[] { new TransformationMatrix() };
			areas = new Area[] { new Area() };
		}
		double area = 0.0;
		for (final Area a : areas)
		{
			// Every outline is cleaned and adds to the total, but hole removal, the curtain wall
			// resize and gap filling run only on non-empty outlines.
			LayoutPlugin.cleanArea(a, 1.0);
			if (!a.isEmpty())
			{
				if (gross || component instanceof SCurtainWall)
				{
					// Gross areas and curtain walls are passed to removeHoles with
					// Double.MAX_VALUE as the limit.
					LayoutPlugin.removeHoles(a, Double.MAX_VALUE);
				}
				if (component instanceof SCurtainWall)
				{
					// The outline is grown and then shrunk by the same 100, and cleaned again
					// afterwards with the same 1.0 tolerance.
					LayoutPlugin.resizeArea(a, 100.0);
					LayoutPlugin.resizeArea(a, -100.0);
					LayoutPlugin.cleanArea(a, 1.0);
				}
				if (gross)
				{
					fillAreaGaps(a);
				}
			}
			area += LayoutPlugin.getArea(a);
		}
		this.area = area;
		// Runs last because it reads the final outlines and transforms.
		computeHeightRange();
	}

	public Area[] getAreas()
	{
		return areas;
	}

	public double getArea()
	{
		return area;
	}

	public double getMinHeight()
	{
		return minHeight;
	}

	public double getMaxHeight()
	{
		return maxHeight;
	}

	public Point[] getMinHeightPoints()
	{
		return minHeightPoints;
	}

	public Point[] getMaxHeightPoints()
	{
		return maxHeightPoints;
	}

	public void setVisualizationKey(String key)
	{
		this.visualizationKey = key;
	}

	/**
	 * For every vertex of every flattened polygon, it measures the polygon's extent along local y
	 * on a vertical line through that vertex's x. The smallest and largest extents become
	 * minHeight and maxHeight, with their end points mapped to world space by that segment's
	 * transform. Example: a 10 by 5 rectangle from (0,0) gives an extent of 5 at each vertex
	 * column, so both heights are 5.
	 */
	private void computeHeightRange()
	{
		final Point topCornerA = new Point();
		final Point topCornerB = new Point();
		final Point bottomCornerA = new Point();
		final Point bottomCornerB = new Point();
		minHeight = Double.MAX_VALUE;
		maxHeight = -Double.MAX_VALUE;
		final ArrayList<Point[]> polygons = new ArrayList<Point[]>();
		for (int i = 0; i < areas.length; ++i)
		{
			LayoutPlugin.areaToPolygons(areas[i], polygons, null);
			for (final Point[] polyPoints : polygons)
			{
				for (int j = 0; j < polyPoints.length; ++j)
				{
					// bottomCornerA starts at the top and bottomCornerB at the bottom, so
					// clipVerticalExtent can lower the first to the lowest hit and raise the
					// second to the highest.
					topCornerA.set(polyPoints[j].x, 1e10, 0.0);
					topCornerB.set(polyPoints[j].x, -1e10, 0.0);
					bottomCornerA.set(topCornerA);
					bottomCornerB.set(topCornerB);
					if (clipVerticalExtent(polyPoints, topCornerA, topCornerB, bottomCornerA, bottomCornerB))
					{
						final double distance = bottomCornerB.y - bottomCornerA.y;
						if (distance < minHeight)
						{
							minHeightPoints[0].set(bottomCornerA);
							minHeightPoints[1].set(bottomCornerB);
							transforms[i].transform(minHeightPoints[0]);
							transforms[i].transform(minHeightPoints[1]);
							minHeight = distance;
						}
						if (distance > maxHeight)
						{
							maxHeightPoints[0].set(bottomCornerA);
							maxHeightPoints[1].set(bottomCornerB);
							transforms[i].transform(maxHeightPoints[0]);
							transforms[i].transform(maxHeightPoints[1]);
							maxHeight = distance;
						}
					}
				}
			}
			// Cleared so the next area's polygons are not measured with this area's transform.
			polygons.clear();
		}
		// No section of 1.0 or more was found, as with an empty outline, so the sentinels are
		// replaced by 0.
		if (minHeight == Double.MAX_VALUE)
		{
			minHeight = 0;
		}
		if (maxHeight == -Double.MAX_VALUE)
		{
			maxHeight = 0;
		}
	}

	/**
	 * Fills gaps in the area. If the convex hull of the area is rectangular, the area becomes the hull; otherwise the
	 * rectangular parts of the region between the minimum bounding box and the area are added to the area.
	 */
	private static void fillAreaGaps(final Area area)
	{
		final Point[] outerPolygon = LayoutPlugin.areaToConvexHull(area);
		// A hull whose area is within 1% of its bounding rectangle replaces the area outright.
		if (isRectangular(outerPolygon, 0.01))
		{
			area.reset();
			area.add(LayoutPlugin.polygonToArea(outerPolygon));
		}
		else
		{
			// Otherwise the minimum-area bounding box minus the area is split into pieces, and
			// only pieces within 5% of rectangular after cleaning are added, so rectangular
			// notches are filled and other leftovers stay open.
			final Point[] barePoly = GeomUtils.minimumAreaBoundingBox2d(outerPolygon);
			final Area bareArea = LayoutPlugin.polygonToArea(barePoly);
			bareArea.subtract(area);
			final ArrayList<Point[]> polygons = new ArrayList<Point[]>();
			LayoutPlugin.areaToPolygons(bareArea, polygons, null);
			for (final Point[] poly : polygons)
			{
				final Point[] cleanPoly = GeomUtils2D.cleanPolygon(poly, 1.0);
				if (isRectangular(cleanPoly, 0.05))
				{
					area.add(LayoutPlugin.polygonToArea(cleanPoly));
				}
			}
		}
	}

	/**
	 * Compares the polygon's area with that of the box from getBoundingRectangle: area 99.5 in a
	 * 10 by 10 box gives 0.005, rectangular at tolerance 0.01, while 99 gives exactly 0.01 and
	 * fails. A zero-area box gives NaN, which is never below the tolerance.
	 */
	private static boolean isRectangular(final Point[] poly, final double tolerance)
	{
		GeomUtils2D.getBoundingRectangle(poly, boundsMin, boundsMax);
		final double rectangleArea = (boundsMax.x - boundsMin.x) * (boundsMax.y - boundsMin.y);
		return Math.abs(GeomUtils2D.polygonArea(poly) - rectangleArea) / rectangleArea < tolerance;
	}

	/**
	 * Computes the topmost and bottommost points of a polygon, given a vertical line in x-y.
	 */
	private static boolean clipVerticalExtent(final Point[] poly, final Point topA, final Point topB,
		final Point bottomA, final Point bottomB)
	{
		final Point point = new Point();
		for (int i = 0; i < poly.length; ++i)
		{
			final Point polyA = poly[i];
			final Point polyB = poly[(i + 1) % poly.length];

			// Check whether the polygon vertex lies on the vertical line or the polygon edge crosses it.
			if (GeomUtils2D.pointSegmentDistanceSqr(topA, topB, polyA, point) < 0.1 ||
				GeomUtils2D.segmentSegmentIntersection(topA, topB, polyA, polyB, point))
			{
				if (point.y > bottomB.y)
				{
					bottomB.set(point);
				}
				if (point.y < bottomA.y)
				{
					bottomA.set(point);
				}
			}
		}
		// Sections shorter than 1.0 are rejected, including a line that touches only a single
		// vertex and so has extent 0.
		return bottomB.y - bottomA.y >= 1.0;
	}

	/**
	 * Builds a frame at startPoint from the unit segment direction, world Z and their cross
	 * product, passed to setRotation in that order; a zero-length segment falls back to world X
	 * and Y. Example: start (0,0,0) and end (10,0,0) give x = (1,0,0) and y = x cross z =
	 * (0,-1,0). inverse receives the inverted frame used to flatten world points.
	 */
	private static void computeSegmentTransform(final Point startPoint, final Point endPoint,
		final TransformationMatrix transformation, final TransformationMatrix inverse)
	{
		final Vector3d x = new Vector3d();
		final Vector3d z = new Vector3d(0, 0, 1);
		final Vector3d y = new Vector3d();
		x.sub(endPoint, startPoint);
		final double length = x.length();
		if (length > 0)
		{
			x.scale(1.0 / length);
			y.cross(x, z);
		}
		else
		{
			x.set(1.0, 0.0, 0.0);
			y.set(0.0, 1.0, 0.0);
		}
		transformation.setLocation(startPoint.x, startPoint.y, startPoint.z);
		transformation.setRotation(x, z, y);
		inverse.invert(transformation);
	}

	/**
	 * Flattens the entity's triangles with inverse and unions them; an entity with no triangles of
	 * its own is replaced by the entities related to it through SDecomposes. The union is then
	 * intersected with the quad that getSegmentRectangle builds from the flattened segment ends
	 * with arguments 1e11 and 0.0, keeping only geometry inside that quad.
	 */
	private static Area buildEntityArea(final SEntity entity, final Point startPoint, final Point endPoint,
		final Transform3D inverse)
	{
		final ArrayList<Area> areas = new ArrayList<Area>();
		if (!addEntityTriangles(entity, inverse, areas))
		{
			for (final Iterator<?> related = entity.getRelated(SDecomposes.class, true, SEntity.class)
				.iterator(); related.hasNext();)
			{
				final SEntity r = (SEntity) related.next();
				addEntityTriangles(r, inverse, areas);
			}
		}
		final Area result = new Area();
		LayoutPlugin.areaUnion(result, areas);
		// boundsMin and boundsMax are borrowed here to hold the flattened segment ends.
		boundsMin.set(startPoint);
		boundsMax.set(endPoint);
		inverse.transform(boundsMin);
		inverse.transform(boundsMax);
		GeomUtils2D.getSegmentRectangle(boundsMin, boundsMax, 1e11, 0.0, quadCorners);
		result.intersect(LayoutPlugin.polygonToArea(quadCorners));
		return result;
	}

	/**
	 * Returns whether the entity had any triangle at all, even when every one is dropped as too
	 * small, so buildEntityArea falls back to decomposed parts only for entities without
	 * triangles.
	 */
	private static boolean addEntityTriangles(final SEntity entity, final Transform3D inverse,
		final ArrayList<Area> areaList)
	{
		final Java3dPlugin plugin = Java3dPlugin.getInstance();
		final TriangleIterator triangleIterator = plugin.getSceneModel().getTriangleIterator(entity);
		final boolean hasTriangles = triangleIterator.hasNext();
		while (triangleIterator.hasNext())
		{
			triangleIterator.next(scratchPointA, scratchPointB, scratchPointC);
			inverse.transform(scratchPointA);
			inverse.transform(scratchPointB);
			inverse.transform(scratchPointC);
			// Triangles whose flattened area is 0.001 or less, such as faces seen edge-on in the
			// segment plane, are skipped; triangleCorners holds the scratch points just
			// transformed.
			final double area = GeomUtils2D.triangleArea(scratchPointA, scratchPointB, scratchPointC);
			if (area > 0.001)
			{
				final Area triangle = LayoutPlugin.polygonToArea(triangleCorners);
				areaList.add(triangle);
			}
		}
		return hasTriangles;
	}

	@Override
	public void visualize(final VisualizationInterface vi)
	{
		// Nothing is drawn when the total area is 0.
		if (area > 0 && areas.length > 0)
		{
			// Make the boundary visualization
			for (int i = 0; i < areas.length; ++i)
			{
				final PolygonEntity areaEntity = new PolygonEntity(areas[i], areaColor, 0.7f, 1.0f);
				// Each outline is mapped from its segment frame back to world space.
				areaEntity.transform(transforms[i]);
				areaEntity.setUserData(visualizationKey);
				vi.visualize(areaEntity);
			}

			// Make the text visualization
			final int index = areas.length / 2;
			final Rectangle2D bounds = areas[index].getBounds2D();
			final double centerX = bounds.getCenterX();
			final double centerY = bounds.getCenterY();
			final Vector3d xAxis = new Vector3d(0, 0, 1);
			final Vector3d normal1 = new Vector3d(0, 0, 1);
			final Vector3d normal2 = new Vector3d(0, 0, -1);
			final Point3d elevationPoint = new Point3d(centerX, centerY, 0);
			final float height = (float) (centerX + centerY) / 10;
			// Local +Z and -Z become opposite world normals, so the same text is placed once on
			// each side of the segment plane; xAxis is left untransformed.
			transforms[index].transform(normal1);
			transforms[index].transform(normal2);
			transforms[index].transform(elevationPoint);
			Vector3d fromBase = new Vector3d(elevationPoint);
			final String areaValue = UnitSettingPlugin.getInstance().getAreaFormat().format(area);
			final TextEntity areaEntity1 = new TextEntity(areaValue, height, normal1, xAxis, fromBase);
			final TextEntity areaEntity2 = new TextEntity(areaValue, height, normal2, xAxis, fromBase);
			areaEntity1.setUserData(visualizationKey);
			areaEntity2.setUserData(visualizationKey);
			vi.visualize(areaEntity1);
			vi.visualize(areaEntity2);
		}
	}
}
