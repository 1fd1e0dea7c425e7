package com.renlerex.sae.geometry;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Provides some geometric calculation capabilities. All calculations are performed using
 * double precision.
 */
@ExtensionInterface
public final class GeomUtils
{
	private static class WeightedDirection
	{
		private final Vector3d vector;
		private double weight = 0.0;

		private WeightedDirection(Vector3d vector)
		{
			this.vector = new Vector3d(vector);
		}
	}

	/**
	 * Class to store distance information. For more details see documentation of
	 * {@link GeomUtils#verticalDistance(TriangleIterator, TriangleIterator)}.
	 */
	public static class VerticalDistanceInfo
	{
		/**
		 * Points are stored as given, not copied. In verticalDistance p1 lies on the first object
		 * and p2 on the second.
		 */
		private final Tuple3d p1;
		private final Tuple3d p2;
		private final VerticalDistanceOrder order;
		/**
		 * Double.MAX_VALUE when no vertical distance was found.
		 */
		private final double absDist;

		/**
		 * Returns the first point of distance.
		 * @return The first point of distance.
		 */
		public Tuple3d getP1()
		{
			return this.p1;
		}

		/**
		 * Returns the second point of distance.
		 * @return The second point of distance.
		 */
		public Tuple3d getP2()
		{
			return this.p2;
		}

		/**
		 * Returns how the two objects are ordered in Z-direction.
		 * @return The Z-direction order.
		 */
		public VerticalDistanceOrder getOrder()
		{
			return this.order;
		}

		/**
		 * Returns the shortest distance between the objects.
		 * @return The shortest distance between the objects.
		 */
		public double getAbsDist()
		{
			return this.absDist;
		}

		/**
		 * The default constructor.
		 * @param p1 The first point defining the distance.
		 * @param p2 The second point defining the distance.
		 * @param order How the objects are ordered on Z-axis.
		 * @param absDist The shortest distance between the objects.
		 */
		public VerticalDistanceInfo(
			Tuple3d p1,
			Tuple3d p2,
			VerticalDistanceOrder order,
			double absDist)
		{
			this.p1 = p1;
			this.p2 = p2;
			this.order = order;
			this.absDist = absDist;
		}
	}

	/**
	 * Enum to store the Z-direction order of two objects.
	 */
	public enum VerticalDistanceOrder
	{
		FirstAbove,
		SecondAbove,
		/**
		 * Returned with an absDist of Double.MAX_VALUE when nothing was found, but also possible
		 * with a finite distance when the scores and the z extents both leave the order open.
		 */
		Unclear
	}

	/**
	 * Holds a triangle's vertex references and their bounding box, so the pair loops in
	 * verticalDistance do not recompute the box for every pair.
	 */
	private static final class TriangleBounds
	{
		private final Point min = new Point();
		private final Point max = new Point();

		private final Point vertex1;
		private final Point vertex2;
		private final Point vertex3;

		TriangleBounds(Point vertex1, Point vertex2, Point vertex3)
		{
			this.vertex1 = vertex1;
			this.vertex2 = vertex2;
			this.vertex3 = vertex3;
			// The box is computed once, from the vertex values at construction. Later changes to
			// the vertex points do not update it.
			GeomUtils.getTriangleBox(this.vertex1, this.vertex2, this.vertex3, this.min, this.max);
		}

		@Override
		public String toString()
		{
			return this.min.toString() + " -> " + this.max.toString();
		}
	}

	/**
	 * Returns the shortest straight line vertical distance between two given volumes.
	 * The returned object stores two points which define the distance and how the
	 * volumes are ordered on the Z-axis.
	 * @param iterator1 The first object.
	 * @param iterator2 The second object.
	 * @return Object storing the distance information.
	 */
	public static VerticalDistanceInfo verticalDistance(
		TriangleIterator iterator1,
		TriangleIterator iterator2)
	{

		// Scores: index 0 for the first object, index 1 for the second.
		int[] scores = {0, 0};

		final int scoreElemIndex1 = 0;
		// This is compared against squared distances, so an intersection point counts as an edge
		// endpoint when it lies within 0.1 of it.
		final double epsilon = 0.01;

		// Overall z extents of both objects. They feed classifyOrder after both passes.
		double minG1 = Double.MAX_VALUE;
		double maxG1 = -Double.MAX_VALUE;

		double minG2 = Double.MAX_VALUE;
		double maxG2 = -Double.MAX_VALUE;

		TriangleBounds[] boxes1 = buildTriangleBoxes(iterator1);
		TriangleBounds[] boxes2 = buildTriangleBoxes(iterator2);

		// 2D-bbox distance
		int boxTriangleCount = iterator1.size() * iterator2.size();
		// One gap per triangle pair, filled index1-major. The second pass reads it with the same
		// nesting and one running boxIndex, so both loops must keep the same order.
		double[] bb = new double[boxTriangleCount];
		int boxIndex = 0;
		for (int index1 = 0; index1 < boxes1.length; index1++)
		{
			Point min1 = boxes1[index1].min;
			Point max1 = boxes1[index1].max;

			// Order info
			maxG1 = Math.max(max1.z, maxG1);
			minG1 = Math.min(min1.z, minG1);

			for (int index2 = 0; index2 < boxes2.length; index2++)
			{
				Point min2 = boxes2[index2].min;
				Point max2 = boxes2[index2].max;

				// Order info
				if (index1 == 0)
				{
					// The second object's extents are gathered only during the first outer
					// iteration. If the first object has no triangles, they keep their initial
					// values.
					maxG2 = Math.max(max2.z, maxG2);
					minG2 = Math.min(min2.z, minG2);
				}

				if (GeomUtils2D.rectanglesIntersects(min1, max1, min2, max2))
				{
					// Vertical gap between the two boxes' z ranges, clamped to 0 when the ranges
					// overlap. For example, z ranges [0, 2] and [5, 7] give max(0, 5) - min(2, 7)
					// = 3.
					bb[boxIndex++] = Math.max(0, Math.max(min1.z, min2.z) - Math.min(max1.z, max2.z));
				}
				else
				{
					bb[boxIndex++] = Double.MAX_VALUE;
				}
			}
		}

		Point retp1 = new Point();
		Point retp2 = new Point();

		Point point = new Point();
		Point secondPoint = new Point();

		// Direction (0, 0, 1) for the rays cast from each vertex.
		Vector3d yAxis = new Vector3d(0, 0, 1);

		boolean intersection = false;
		double absDist = Double.MAX_VALUE;

		boxIndex = 0;
		outer:
		for (int index1 = 0; index1 < boxes1.length; index1++)
		{
			// A distance of 0 cannot be improved, so the search stops once it is reached.
			if (absDist <= 0)
			{
				break;
			}

			Point p1 = boxes1[index1].vertex1;
			Point m2 = boxes1[index1].vertex2;
			Point m3 = boxes1[index1].vertex3;

			// 2D-bbox test, filter iterations
			for (int index2 = 0; index2 < boxes2.length; index2++)
			{
				if (absDist <= 0)
				{
					break outer;
				}

				// The negation means a pair is examined whenever its box gap is not larger than
				// the best distance so far. While absDist is still Double.MAX_VALUE, this also
				// admits pairs with disjoint rectangles, whose gap is Double.MAX_VALUE as well.
				if (!(bb[boxIndex++] > absDist))
				{
					Point p2 = boxes2[index2].vertex1;
					Point m5 = boxes2[index2].vertex2;
					Point m6 = boxes2[index2].vertex3;

					// Edges of one triangle against the other triangle
					double lineIntersectionAbsDist;

					// A hit within 0.1 of one of the tested edge's two endpoints counts as the
					// triangles touching at that vertex: both sides add a gap classification and
					// the search goes on. Any other hit means the edge passes through the other
					// triangle, so the distance becomes 0, both points become the hit and the
					// search ends. The intersection flag is not set in that case.
					if (segmentTriangleIntersection(p1, m2, p2, m5, m6, point) == 'i')
					{
						if (p1.distanceSquared(point) < epsilon)
						{
							scores[0] += classifyTriangleGap(p1, point, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(point, p1, p2, m5, m6, p1, m2, m3);
						}
						else if (m2.distanceSquared(point) < epsilon)
						{
							scores[0] += classifyTriangleGap(m2, point, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(point, m2, p2, m5, m6, p1, m2, m3);
						}
						else
						{
							absDist = 0;
							retp1.set(point);
							retp2.set(point);
							break outer;
						}
					}

					if (segmentTriangleIntersection(m2, m3, p2, m5, m6, point) == 'i')
					{
						if (m2.distanceSquared(point) < epsilon)
						{
							scores[0] += classifyTriangleGap(m2, point, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(point, m2, p2, m5, m6, p1, m2, m3);
						}
						else if (m3.distanceSquared(point) < epsilon)
						{
							scores[0] += classifyTriangleGap(m3, point, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(point, m3, p2, m5, m6, p1, m2, m3);
						}
						else
						{
							absDist = 0;
							retp1.set(point);
							retp2.set(point);
							break outer;
						}
					}
					if (segmentTriangleIntersection(m3, p1, p2, m5, m6, point) == 'i')
					{
						if (m3.distanceSquared(point) < epsilon)
						{
							scores[0] += classifyTriangleGap(m3, point, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(point, m3, p2, m5, m6, p1, m2, m3);
						}
						else if (p1.distanceSquared(point) < epsilon)
						{
							scores[0] += classifyTriangleGap(p1, point, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(point, p1, p2, m5, m6, p1, m2, m3);
						}
						else
						{
							absDist = 0;
							retp1.set(point);
							retp2.set(point);
							break outer;
						}
					}

					// Same tests with the roles swapped: edges of the second triangle against the
					// first, so the second object's score is added first.
					if (segmentTriangleIntersection(p2, m5, p1, m2, m3, point) == 'i')
					{
						if (p2.distanceSquared(point) < epsilon)
						{
							scores[1] += classifyTriangleGap(p2, point, p2, m5, m6, p1, m2, m3);
							scores[0] += classifyTriangleGap(point, p2, p1, m2, m3, p2, m5, m6);
						}
						else if (m5.distanceSquared(point) < epsilon)
						{
							scores[1] += classifyTriangleGap(m5, point, p2, m5, m6, p1, m2, m3);
							scores[0] += classifyTriangleGap(point, m5, p1, m2, m3, p2, m5, m6);
						}
						else
						{
							absDist = 0;
							retp1.set(point);
							retp2.set(point);
							break outer;
						}
					}
					if (segmentTriangleIntersection(m5, m6, p1, m2, m3, point) == 'i')
					{
						if (m5.distanceSquared(point) < epsilon)
						{
							scores[1] += classifyTriangleGap(m5, point, p2, m5, m6, p1, m2, m3);
							scores[0] += classifyTriangleGap(point, m5, p1, m2, m3, p2, m5, m6);
						}
						else if (m6.distanceSquared(point) < epsilon)
						{
							scores[1] += classifyTriangleGap(m6, point, p2, m5, m6, p1, m2, m3);
							scores[0] += classifyTriangleGap(point, m6, p1, m2, m3, p2, m5, m6);
						}
						else
						{
							absDist = 0;
							retp1.set(point);
							retp2.set(point);
							break outer;
						}
					}
					if (segmentTriangleIntersection(m6, p2, p1, m2, m3, point) == 'i')
					{
						if (m6.distanceSquared(point) < epsilon)
						{
							scores[1] += classifyTriangleGap(m6, point, p2, m5, m6, p1, m2, m3);
							scores[0] += classifyTriangleGap(point, m6, p1, m2, m3, p2, m5, m6);
						}
						else if (p2.distanceSquared(point) < epsilon)
						{
							scores[1] += classifyTriangleGap(p2, point, p2, m5, m6, p1, m2, m3);
							scores[0] += classifyTriangleGap(point, p2, p1, m2, m3, p2, m5, m6);
						}
						else
						{
							absDist = 0;
							retp1.set(point);
							retp2.set(point);
							break outer;
						}
					}

					// Edge pairs crossing in the XY-plane
					// edges1: p1m2, m2m3, m3p1
					// edges2: p2m5, m5m6, m6p2
					if (intersectSegmentsXY(p1, m2, p2, m5, point, secondPoint))
					{
						// Each of the nine edge pairs that cross in XY yields a vertical
						// separation. A result equal to the current best also replaces it, and
						// every accepted candidate adds to both scores, not only the final one.
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(p1, m2, m5, m6, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(p1, m2, m6, p2, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(m2, m3, p2, m5, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(m2, m3, m5, m6, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(m2, m3, m6, p2, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(m3, p1, p2, m5, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(m3, p1, m5, m6, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (intersectSegmentsXY(m3, p1, m6, p2, point, secondPoint))
					{
						lineIntersectionAbsDist = Math.abs(point.z - secondPoint.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(secondPoint);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					// Vertical rays from each vertex against the other triangle
					if (rayTriangleIntersection(p1, yAxis, p2, m5, m6, point, false) == 'i')
					{
						// retp1 always takes the point on the first triangle and retp2 the point
						// on the second, whichever triangle the ray starts from.
						lineIntersectionAbsDist = Math.abs(p1.z - point.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(p1);
							retp2.set(point);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (rayTriangleIntersection(m2, yAxis, p2, m5, m6, point, false) == 'i')
					{
						lineIntersectionAbsDist = Math.abs(m2.z - point.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(m2);
							retp2.set(point);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (rayTriangleIntersection(m3, yAxis, p2, m5, m6, point, false) == 'i')
					{
						lineIntersectionAbsDist = Math.abs(m3.z - point.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(m3);
							retp2.set(point);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (rayTriangleIntersection(p2, yAxis, p1, m2, m3, point, false) == 'i')
					{
						lineIntersectionAbsDist = Math.abs(p2.z - point.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(p2);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (rayTriangleIntersection(m5, yAxis, p1, m2, m3, point, false) == 'i')
					{
						lineIntersectionAbsDist = Math.abs(m5.z - point.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(m5);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

					if (rayTriangleIntersection(m6, yAxis, p1, m2, m3, point, false) == 'i')
					{
						lineIntersectionAbsDist = Math.abs(m6.z - point.z);
						if (lineIntersectionAbsDist <= absDist)
						{
							intersection = true;
							absDist = lineIntersectionAbsDist;
							retp1.set(point);
							retp2.set(m6);

							scores[scoreElemIndex1] += classifyTriangleGap(retp1, retp2, p1, m2, m3, p2, m5, m6);
							scores[1] += classifyTriangleGap(retp2, retp1, p2, m5, m6, p1, m2, m3);
						}
					}

				}
			}
		}

		// Based only on the overall z extents, independent of the pair tests.
		VerticalDistanceOrder order = classifyOrder(minG1, maxG1, minG2, maxG2);

		// A definite order from the scores needs at least one XY or ray hit and positive scores
		// from one side only.
		if (scores[0] > 0 && scores[1] == 0 && intersection)
		{
			return new VerticalDistanceInfo(retp1, retp2, VerticalDistanceOrder.FirstAbove, absDist);
		}
		if (scores[1] > 0 && scores[0] == 0 && intersection)
		{
			return new VerticalDistanceInfo(retp1, retp2, VerticalDistanceOrder.SecondAbove, absDist);
		}
		// The 3D crossing branch sets absDist to 0 without setting intersection. With no XY or ray
		// hit, the result is therefore Unclear at Double.MAX_VALUE, unless such a crossing
		// occurred and the z extents gave a definite order.
		if (!intersection && (order == VerticalDistanceOrder.Unclear || absDist != 0))
		{
			return new VerticalDistanceInfo(retp1, retp2, VerticalDistanceOrder.Unclear, Double.MAX_VALUE);
		}

		// Reached when a hit was recorded but the scores were mixed or zero, or after a 3D
		// crossing with a definite extent order.
		return new VerticalDistanceInfo(retp1, retp2, order, absDist);
	}

	/**
	 * Note: m1 <= m2 should hold!
	 */
	private static VerticalDistanceOrder classifyOrder(double m1, double m2, double m3, double m4)
	{
		// m1 and m2 are the min and max z of the first object, and m3 and m4 those of the second.
		// The first is above when its lowest point is not below the second's highest and its top
		// exceeds the second's top by more than 5. For example, [3, 10] against [0, 3] gives 3 >=
		// 3 and 10 > 8, so FirstAbove. [3, 7] against [0, 3] fails the second test and is Unclear.
		if ((m1 >= m4) && (m2 > m4 + 5))
		{
			return VerticalDistanceOrder.FirstAbove;
		}
		else if ((m3 >= m2) && (m4 > m2 + 5))
		{
			return VerticalDistanceOrder.SecondAbove;
		}
		return VerticalDistanceOrder.Unclear;
	}
}
