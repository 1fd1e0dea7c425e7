package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.impl.algorithms.Polygon2dFactory;
import com.renlerex.geometry.impl.algorithms.RotatingCalipers;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive2d.MRectangle2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Container for useful utility methods for {@link Area} classes.
 */
@ExtensionInterface
public class AreaUtils
{
	// range to accept vertices as equal
	private static double vertexTolerance = 1.e-4;
	// tolerance used when cleaning an offset area
	private static double cleanTolerance = 1.e-3;
	// minimal distance between consecutive path points to keep them both
	private static double pathTolerance = 5.e-3;

	/**
	 * Returns path iterator on the {@link MAreaImpl#getJavaArea() java.awt Area} of the given area.
	 * @param area input area
	 */
	private static PathIterator getPathIterator(Area area)
	{
		// Only works for MAreaImpl; any other Area implementation throws ClassCastException here.
		return ((MAreaImpl) area).getJavaArea().getPathIterator(null);
	}

	/**
	 * Returns the union of a collection of Areas by adding two at a time.
	 */
	public static MArea  areaUnion(Collection<? extends Area> areas)
	{
		int size = areas.size();
		if (size == 1)
		{
			return MArea.create(areas.iterator().next());
		}
		if (size > 1)
		{
			// Every element must be an MArea; toArray into an MArea array throws
			// ArrayStoreException otherwise.
			MArea [] sets = areas.toArray(new MArea [size]);
			// Merges in rounds like a balanced tree. In the round with step s, sets[i + s] is
			// added into sets[i] for every i that is a multiple of 2s, so the total ends in
			// sets[0] and operand sizes stay comparable.
			for (int step = 1; step < size; step *= 2)
			{
				for (int i = 0; i < size; i += step + step)
				{
					int j = i;
					int k = i + step;
					// When the partner would run past the end, the leftover element is added into
					// the previous pair's head instead. Example with 5 areas and step 1: i = 4
					// adds sets[4] into sets[2]. Re-adding an already merged area leaves a union
					// unchanged.
					if (k >= size)
					{
						j = i - step - step;
						k = i;
					}
					if (sets[j] != null)
					{
						sets[j] = MArea.create(sets[j]);
					}
					sets[j].add(sets[k]);
				}
			}
			return sets[0];
		}
		// An empty collection yields an empty area.
		return MArea.create();
	}
	/**
	 * Simplifies polygons and holes of an area with a given tolerance
	 * and replaces area's components by simplified ones.
	 *
	 * @param area the input area
	 * @param tolerance the tolerance when simplifying
	 * @return true if at least one sub-polygon was simplified
	 */
	static boolean simplifyPolygons(MArea area, double tolerance)
	{
		List<MPolygon2d> areaList = area.getPolygons();
		List<MPolygon2d> holeList = area.getHoles();
		boolean simplified = false;

		for (int i=0; i < areaList.size(); i++)
		{
			Polygon2d polygon = areaList.get(i);
			MPolygon2d simplePoly = MPolygon2d.create(polygon.getVertices());
			simplePoly.simplify(tolerance);
			// A polygon is replaced only when simplify actually dropped vertices. If none changed,
			// the area is left untouched.
			if (polygon.getVertexCount() > simplePoly.getVertexCount())
			{
				areaList.set(i, simplePoly);
				simplified = true;
			}
		}
		for (int i = 0; i < holeList.size() ; i++)
		{
			Polygon2d polygon = holeList.get(i);
			MPolygon2d simplePoly = MPolygon2d.create(polygon.getVertices());
			simplePoly.simplify(tolerance);
			if (polygon.getVertexCount() > simplePoly.getVertexCount())
			{
				holeList.set(i, simplePoly);
				simplified = true;
			}
		}
		if (simplified) // rebuild area
		{
			area.reset();
			for (Polygon2d polygon : areaList)
			{
				area.add(polygon.toArea());
			}
			// For example, tolerance 0.01 drops every hole whose area is 0.0001 or less.
			for (Polygon2d polygon : holeList)
			{
				// only holes larger than the squared tolerance are subtracted
				if (polygon.getArea() > tolerance * tolerance)
				{
					area.subtract(polygon.toArea());
				}
			}
		}
		return simplified;
	}

	private static List<? extends Vector2d>  removeNearDuplicates(List<? extends Vector2d>  vertices, double vertexTolerance)
	{
		// Lists of fewer than 5 vertices are returned as the same list, unfiltered.
		if (vertices.size() < 5)
		{
			return vertices;
		}
		List<Vector2d> baseVertices = new ArrayList<Vector2d>(vertices.size());
		baseVertices.add(vertices.get(0));
		int prevIndex = 0;
		for (int i = 1; i < vertices.size(); i++)
		{
			// Each vertex is compared with the last kept vertex, not the one just before it. The
			// first vertex is always kept, and a closing copy of it is not removed here.
			if (!vertices.get(i).equalsWithTolerance(vertices.get(prevIndex), vertexTolerance))
			{
				baseVertices.add(vertices.get(i));
				prevIndex = i;
			}
		}
		return baseVertices;
	}

	static double computeNetArea(Area area)
	{
		double polyArea = 0;
		if (!area.isEmpty())
		{
			List<MPolygon2d> areaList = area.getPolygons();
			List<MPolygon2d> holeList = area.getHoles();
			// Holes are subtracted only when there is at least one outer polygon.
			if (!areaList.isEmpty())
			{
				for (int i = 0; i < areaList.size(); i++)
				{
					polyArea += areaList.get(i).getArea();
				}

				for (int i = 0; i < holeList.size(); i++)
				{
					polyArea -= holeList.get(i).getArea();
				}
			}
		}
		// abs keeps the result non-negative whatever sign convention getArea uses.
		return Math.abs(polyArea);
	}

	/**
	 * Returns MVector2D list. Given MArea is iterated and its boundaries are added
	 * to a MVector2D list, in counterclockwise direction. If MArea is empty,
	 * no contours are returned.
	 */
	static List<List<MVector2d>> getCounterClockwiseContours(Area area)
	{
		List<List<MVector2d>> l_list = new ArrayList<List<MVector2d>>();
		List<MVector2d> l_pointList = new ArrayList<MVector2d>();

		double fuzzyFactor = pathTolerance;

		PathIterator pathIterator = getPathIterator(area);
		// MAX_VALUE guarantees the first point of each contour differs by more than the tolerance
		// and is kept.
		double lastX = Double.MAX_VALUE;
		double lastY = Double.MAX_VALUE;
		double initialX = 0;
		double initialY = 0;
		double[] coords = new double[6];
		while (!pathIterator.isDone())
		{
			int segment = pathIterator.currentSegment(coords);
			// Only straight segments are read. SEG_QUADTO and SEG_CUBICTO segments are skipped.
			if (segment == PathIterator.SEG_MOVETO || segment == PathIterator.SEG_LINETO)
			{
				double diffX = coords[0] - lastX;
				double diffY = coords[1] - lastY;
				// Points within pathTolerance (5e-3) of the previous path point on both axes are
				// dropped. lastX and lastY are updated even for dropped points, so points 0.004
				// apart in a chain are all dropped after the first.
				if (diffX < -fuzzyFactor || diffX > fuzzyFactor || diffY < -fuzzyFactor || diffY > fuzzyFactor)
				{
					l_pointList.add(MVector2d.create(coords[0], coords[1]));
				}
				lastX = coords[0];
				lastY = coords[1];
			}
			else if (segment == PathIterator.SEG_CLOSE)
			{
				if (!l_pointList.isEmpty())
				{
					// Remove the last point, in case it coincides with the first one.
					if (l_pointList.get(0).equalsWithTolerance(l_pointList.get(l_pointList.size() - 1),
							1.e-6))
					{
						l_pointList.remove(l_pointList.size() - 1);
					}

					// Only contours with at least 3 points and counterclockwise orientation are
					// kept; the rest are discarded by clear().
					if (l_pointList.size() > 2 && Polygon2d.create(l_pointList).isCounterClockwise())
					{
						l_list.add(l_pointList);
						// The kept list must be replaced before clear() below, otherwise the
						// stored contour would be emptied.
						l_pointList = new ArrayList<>();
					}
					// Resetting here ensures the next contour's MOVETO is always kept.
					lastX = Double.MAX_VALUE;
					lastY = Double.MAX_VALUE;
					l_pointList.clear();
				}
			}
			pathIterator.next();
		}
		return l_list;
	}

	/**
	 * Calculates the minimum bounding rectangle from the given Area.
	 * @param area Area to calculate the minimum bounding rectangle for.
	 * @return the minimum bounding rectangle of {@code area}
	 */
	static MRectangle2d getMinimumBoundingRectangle(MAreaImpl area)
	{
		Vector2d v[] = RotatingCalipers.minimumAreaRectangle(area.getVertices());
		return MRectangle2d.create(Arrays.asList(v));
	}

	/**
	 * Returns MVector2D list. Given MAreaImpl is iterated and the points of all
	 * non-closing segments are added to a MVector2D list.
	 */
	public static List<MVector2d> getVertices(MAreaImpl area)
	{
		List<MVector2d> pointList = new ArrayList<MVector2d>();
		double[] coords = new double[6];
		PathIterator pathIterator = getPathIterator(area);
		while (!pathIterator.isDone())
		{
			int segment = pathIterator.currentSegment(coords);
			// MOVETO points are included, so each contour's start appears. A curve segment
			// contributes only its first control point.
			if (segment != PathIterator.SEG_CLOSE)
			{
				pathIterator.currentSegment(coords);
				pointList.add(MVector2d.create(coords[0], coords[1]));
			}
			pathIterator.next();
		}
		return pointList;
	}

	/**
	 * Returns MVector2D list. Given MArea is iterated and its boundaries are added
	 * to a MVector2D list, in clockwise direction. If MArea is empty,
	 * no contours are returned.
	 */
	static List<List<MVector2d>> getClockwiseContours(Area area)
	{
		List<List<MVector2d>> l_list = new ArrayList<List<MVector2d>>();
		List<MVector2d> l_pointList = new ArrayList<MVector2d>();
		double fuzzyFactor = pathTolerance;

		PathIterator pathIterator = getPathIterator(area);
		double lastX = Double.MAX_VALUE;
		double lastY = Double.MAX_VALUE;
		double initialX = 0;
		double initialY = 0;
		double[] coords = new double[6];
		while (!pathIterator.isDone())
		{
			int segment = pathIterator.currentSegment(coords);
			if (segment == PathIterator.SEG_MOVETO || segment == PathIterator.SEG_LINETO)
			{
				double diffX = coords[0] - lastX;
				double diffY = coords[1] - lastY;
				if (diffX < -fuzzyFactor || diffX > fuzzyFactor || diffY < -fuzzyFactor || diffY > fuzzyFactor)
				{
					l_pointList.add(MVector2d.create(coords[0], coords[1]));
				}
				lastX = coords[0];
				lastY = coords[1];
			}
			else if (segment == PathIterator.SEG_CLOSE)
			{
				if (!l_pointList.isEmpty())
				{
					// Remove the last point, in case it coincides with the first one.
					if (l_pointList.get(0).equalsWithTolerance(l_pointList.get(l_pointList.size() - 1),
							1.e-6))
					{
						l_pointList.remove(l_pointList.size() - 1);
					}

					// Same scan as getCounterClockwiseContours with the orientation test inverted.
					if (l_pointList.size() > 2 && !Polygon2d.create(l_pointList).isCounterClockwise())
					{
						l_list.add(l_pointList);
						l_pointList = new ArrayList<>();
					}
					lastX = Double.MAX_VALUE;
					lastY = Double.MAX_VALUE;
					l_pointList.clear();
				}
			}
			pathIterator.next();
		}
		return l_list;
	}

	/**
	 * Builds the union of elementary corner and segment areas around the given vertices,
	 * after near duplicate vertices have been removed.
	 * @param vertices input vertices
	 * @param offset value to be offset
	 * @param simple if true segments use rectangles and every corner gets a corner area
	 * @param miterThreshold corners use a fan instead of a quad when it does not exceed the offset
	 * @return area filled inside vertices offset by value
	 */
	static MArea buildOffsetArea(List<? extends Vector2d> vertices, double offset, boolean simple, double miterThreshold)
	{
		List<? extends Vector2d> baseVertices = removeNearDuplicates(vertices, vertexTolerance);

		MArea uniteRectangle = MArea.create();
		int count = baseVertices.size();
		// Fewer than 3 vertices left after filtering yields an empty area.
		if (count > 2)
		{
			// Remove a possible duplication
			if (baseVertices.get(0).equalsWithTolerance(baseVertices.get(count - 1), 1.e-6))
			{
				// The closing copy is excluded from count, so the modulo indexing wraps to the
				// real first vertex.
				count--;
			}

			// Only the magnitude is used here; callers apply the sign by adding or subtracting the
			// result.
			offset = Math.abs(offset);
			MVector2d bisectrix = MVector2d.create();
			MVector2d perpendicular = MVector2d.create();
			MVector2d d1 = MVector2d.create();
			MVector2d d2 = MVector2d.create();
			MVector2d[] quad = new MVector2d[] { MVector2d.create(), MVector2d.create(), MVector2d.create(), MVector2d.create() };
			MVector2d[] trapez = new MVector2d[] {
					MVector2d.create(), MVector2d.create(), MVector2d.create(), MVector2d.create(), MVector2d.create(), MVector2d.create() };
			List<MArea > rectangleList = new ArrayList<>(2 * count + 5);
			List<Vector2d> miterList = new ArrayList<Vector2d>();
			// i runs to count inclusive, which covers all count segments. Iteration i handles the
			// corner at vertex i+1 and the segment from vertex i to vertex i+1. The corner at
			// vertex 1 is added twice, which a union ignores.
			for (int i = 0; i <= count; i++)
			{
				Vector2d prevPoint = baseVertices.get(i % count);
				Vector2d point = baseVertices.get((i + 1) % count);
				Vector2d nextPoint = baseVertices.get((i + 2) % count);
				d1.set(point);
				d1.subtract(prevPoint);
				d2.set(point);
				// d1 and d2 point into the corner from its two neighbours. Consecutive vertices
				// must differ, since a zero-length edge makes normalize produce NaN.
				d2.subtract(nextPoint);
				d1.normalize();
				d2.normalize();
				bisectrix.set(d1);
				// The sum lies on the corner's angle bisector. On a straight run d1 = -d2, so it
				// is zero.
				bisectrix.add(d2);

				// Add corner relative area
				if (simple || Math.abs(d1.getDotProduct(d2)) > 1.e-6)
				{ // Every corner when simple, otherwise only non-perpendicular corners
					// The default Double.MAX_VALUE from the overloads always selects the quad.
					if (miterThreshold > offset)
					{
						Polygon2dFactory.getCornerQuad(prevPoint, point, nextPoint, d1, d2, offset, quad);
						rectangleList.add(createPolygonArea(quad));
					} else
					{
						// Build a partial fan up to the maximal miter distance.
						miterList.clear();
						Polygon2dFactory.getCornerFan(prevPoint, point, nextPoint, d1, d2, offset, miterThreshold, miterList);
						// A fan needs at least 3 points to form a polygon; otherwise this corner
						// adds nothing.
						if (miterList.size() > 2)
						{
							rectangleList.add(createPolygonArea(miterList));
						}
					}

				}

				// Add next segment relative area
				if (i > 0)
				{
					if (simple)
					{
						Polygon2dFactory.getSegmentRectangle(prevPoint, point, d1, offset, trapez);
					}
					else
					{
						Polygon2dFactory.getSegmentTrapezoid(prevPoint, point, d1, perpendicular, bisectrix, offset, trapez);
					}
					rectangleList.add(createPolygonArea(trapez));
				}
				// keep the bisectrix of this corner for the next segment
				perpendicular.set(bisectrix);
			}
			uniteRectangle = areaUnion(rectangleList);
		}
		return uniteRectangle;
	}

	/**
	 * Creates a new area filled inside vertices offset by value.
	 * @param vertices input list of vertex from a polygon
	 * @param offset value to be offset
	 */
	static MArea buildOffsetArea(List<? extends Vector2d> vertices, double offset)
	{
		return buildOffsetArea(vertices, offset, false, Double.MAX_VALUE);
	}

	/**
	 * Transforms a polygon defined by the list of vertices to an area given an offset value.
	 * @param vertices Polygon/Polyline defined by the list of vertices.
	 * @param offset offset value to build area
	 * @return Area from polygon
	 */
	public static MArea polygonToArea(List<? extends Vector2d> vertices, double offset)
	{
		MArea area = createPolygonArea(vertices);
		// Zero offset returns the plain polygon. A negative offset subtracts the offset band and a
		// positive one adds it.
		if (offset != 0.0f)
		{
			MArea l_extArea = buildOffsetArea(vertices, offset);
			if (offset < 0)
			{
				area.subtract(l_extArea);
			}
			else
			{
				area.add(l_extArea);
			}
		}
		return area;
	}

	/**
	 * Creates a closed polygon Area.
	 * @param vertices points defining the polygon
	 * @return the Area defined by the given vertices.
	 */
	static MArea createPolygonArea(Vector2d[] vertices)
	{
		return createPolygonArea(Arrays.asList(vertices));
	}

	/**
	 * Creates a closed polygon Area.
	 * @param vertices points defining the polygon
	 * @return the Area defined by the given vertices.
	 */
	static MArea createPolygonArea(List<? extends Vector2d> vertices)
	{
		int nVertices = vertices.size();
		// Fewer than 3 vertices cannot enclose anything, so the result is an empty area.
		if (nVertices < 3)
		{
			return MArea.create();
		}

		boolean isDoubleCreated = false;
		// A float path is used only when every coordinate is exactly representable as a float.
		// For example, 0.1 does not round-trip through float, so a double path is used.
		for (int i = 0; i < vertices.size(); i++)
		{
			final double x = vertices.get(i).getX();
			final double y = vertices.get(i).getY();
			if (0 != Double.compare(x, (float) x) ||
					0 != Double.compare(y, (float) y))
			{
				isDoubleCreated = true;
				break;
			}
		}

		Path2D polyPath = isDoubleCreated
				? new Path2D.Double(Path2D.WIND_NON_ZERO, nVertices)
						: new Path2D.Float(Path2D.WIND_NON_ZERO, nVertices);
		polyPath.moveTo(vertices.get(0).getX(), vertices.get(0).getY());
		// The closing duplicate is skipped because closePath already returns to the start.
		if (vertices.get(0).equalsWithTolerance(vertices.get(nVertices-1), 1.e-6))
		{
			nVertices--;
		}
		for (int k = 1; k<nVertices; k++)
		{
			polyPath.lineTo(vertices.get(k).getX(), vertices.get(k).getY());
		}
		polyPath.closePath();
		return new MAreaImpl(polyPath);
	}

	/**
	 * Unions polygon together in a simplified area
	 */
	static void unionPolygons(MArea area)
	{
		// Contours are only tested for emptiness: the area is rebuilt only when it has a
		// counterclockwise contour. The rebuild uses outer polygons only; getHoles is not
		// consulted.
		List<List<MVector2d>> ccCont = getCounterClockwiseContours(area);
		if (!ccCont.isEmpty())
		{
			List<Area> polygonList = area.getPolygons().stream()
					.map(poly -> Area.create(poly.getVertices())).collect(Collectors.toList());
			area.reset();
			area.add(areaUnion(polygonList));
		}
	}

	/**
	 * This method computes an offsetted area from the current area,
	 * followed by a final clean with a 1.e-3 tolerance.
	 */
	static void offsetArea(MArea area, double offset, boolean simple)
	{
		offsetArea(area, offset, simple, Double.MAX_VALUE);
	}

	/**
	 * This method computes an offsetted area from the current area, by offsetting its
	 * clockwise contours, followed by a final clean with a 1.e-3 tolerance.
	 * @param area input area to offset
	 * @param offset value to offset the input area
	 * @param simple flag to indicate simple offsetting
	 * @param miterThreshold threshold to consider simplifying an edge
	 */
	static void offsetArea(MArea area, double offset, boolean simple, double miterThreshold)
	{
		// Zero offset or an empty area leaves the area untouched, including the clean.
		if (offset != 0 && !area.isEmpty())
		{
			// Only clockwise contours are offset. The band has the same size for both signs, and
			// the sign only chooses add or subtract.
			List<List<MVector2d>> cwCont = getClockwiseContours(area);
			List<MArea > extraSet = new ArrayList<>();
			for (int i = 0; i < cwCont.size(); i++)
			{
				extraSet.add(buildOffsetArea(cwCont.get(i), offset, simple, miterThreshold));
			}
			MArea l_extArea = areaUnion(extraSet);
			if (offset < 0)
			{
				area.subtract(l_extArea);
			}
			else if (offset > 0)
			{
				area.add(l_extArea);
			}
			area.clean(cleanTolerance);
		}
	}
}
