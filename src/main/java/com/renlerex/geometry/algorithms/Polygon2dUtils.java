package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.vectorcalculus.Vec2Utils;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Class for computing geometric properties of simple polygons in the xy plane. Any points defined by 3-component vectors
 * are assumed to have zero z components.
 */
public class Polygon2dUtils
{
	public final static double EPSILON = 0.001;

	public final static double AREA_EPSILON = 0.000001;

	private static final Vec3[][] EMPTY_SEGMENTS = new Vec3[0][0];

	/**
	 * Reverses the order of polygon vertices.
	 *
	 * @param polygon
	 *            The polygon to be modified.
	 */
	public static void reverse(Vec3[] polygon)
	{
		// For odd lengths the middle element stays in place.
		int n = polygon.length / 2;
		for (int i = 0, j = polygon.length - 1; i < n; i++, j--)
		{
			Vec3 tmp = polygon[i];
			polygon[i] = polygon[j];
			polygon[j] = tmp;
		}
	}

	/**
	 * Polygon centroid in xy plane.
	 * <p/>
	 * Note that in case of a self-intersecting polygon the signed area can end up being close to zero and hence the
	 * result becomes garbage. In this case the returned "centroid" will be the average of the vertices. This guarantees
	 * that self-intersecting polygons that actually contain some area are handled reasonably.
	 *
	 * @param polygon
	 *            Polygon for which the computation is made.
	 * @param centroid
	 *            Modified to contain the polygon centroid.
	 */
	public static void polygonCentroid(Vec3[] polygon, Vec3 centroid)
	{
		int i, j, n = polygon.length;
		// With two points or an empty array, centroid is left unchanged; a single point is copied
		// into it.
		if (n > 2)
		{
			// if polygon[0] == polygon[n-1], implicitly remove last vertex
			if (polygon[0].epsilonEquals(polygon[n - 1], EPSILON))
			{
				n--;
			}

			centroid.set(0.0, 0.0, 0.0);
			for (i = 0, j = 0; i < n; i++)
			{
				j = (i + 1) % n;

				// These are the shoelace centroid sums. For the unit square
				// (0,0),(1,0),(1,1),(0,1) both sums are 3 and the area is 1, so scaling by 1/(6*1)
				// gives (0.5, 0.5).
				centroid.x += (polygon[i].x + polygon[j].x) * (polygon[i].x * polygon[j].y - polygon[j].x * polygon[i].y);
				centroid.y += (polygon[i].y + polygon[j].y) * (polygon[i].x * polygon[j].y - polygon[j].x * polygon[i].y);
			}

			// signedPolygonArea drops the same closing duplicate itself, so the sums and the area
			// cover the same vertices.
			double a = signedPolygonArea(polygon);
			if (Math.abs(a) > AREA_EPSILON)
			{
				centroid.scale(1.0 / (6.0 * a));
			}
			else
			{
				centroid.set(0.0, 0.0, 0.0);
				for (i = 0; i < n; i++)
				{
					centroid.add(polygon[i]);
				}
				// The average uses n after the closing duplicate is dropped, so a repeated first
				// vertex is not counted twice.
				centroid.scale(1.0 / n);
			}
		}
		else if (n == 1)
		{
			centroid.set(polygon[0]);
		}
	}

	/**
	 * Signed area of the polygon.
	 */
	public static double signedPolygonArea(Vec3[] polygon)
	{
		double z = 0.0;
		int i, j, n = polygon.length;

		if (n > 2)
		{
			// if polygon[0] == polygon[n-1], implicitly remove last vertex
			if (polygon[0].epsilonEquals(polygon[n - 1], EPSILON))
			{
				n--;
			}

			for (i = 0, j = 0; i < n; i++)
			{
				j = (i + 1) % n;
				// The cross-product sum is positive for vertices ordered counter-clockwise in
				// x-right, y-up axes. For example, the unit square listed that way sums to 2,
				// halved to 1.
				z += (polygon[i].x * polygon[j].y - polygon[j].x * polygon[i].y);
			}
			z *= .5;
		}

		return z;
	}

	/**
	 * Check if point is inside polygon. Points at the edge or corner of the polygon may or may not be included.
	 *
	 * @param point
	 *            Point to be checked.
	 * @param polygon
	 *            Polygon to check against.
	 * @return {@code true} if point is inside polygon and {@code false} otherwise.
	 */
	public static boolean pointInPolygon(Vec3 point, Vec3[] polygon)
	{
		boolean inside = false;
		int n = polygon.length;

		if (n > 2)
		{
			// Implicitly remove duplicate vertex in case polygon[0] = polygon[n-1].
			if (polygon[0].epsilonEquals(polygon[n - 1], EPSILON))
			{
				n--;
			}

			// Determine if a horizontal ray originating at point intersects an odd or even number of polygon edges.
			// If the number of edges is odd, the point is on the interior of the polygon.
			for (int i = 0, j = n - 1; i < n; j = i++)
			{
				// Each edge counts only for y in the half-open range from its lower to its upper
				// y, so a ray through a shared vertex is counted once. Horizontal edges never
				// match, which also keeps the division below from ever being by zero.
				if (((polygon[i].y <= point.y && point.y < polygon[j].y) || (polygon[j].y <= point.y && point.y < polygon[i].y)) &&
						point.x < (polygon[j].x - polygon[i].x) * (point.y - polygon[i].y) / (polygon[j].y - polygon[i].y) + polygon[i].x)
				{
					inside = !inside;
				}
			}
		}

		return inside;
	}

	public static boolean epsilonEquals(Vec3 a, Vec3 b, double epsilon)
	{
		// Only x and y are compared, using the squared epsilon to avoid a square root; a distance
		// of exactly epsilon counts as equal.
		double squaredEpsilon = epsilon * epsilon;
		double dx = a.x - b.x;
		double dy = a.y - b.y;
		return dx * dx + dy * dy <= squaredEpsilon;
	}

	/**
	 * Convert the polygon (array of {@code Vec3} objects) into an {@code Area} Note: {@code z} ignored.
	 *
	 * @param polygon
	 *            Polygon to be converted.
	 */
	public final static java.awt.geom.Area polygonToArea(Vec3[] polygon)
	{
		return polygonToArea(Arrays.asList(polygon));
	}

	/**
	 * Convert the polygon (array of {@code Vec3} objects) into an {@code Area} Note: {@code z} ignored.
	 *
	 * @param polygon
	 *            Polygon to be converted.
	 */
	public final static java.awt.geom.Area polygonToArea(List<Vec3> polygon)
	{
		int length = polygon.size();
		// Fewer than three points give an empty Area.
		if (length < 3)
		{
			return new java.awt.geom.Area();
		}
		boolean isDouble = false;
		// Use double precision for any coordinate that a float cannot represent exactly
		for (int i = 0; i < polygon.size(); i++)
		{
			double x = polygon.get(i).x;
			double y = polygon.get(i).y;
			// Any coordinate that changes when cast to float, such as 0.1, forces the double path.
			if ((float) x != x || (float) y != y)
			{
				isDouble = true;
				break;
			}
		}

		java.awt.geom.Path2D path;

		if (isDouble)
		{
			// WIND_NON_ZERO also fills overlapping loops of a self-intersecting outline.
			path = new java.awt.geom.Path2D.Double(java.awt.geom.Path2D.WIND_NON_ZERO, length);
		}
		else
		{
			path = new java.awt.geom.Path2D.Float(java.awt.geom.Path2D.WIND_NON_ZERO, length);
		}

		path.moveTo(polygon.get(0).x, polygon.get(0).y);
		// The closing duplicate is checked only after moveTo, so a repeated last vertex is not
		// drawn and closePath supplies the final edge back to the first vertex.
		if (epsilonEquals(polygon.get(0), polygon.get(length - 1), AREA_EPSILON))
		{
			length--;
		}
		for (int i = 1; i < length; ++i)
		{
			double x = polygon.get(i).x;
			double y = polygon.get(i).y;
			path.lineTo(x, y);
		}
		path.closePath();
		return new java.awt.geom.Area(path);
	}

	/**
	 * Unsigned (positive) area of the polygon.
	 */
	public static double polygonArea(Vec3[] polygon)
	{
		return polygonArea(Arrays.asList(polygon));
	}

	/**
	 * Is polygon clockwise or counter clockwise. NOTE: Clockwise is defined from the negative z axis towards the
	 * positive z direction.
	 *
	 * @param polygon
	 *            Polygon to be studied.
	 * @return {@code true} if polygon is counter clockwise and {@code false} if is is clockwise.
	 */
	public static boolean isCounterClockWise(Vec3[] polygon)
	{
		double z = 0.0;
		int i, j, n = polygon.length;

		// No closing duplicate is removed here, but an exact repeat of the first vertex adds a
		// zero term and leaves the sign unchanged. Empty or zero-area input gives false.
		for (i = 0, j = 0; i < n; i++)
		{
			j = (i + 1) % n;
			z += (polygon[i].x * polygon[j].y - polygon[j].x * polygon[i].y);
		}

		return z > 0 ? true : false;
	}

	/**
	 * Cleans (removes) points that lie on the same line (i.e. are colinear) or coincide with a neighbour. Removed
	 * entries of the given array are set to null and a new array composed only of the remaining points is returned.
	 *
	 * @param polygon
	 *            Polygon that needs to be cleaned.
	 * @param tolerance
	 *            Maximum allowable distance in world coordinates.
	 * @return {@code Vec3[]} Resulting polygon reference.
	 */
	public static Vec3[] cleanPolygon(Vec3[] polygon, double tolerance)
	{
		// Arrays of three or fewer points are returned as the same reference, and so is a longer
		// array when nothing is removed.
		if (polygon.length > 3)
		{
			int numberOfNulls = 0;
			// Removing one vertex can make its former neighbours collinear, so passes repeat until
			// a pass nulls nothing. The loop never lets fewer than three points remain.
			while (polygon.length - numberOfNulls > 3)
			{
				// The private overload takes a squared tolerance; for example, tolerance 0.01 is
				// passed as 0.0001 and compared with squared distances.
				int newNulls = cleanPolygon(polygon, tolerance * tolerance, numberOfNulls);
				if (newNulls == numberOfNulls)
				{
					// No more nulls were added
					break;
				}
				numberOfNulls = newNulls;
			}

			if (numberOfNulls > 0)
			{
				// Copy, removing nulls
				int newLength = polygon.length - numberOfNulls;
				Vec3[] newPolygon = new Vec3[newLength];
				int j = 0;
				for (int i = 0; i < polygon.length; i++)
				{
					if (polygon[i] != null)
					{
						newPolygon[j++] = polygon[i];
					}
				}
				return newPolygon;
			}
			else
			{
				// nothing to do.
				return polygon;
			}
		}
		else
		{
			return polygon;
		}
	}

	/**
	 * Scans the given polygon for extra points which will be nulled if and only if present. Returns the total number of
	 * nulls.
	 *
	 * @param polygon
	 *            Polygon that needs to be cleaned.
	 * @param tolerance
	 *            Maximum allowable distance (squared) in world coordinates.
	 * @param numberOfNulls
	 *            Number of current nulls in polygon.
	 */
	private static int cleanPolygon(Vec3[] polygon, double tolerance, int numberOfNulls)
	{
		for (int i = 0; i < polygon.length; i++)
		{
			Vec3 curr = polygon[i];
			if (curr == null)
			{
				continue; // not an active item.
			}
			int j = 1;
			Vec3 prev = null;
			// Walks backwards past nulled entries to the nearest live vertex. Adding
			// polygon.length keeps the index non-negative; for example, i = 0, j = 1 and length 5
			// give index 4.
			while (j < polygon.length && (prev = polygon[(i + polygon.length - j) % polygon.length]) == null)
			{
				j++;
			}
			if (prev == null)
			{
				break; // no active points left.
			}
			j = 1;
			Vec3 next = null;
			while (j < polygon.length && (next = polygon[(i + j) % polygon.length]) == null)
			{
				j++;
			}
			if (next == null)
			{
				break; // no active points left.
			}

			// A vertex is removed if it coincides with a neighbour, if its two neighbours
			// coincide, or if it lies within the tolerance of the line through its neighbours.
			if (Vec2Utils.epsilonEqualsSquared(prev, next, tolerance) || Vec2Utils.epsilonEqualsSquared(curr, prev, tolerance) ||
					Vec2Utils.epsilonEqualsSquared(curr, next, tolerance) ||
					Line2dUtils.pointLineDistanceSqr(prev, next, curr) <= tolerance)
			{
				numberOfNulls++;
				polygon[i] = null;
				// Removal stops at three live points even mid-pass, so later vertices in this pass
				// are not examined.
				if (polygon.length - numberOfNulls == 3)
				{
					// Cannot remove more nulls (cannot make degenerate polygons).
					break;
				}
			}
		}
		return numberOfNulls;
	}

	/**
	 * Distance^2 between two 2D polygons.
	 *
	 * @param polygon1
	 *            1st polygon.
	 * @param polygon2
	 *            2nd polygon.
	 * @param result1
	 *            Closest point on 1st polygon.
	 * @param result2
	 *            Closest point on 2nd polygon.
	 * @return Squared distance between two planar polygons.
	 */
	public static double polygonPolygonDistanceSqr(Vec3[] polygon1, Vec3[] polygon2, Vec3 result1, Vec3 result2)
	{
		Vec3 tmp1 = new Vec3(), tmp2 = new Vec3();

		double distTmp, distance = Double.MAX_VALUE;

		// The search stops once the distance reaches zero, since nothing can be closer.
		for (int i = 0, ii; i < polygon1.length && distance > 0.0; i++)
		{
			ii = (i + 1) % polygon1.length;
			for (int j = 0, jj; j < polygon2.length && distance > 0.0; j++)
			{
				jj = (j + 1) % polygon2.length;

				distTmp = Segment2dUtils.segmentSegmentDistanceSqr(polygon1[i], polygon1[ii],
						polygon2[j], polygon2[jj],
						tmp1, tmp2);
				if (distTmp < distance)
				{
					distance = distTmp;
					if (result1 != null)
					{
						result1.set(tmp1);
					}
					if (result2 != null)
					{
						result2.set(tmp2);
					}
				}
			}
		}

		return distance;
	}

	/**
	 * Distance^2 between two 2D polygons.
	 *
	 * @param polygon1
	 *            1st polygon.
	 * @param polygon2
	 *            2nd polygon.
	 * @return Squared distance between two planar polygons.
	 */
	public static double polygonPolygonDistanceSqr(Vec3[] polygon1, Vec3[] polygon2)
	{
		double distance = Double.MAX_VALUE;
		for (int i = 0, ii; i < polygon1.length && distance > 0.0; i++)
		{
			ii = (i + 1) % polygon1.length;
			distance = Math.min(distance, Segment2dUtils.segmentPolygonDistanceSqr(polygon1[i], polygon1[ii], polygon2));
		}

		return distance;
	}

	/**
	 * Distance between two 2D polygons.
	 *
	 * @param polygon1
	 *            1st polygon.
	 * @param polygon2
	 *            2nd polygon.
	 * @return Distance between two planar polygons.
	 */
	public static double polygonPolygonDistance(Vec3[] polygon1, Vec3[] polygon2)
	{
		double sqrDist = polygonPolygonDistanceSqr(polygon1, polygon2);
		// With no edges, the MAX_VALUE start is returned as is rather than its square root.
		return sqrDist < Double.MAX_VALUE ? Math.sqrt(sqrDist) : sqrDist;
	}

	/**
	 * Computes perimeter of a planar polygon.
	 *
	 * @param polygon
	 *            Polygon for which perimeter is computed.
	 * @return Perimeter of a planar polygon.
	 */
	public static double perimeter(Vec3[] polygon)
	{
		double p = 0.0;
		int i, j, n = polygon.length;

		if (n > 2)
		{
			// Arrays of fewer than three points have perimeter zero. Dropping a closing duplicate
			// means the closing edge is measured only once, by the modulo.
			if (polygon[0].epsilonEquals(polygon[n - 1], Polygon2dUtils.EPSILON))
			{
				n--;
			}
			for (i = 0, j = 0; i < n; i++)
			{
				j = (i + 1) % n;
				p += Vec2Utils.distance(polygon[i], polygon[j]);
			}
		}

		return p;
	}

	/**
	 * Convert an {@code Area} instance to one or several {@code Polygon} instances
	 *
	 * @param awtArea
	 *            Area to be converted.
	 * @param polygons
	 *            Holds resulting polygon arrays.
	 */
	public static final void areaToPolygons(java.awt.geom.Area awtArea, Collection<Vec3[]> polygons, Collection<Vec3[]> holes)
	{
		ArrayList<Vec3> profile = new ArrayList<>();
		java.awt.geom.PathIterator pi = awtArea.getPathIterator(null);

		double lastX = Double.MAX_VALUE,
				lastY = Double.MAX_VALUE,
				diffX, diffY;

		int type;
		double[] points = new double[6];
		while (!pi.isDone())
		{
			type = pi.currentSegment(points);
			// Only move and line segments are read; quadratic and cubic segments are skipped, so
			// their control and end points never enter a profile.
			if (type == java.awt.geom.PathIterator.SEG_MOVETO || type == java.awt.geom.PathIterator.SEG_LINETO)
			{
				double x = points[0];
				double y = points[1];

				// Skip points too close to the previous one
				diffX = x - lastX;
				diffY = y - lastY;
				// A point within 0.01 of the previous one on both axes is skipped, but it still
				// becomes the reference for the next check. The MAX_VALUE start ensures the first
				// point of each profile is kept.
				if (diffX < -0.01 || diffX > 0.01 || diffY < -0.01 || diffY > 0.01)
				{
					profile.add(new Vec3(x, y, 0.0));
				}

				lastX = x;
				lastY = y;
			}
			else if (type == java.awt.geom.PathIterator.SEG_CLOSE)
			{
				if (profile.size() > 0)
				{
					if (epsilonEquals(profile.get(0), profile.get(profile.size() - 1), AREA_EPSILON))
					{
						// The awt.Area can have profiles whose first and last vertices overlap.
						// Remove that duplicate vertex.
						profile.remove(profile.size() - 1);
					}

					// After the duplicate closing vertex is removed, profiles of two or fewer
					// points are discarded.
					if (profile.size() > 2)
					{
						Vec3[] profileArray = profile.toArray(new Vec3[profile.size()]);
						// Profiles whose signed sum is not positive go to polygons and positive
						// ones go to holes. When holes is null, the latter are dropped.
						if (!Polygon2dUtils.isCounterClockWise(profileArray))
						{
							polygons.add(profileArray);
						}
						else if (holes != null)
						{
							holes.add(profileArray);
						}
					}
					lastX = lastY = Double.MAX_VALUE;
					profile.clear();
				}
			}

			pi.next();
		}
	}


	/**
	 * Creates an expanded version of the polygon.
	 *
	 * @param polygon
	 *            the normal array of {@code Vec3}
	 * @param resize
	 *            Amount to enlarge by; its absolute value is used.
	 * @return Polygon expanded by the bias. NOTE! The number of vertices of the returning polygon may be different than
	 *         the original.
	 */
	public final static Vec3[] enlargePolygon(Vec3[] polygon, double resize)
	{
		Vec3[] result = null;
		resize = Math.abs(resize);
		// Rectangles take a direct path; other shapes are enlarged through an awt Area and
		// converted back.
		if (RectangleUtils.isSimpleRectangle(polygon))
		{
			result = RectangleUtils.enlargeRectangle(polygon, resize);
		}
		else
		{
			// create the awt area
			java.awt.geom.Area area = Area2dUtils.polygonToArea(polygon, resize);

			// convert the area back to polygons
			ArrayList<Vec3[]> polygons = new ArrayList<>();
			Area2dUtils.areaToPolygons(area, polygons, null);

			// take the polygon with the most vertices
			if (!polygons.isEmpty())
			{
				Vec3[] tmp;
				int nPolygons = polygons.size();
				// The outline with the most vertices wins, and ties keep the earliest one.
				result = polygons.get(0);
				for (int i = 1; i < nPolygons; ++i)
				{
					tmp = polygons.get(i);
					if (tmp.length > result.length)
					{
						result = tmp;
					}
				}
			}
			else
			{
				// When the area yields no outline, an unenlarged deep copy of the input is
				// returned.
				result = new Vec3[polygon.length];

				for (int i = 0; i < polygon.length; i++)
				{
					result[i] = new Vec3(polygon[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Drop a polyline to a segment allowing some criteria for the check. If a point on the segment is not within
	 * distance tolerance to at least one point of the polyline, it is not returned. Only not-empty line segments with a
	 * length of at least tolerance are returned.
	 *
	 * @param polyline
	 *            Polygon/Polyline to use as basis for dropping.
	 * @param p1
	 *            First end of segment.
	 * @param p2
	 *            Second end of segment.
	 * @param distanceTolerance
	 *            The tolerance for the points. A point of the segment must be within that distance of at least one
	 *            point of the polyline.
	 * @param segmentTolerance
	 *            The tolerance for the minimum length of the segments. Segments of smaller lengths are not included in
	 *            the returned part of the segment. Note it is please allowed to use a tolerance of zero, preventing
	 *            only real empty segments. Even when using Integer values for the points, e.g., the distance measured
	 *            is never zero for real points. Also note that tolerance is probably best taken relative to the
	 *            distance tolerance.
	 * @return The parts of the polyline that could be dropped to the input segment. In case nothing could be dropped to
	 *         the segment, null is returned. Note that there always from the first to the last being added in order. No
	 *         cleaning about same directions or collinearity is done here. Furthermore there might appear start vertices
	 *         twice if these also lie on the input segment.
	 */
	public synchronized static Vec3[][] dropPolylineOnSegment(Vec3[] polyline, Vec3 p1, Vec3 p2, double distanceTolerance,
	                                                          double segmentTolerance)
	{
		return dropPolylineOnSegment(polyline, p1, p2, distanceTolerance, segmentTolerance, false);
	}

	/**
	 * Drop a polyline to a segment allowing some criteria for the check. If a point on the segment is not within
	 * distance tolerance to at least one point of the polyline, it is not returned. Only not-empty line segments with a
	 * length of at least tolerance are returned.
	 *
	 * @param polyline
	 *            Polygon/Polyline to use as basis for dropping.
	 * @param p1
	 *            First end of segment.
	 * @param p2
	 *            Second end of segment.
	 * @param distanceTolerance
	 *            The tolerance for the points. A point of the segment must be within that distance of at least one
	 *            point of the polyline.
	 * @param segmentTolerance
	 *            The tolerance for the minimum length of the segments. Segments of smaller lengths are not included in
	 *            the returned part of the segment. Note it is please allowed to use a tolerance of zero, preventing
	 *            only real empty segments. Even when using Integer values for the points, e.g., the distance measured
	 *            is never zero for real points. Also note that tolerance is probably best taken relative to the
	 *            distance tolerance.
	 * @param requireOppositeSegmentDirection
	 *            Whether the polyline's line segments are ignored if their directions are not more or less opposite of
	 *            the "dropped segment" direction.
	 * @return The parts of the polyline that could be dropped to the input segment. In case nothing could be dropped to
	 *         the segment, null is returned. Note that there always from the first to the last being added in order. No
	 *         cleaning about same directions or collinearity is done here. Furthermore there might appear start vertices
	 *         twice if these also lie on the input segment.
	 */
	public synchronized static Vec3[][] dropPolylineOnSegment(Vec3[] polyline, Vec3 p1, Vec3 p2, double distanceTolerance,
	                                                          double segmentTolerance, boolean requireOppositeSegmentDirection)
	{
		// Both overloads are synchronized on the class, so calls from different threads run one at
		// a time. Tolerances are squared once so all comparisons below use squared distances.
		double minLengthSqr = segmentTolerance * segmentTolerance;
		double maxDistSqr = distanceTolerance * distanceTolerance;
		double segmentLengthSqr = p1.distanceSquared(p2);

		// An input segment shorter than segmentTolerance, or a polyline with fewer than two
		// points, yields null.
		if (segmentLengthSqr < minLengthSqr || polyline.length < 2)
		{
			return (null);
		}

		ArrayList<Vec3[]> segments = new ArrayList<Vec3[]>(3);
		Vec3 tmpPoint1 = new Vec3();
		Vec3 tmpPoint2 = new Vec3();

		final Vec3 dir = new Vec3();
		dir.sub(p2, p1);
		dir.normalize();

		Vec3 segmentDir = new Vec3();

		// When isClosedPolygon is false, the last pass pairs the final point with polyline[0]
		// through the modulo; when it is true, that wrap-around edge is left out.
		boolean isClosed = Polygon3dUtils.isClosedPolygon(polyline);
		int until = polyline.length - (isClosed ? 1 : 0);
		for (int i = 0; i < until; i++)
		{
			boolean inTolerance = false;
			Vec3 pl1 = polyline[i];
			Vec3 pl2 = polyline[(i + 1) % polyline.length];

			double lineLengthSqr = pl1.distanceSquared(pl2);

			boolean okSegment = true;
			if (requireOppositeSegmentDirection)
			{
				segmentDir.sub(pl2, pl1);
				segmentDir.normalize();

				double dot = dir.dot(segmentDir);
				// The test is strictly negative, so perpendicular polyline edges are rejected as
				// well.
				okSegment = dot < 0.0;
			}

			if (okSegment)
			{
				// When the input segment is the shorter one, both of its ends must project onto
				// the polyline edge within the distance tolerance. The last two projections then
				// overwrite tmpPoint1 and tmpPoint2 with the polyline edge's ends projected onto
				// the input segment, and that is what gets stored.
				if (segmentLengthSqr < lineLengthSqr)
				{
					// Input segment is shorter than the polyline's segment
					if (Line2dUtils.projectPointOnLine(p1, pl1, pl2, tmpPoint1, true) &&
							Line2dUtils.projectPointOnLine(p2, pl1, pl2, tmpPoint2, true) &&

							p1.distanceSquared(tmpPoint1) < maxDistSqr &&
							p2.distanceSquared(tmpPoint2) < maxDistSqr &&

							Line2dUtils.projectPointOnLine(pl1, p1, p2, tmpPoint1, true) &&
							Line2dUtils.projectPointOnLine(pl2, p1, p2, tmpPoint2, true))
					{
						inTolerance = true;
					}
				}
				else if (Line2dUtils.projectPointOnLine(pl1, p1, p2, tmpPoint1, true) &&
						Line2dUtils.projectPointOnLine(pl2, p1, p2, tmpPoint2, true) &&

						pl1.distanceSquared(tmpPoint1) < maxDistSqr &&
						pl2.distanceSquared(tmpPoint2) < maxDistSqr)
				{
					inTolerance = true;
				}

				// Pieces shorter than segmentTolerance are left out. Copies are stored because
				// tmpPoint1 and tmpPoint2 are reused for every edge.
				if (inTolerance &&
						tmpPoint1.distanceSquared(tmpPoint2) >= minLengthSqr)
				{
					segments.add(new Vec3[]{new Vec3(tmpPoint1), new Vec3(tmpPoint2)});
				}
			}
		}

		if (segments.size() == 0)
		{
			return ((Vec3[][])null);
		}
		else
		{
			return ((Vec3[][])segments.toArray(new Vec3[segments.size()][]));
		}
	}

	/**
	 * Check if inner polygon is completely inside the outer polygon and the inside the holes. Optional holes list
	 * should be the holes of both inner & outer polygons. Is based on vertices approximations i.e. edges can exit
	 * holes/outer polygon if all vertices fall inside.
	 *
	 * @param inner
	 *            Polygon that might be inside the outer polygon.
	 * @param outer
	 *            Polygon that might fully contain the inner polygon.
	 * @param holes
	 *            Optional holes.
	 * @return 'o' if disjunct, 'b' if boundaries touch, 'e' if outer instead inside inner, 'i' if inner inside outer.
	 */
	public static char polygonInsidePolygon(final Vec3[] inner, final Vec3[] outer, final Vec3[]... holes)
	{
		// Holes are checked before the outer polygon, and the first hole that gives a definite
		// answer decides the result.
		for (Vec3[] hole : holes)
		{
			char inHole = polygonInsidePolygon(inner, hole);

			switch (inHole)
			{
			case 'b':
				return 'b';
			case 'e': // Inner does not intersect hole's edges, but may contain it.
				return 'i';
			case 'i':
				return 'o';  // outer

			default:
				break; // inner is outside this hole.
			}
		}

		for (int i = 0; i < inner.length; i++)
		{
			Vec3 a = inner[i];
			Vec3 b = inner[(i + 1) % inner.length];

			for (int j = 0; j < outer.length; j++)
			{
				Vec3 c = outer[j];
				Vec3 d = outer[(j + 1) % outer.length];

				// Any edge crossing reports touching boundaries before containment is tested.
				if (Segment2dUtils.segmentSegmentIntersection(a, b, c, d, null))
				{
					return 'b';
				}
			}
		}

		// Only vertices are tested, so containment is tried in both directions, with inner inside
		// outer tried first.
		if (allPointsInside(inner, outer))
		{
			return 'i';
		}

		if (allPointsInside((outer), inner))
		{
			return 'e';
		}

		return 'o';
	}

	private static boolean allPointsInside(Vec3[] points, Vec3[] polygon)
	{
		// An empty points array counts as inside.
		for (Vec3 point : points)
		{
			if (!pointInPolygon(point, polygon))
			{
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Finds subsegments from the start to end polyline which are not entirely covered by the polylines within a given
	 * tolerance.
	 *
	 * @param polyLine
	 *            The polygon/polyline to work on. It is deep copied before the computation.
	 * @param polyLines
	 *            The polylines used to cover the segments of polyLine for finding parts which are not covered.
	 * @param distanceTolerance
	 *            In case a part of the segments of polyLines is within this tolerance (and within segmentTolerance in
	 *            length) along a segment of polyLine, that part of polylineis considered as covered.
	 * @param segmentTolerance
	 *            Part of segments which are shorter than this tolerance are not considered as covered. Note even zero
	 *            can be allowed.
	 * @return An empty array in case no segments could be found, otherwise the found segments of the polyLine which are
	 *         not covered, given back as 2 point arrays.
	 */
	public static Vec3[][] findSegmentsNotCoveredBySegments(Vec3[] polyLine, Vec3[][] polyLines, double distanceTolerance, double segmentTolerance)
	{
		return findSegmentsNotCoveredBySegments(polyLine, polyLines, distanceTolerance, segmentTolerance, false);
	}

	/**
	 * Finds subsegments from the start to end polyline which are not entirely covered by the polylines within a given
	 * tolerance.
	 *
	 * @param polyLine
	 *            The polygon/polyline to work on. It is deep copied before the computation.
	 * @param polyLines
	 *            The polylines used to cover the segments of polyLine for finding parts which are not covered.
	 * @param distanceTolerance
	 *            In case a part of the segments of polyLines is within this tolerance (and within segmentTolerance in
	 *            length) along a segment of polyLine, that part of polylineis considered as covered.
	 * @param segmentTolerance
	 *            Part of segments which are shorter than this tolerance are not considered as covered. Note even zero
	 *            can be allowed.
	 * @param requireOppositeDirection
	 *            Whether the polyline's line segments are ignored if their directions are not more or less opposite of
	 *            the "dropped segment" direction.
	 * @return An empty array in case no segments could be found, otherwise the found segments of the polyLine which are
	 *         not covered, given back as 2 point arrays.
	 */
	public static Vec3[][] findSegmentsNotCoveredBySegments(Vec3[] polyLine, Vec3[][] polyLines, double distanceTolerance,
	                                                        double segmentTolerance, boolean requireOppositeDirection)
	{
		// Copying leaves the caller's arrays untouched, and the returned segments hold copied
		// points, not the caller's objects.
		polyLine = deepCopy(polyLine);
		polyLines = deepCopy(polyLines);

		Vec3 center = new Vec3();
		// A circle covered by one nearly identical circle in polyLines returns no segments without
		// edge-by-edge work.
		if (isCircle(polyLine, center) && isCircleCoveredBySegments(polyLine, center, polyLines, distanceTolerance, segmentTolerance))
		{
			return (EMPTY_SEGMENTS);
		}

		ArrayList<Vec3[]> returnSegments = new ArrayList<Vec3[]>(polyLine.length);
		Collection<Vec3[]> tempSegments = new ArrayList<Vec3[]>(3);

		double segmentSqr = segmentTolerance * segmentTolerance;

		boolean isClosed = Polygon3dUtils.isClosedPolygon(polyLine);
		int until = polyLine.length - (isClosed ? 1 : 0);
		for (int i = 0; i < until; i++)
		{
			tempSegments.clear();

			Vec3 start = polyLine[i];
			Vec3 end = polyLine[(i + 1) % polyLine.length];
			// Each edge starts as one whole piece and is then passed through boolean1d with every
			// dropped piece; whatever remains is reported.
			tempSegments.add(new Vec3[]{start, end});

			for (int j = 0; j < polyLines.length; j++)
			{
				Vec3[][] dropped = dropPolylineOnSegment(polyLines[j], start, end, distanceTolerance, segmentTolerance, requireOppositeDirection);
				if (dropped != null)
				{
					for (int k = 0; k < dropped.length; k++)
					{
						tempSegments = Segment2dUtils.boolean1d(tempSegments, dropped[k][0], dropped[k][1], 'c');
					}
				}
			}

			Iterator<Vec3[]> iter = tempSegments.iterator();
			while (iter.hasNext())
			{
				Vec3[] segment = iter.next();
				// Leftover pieces shorter than segmentTolerance are not reported.
				if (segment[0].distanceSquared(segment[1]) >= segmentSqr)
				{
					returnSegments.add(segment);
				}
			}
		}
		if (returnSegments.isEmpty())
		{
			return EMPTY_SEGMENTS;
		}
		return ((Vec3[][])returnSegments.toArray(new Vec3[returnSegments.size()][]));
	}

	public static final Vec3[] deepCopy(Vec3[] points)
	{
		Vec3[] copy = new Vec3[points.length];
		for (int i = 0; i < points.length; i++)
		{
			copy[i] = new Vec3(points[i]);
		}
		return (copy);
	}

	public static final Vec3[][] deepCopy(Vec3[][] points)
	{
		Vec3[][] copy = new Vec3[points.length][];
		for (int i = 0; i < points.length; i++)
		{
			// Null entries stay null in the copy.
			copy[i] = points[i] != null ? deepCopy(points[i]) : null;
		}
		return (copy);
	}

	/**
	 * Checks if the given polygon is a circle. A polyline or polygon with some zero-length segments is still considered
	 * as a circle.
	 *
	 * @param poly
	 *            The polygon or polyline to check.
	 * @param center
	 *            The center point of the circle, if a circle. If the point is null, it is initilized and given back as
	 *            the center point, otherwise the given point is used for the computation.
	 * @return True in case the polygon a circle, not when it is an oval, rectangle, etc. False also for non-closed
	 *         polygons (they must have the 1st point being equal to the last). Polygon or polyline with only 1 point is
	 *         for sure not a circle.
	 */
	public static boolean isCircle(Vec3[] poly, Vec3 center)
	{
		if (center == null)
		{
			center = new Vec3();
		}

		if (CircleUtils.isCircular(poly, center))
		{
			double radiusSqr = poly[0].distanceSquared(center);
			// Allowed deviation of the squared radius: 0.025^2 relative to the squared radius, at most 100.
			double radiusTolerance = Math.min(0.0006250000000000001 * radiusSqr, 100);
			for (int i = 1; i < poly.length; i++)
			{
				double currentRadiusSqr = poly[i].distanceSquared(center);
				if (Math.abs(currentRadiusSqr - radiusSqr) > radiusTolerance)
				{
					return (false);
				}
			}
			return (true);
		}
		else
		{ return (false); }
	}

	private static boolean isCircleCoveredBySegments(Vec3[] polyLine, Vec3 center, Vec3[][] polyLines, double distanceTolerance, double segmentTolerance)
	{
		double radius = polyLine[0].distance(center);

		Vec3 center2 = new Vec3();
		for (int i = 0; i < polyLines.length; i++)
		{
			// center2 is reused for each candidate and passed in to receive that polyline's
			// centre.
			boolean circular = isCircle(polyLines[i], center2);
			if (circular)
			{
				double radius2 = center2.distance(polyLines[i][0]);

				double centerDistance = center2.distance(center);
				// Every point of one circle lies within |radius2 - radius| + centerDistance of the
				// other circle, so this sum bounds the gap. For example, radii 5 and 5.02 with
				// centres 0.03 apart give 0.05, which counts as covered when distanceTolerance
				// exceeds 0.05.
				if (Math.abs(radius2 - radius) + centerDistance < distanceTolerance)
				{
					return (true);
				}
			}
		}

		return (false);
	}

	/**
	 * Returns true if polygon is convex. Collinear vertices do not make the polygon non-convex.
	 *
	 * @param p
	 *            to polygon points (assumed to be an "cleaned" array).
	 */
	public static boolean isConvex(Vec3[] p)
	{
		int i,
				j,
				k;
		int flag = 0;
		double z;

		if (p.length < 3)
		{
			return (false);
		}

		// Turn signs are collected as bits, 1 for a negative cross product and 2 for a positive
		// one. Both bits set means the outline turns both ways, and zero products from collinear
		// vertices set no bit.
		for (i = 0; i < p.length; i++)
		{
			j = (i + 1) % p.length;
			k = (i + 2) % p.length;
			z = (p[j].x - p[i].x) * (p[k].y - p[j].y);
			z -= (
					p[j].y - p[i].y) * (p[k].x - p[j].x);
			if (z < 0)
			{
				flag |= 1;
			}
			else if (z > 0)
			{
				flag |= 2;
			}
			if (flag == 3)
			{
				return false;
			}
		}
		if (flag != 0)
		{
			return true;
		}
		else
		{
			return true;
		} /* Colinear points */
	}

	/**
	 * Computes intersection with segment start,end and a (closed) polygon.
	 *
	 * @param start
	 *            Start point.
	 * @param end
	 *            End point.
	 * @param polygon
	 *            The (closed) polygon to check intersection.
	 * @param intersection
	 *            The intersection point, filled only if an intersection actually exists.
	 */
	public static boolean polygonSegmentIntersect(Vec3 start, Vec3 end, Vec3[] polygon, Vec3 intersection)
	{
		// Returns on the first edge hit in array order, which is not necessarily the hit nearest
		// start.
		for (int i = 0; i < polygon.length; i++)
		{
			int j = (i + 1) % polygon.length;
			if (Segment2dUtils.segmentSegmentIntersection(start, end, polygon[i], polygon[j], intersection))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Unsigned (positive) area of the polygon.
	 */
	public static double polygonArea(List<Vec3> polygon)
	{
		double z = 0.0;
		int i, j, n = polygon.size();

		// if polygon[0] == polygon[n-1], implicitly remove last vertex
		if (n > 2 && polygon.get(0).epsilonEquals(polygon.get(n - 1), EPSILON))
		{
			n--;
		}

		if (n > 2)
		{
			for (i = 0, j = 0; i < n; i++)
			{
				j = (i + 1) % n;
				z += (polygon.get(i).x * polygon.get(j).y
						- polygon.get(j).x * polygon.get(i).y);
			}
			if (z < 0.0)
			{
				z = -z;
			}
			z *= .5;
		}

		return z;
	}

	/**
	 * Checks whether a given point is on the edge of the given polygon.
	 *
	 * @param polygon
	 *            Polygon which is studied.
	 * @param point
	 *            Point for which the condition is checked.
	 * @param result
	 *            The exact point on an edge.
	 * @return Whether the given point is on any of the edges of the given polygon.
	 */
	public static boolean pointOnPolygonEdge(final Vec3[] polygon, final Vec3 point, Vec3 result)
	{
		Vec3 exactPoint = result != null ? result : new Vec3();

		for (int i = 0; i < polygon.length; i++)
		{
			Vec3 p1 = polygon[i];
			Vec3 p2 = polygon[(i + 1) % polygon.length];
			if (Segment2dUtils.isPointOnSegment(point, p1, p2, exactPoint, EPSILON))
			{
				return true;
			}
		}

		return false;
	}
}
