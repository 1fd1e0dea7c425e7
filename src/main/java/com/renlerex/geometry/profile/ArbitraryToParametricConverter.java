/*
 * Tries to recognise a planar outline without holes as a known parametric shape and, on success,
 * builds that parametric profile with a placement matrix. convert makes the winding
 * counter-clockwise and hands the vertices to each matcher in MATCHERS order until one returns a
 * profile. Each ConstraintMatcher walks the loop edge by edge against its EdgeConstraint table and
 * stores the measured lengths in those static constraints, then turns the lengths into parameters
 * and an offset. CircleMatcher fits a circle instead. Because the lengths live in the static
 * tables, computeParameters must run right after a successful walk, in the same convert call.
 */
package com.renlerex.geometry.profile;

import com.renlerex.geometry.algorithms.CircleUtils;
import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Line2d;
import com.renlerex.geometry.primitive2d.MLine2d;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Tries to convert arbitrary profiles into parametric profiles. Uses the different subclasses of
 * ProfileMatcher to see if the vertices of the profile loop match some parametric profile.
 * Matchers exist for rectangle, L, T, I and circular profiles, with additional matchers for
 * non-uniform L and T profiles.
 */
@ExtensionInterface
public class ArbitraryToParametricConverter
{
	/**
	 * Tolerance used both to recognise a repeated closing vertex and to decide that two edge
	 * lengths are equal.
	 */
	private static final double DELTA = 0.1;

	// ------------------------------------------------------------------------
	// Constraints to check that an arbitrary profile can be converted to a parametric one
	// ------------------------------------------------------------------------

	private static final EdgeConstraint[] RECTANGLE_CONSTRAINTS =
		{
			new EdgeConstraint(true, Integer.MAX_VALUE, 0),
			new EdgeConstraint(true, Integer.MAX_VALUE, 1),
			new EdgeConstraint(true, 0, Integer.MAX_VALUE),
			new EdgeConstraint(true, 1, Integer.MAX_VALUE)
		};

	/**
	 * Like every table here, this has one entry per loop edge, in counter-clockwise order from the
	 * matched start vertex. Each entry gives the corner side test, the index of an earlier edge
	 * whose length it must repeat, and the parameter slot its length feeds. Integer.MAX_VALUE
	 * means none, and a negative slot subtracts. Every refIndex in these tables points at an
	 * earlier entry, so the referenced length was measured earlier in the same walk.
	 */
	private static final EdgeConstraint[] ANGLED_CONSTRAINTS =
		{
			new EdgeConstraint(true, Integer.MAX_VALUE, 2),
			new EdgeConstraint(true, Integer.MAX_VALUE, 0),
			new EdgeConstraint(false, Integer.MAX_VALUE, Integer.MAX_VALUE),
			new EdgeConstraint(true, Integer.MAX_VALUE, 0),
			new EdgeConstraint(true, Integer.MAX_VALUE, 1),
			new EdgeConstraint(true, 3, 3),
			new EdgeConstraint(true, 2, Integer.MAX_VALUE),
			new EdgeConstraint(false, 1, Integer.MAX_VALUE)
		};

	/**
	 * Slot 9 receives the length of edge 6 minus that of edge 2. AdjustedConstraintMatcher later
	 * halves it and adds edge 3 to slot 0.
	 */
	private static final EdgeConstraint[] SQUARE_CONSTRAINTS =
		{
			new EdgeConstraint(true, Integer.MAX_VALUE, 2),
			new EdgeConstraint(true, Integer.MAX_VALUE, 0),
			new EdgeConstraint(false, Integer.MAX_VALUE, -9),
			new EdgeConstraint(true, Integer.MAX_VALUE, 4),
			new EdgeConstraint(true, Integer.MAX_VALUE, 1),
			new EdgeConstraint(true, Integer.MAX_VALUE, 3),
			new EdgeConstraint(true, Integer.MAX_VALUE, 9),
			new EdgeConstraint(false, Integer.MAX_VALUE, Integer.MAX_VALUE)
		};

	/**
	 * Six edges, where the fifth must repeat the second edge's length within DELTA, and only the
	 * fourth entry uses the right-side test.
	 */
	private static final EdgeConstraint[] TRIANGLE_CONSTRAINTS =
		{
			new EdgeConstraint(true, Integer.MAX_VALUE, 1),
			new EdgeConstraint(true, Integer.MAX_VALUE, 2),
			new EdgeConstraint(true, Integer.MAX_VALUE, Integer.MAX_VALUE),
			new EdgeConstraint(false, Integer.MAX_VALUE, Integer.MAX_VALUE),
			new EdgeConstraint(true, 1, Integer.MAX_VALUE),
			new EdgeConstraint(true, Integer.MAX_VALUE, 0)
		};

	/**
	 * Same side pattern as TRIANGLE_CONSTRAINTS but with no length ties. Because the L matcher is
	 * tried first, a six-edge loop with unequal legs fails there and is matched here instead.
	 */
	private static final EdgeConstraint[] HEXAGON_CONSTRAINTS =
		{
			new EdgeConstraint(true, Integer.MAX_VALUE, 1),
			new EdgeConstraint(true, Integer.MAX_VALUE, 3),
			new EdgeConstraint(true, Integer.MAX_VALUE, Integer.MAX_VALUE),
			new EdgeConstraint(false, Integer.MAX_VALUE, Integer.MAX_VALUE),
			new EdgeConstraint(true, Integer.MAX_VALUE, 2),
			new EdgeConstraint(true, Integer.MAX_VALUE, 0)
		};

	/**
	 * Twelve edges where slot 2 is edge 6 minus edges 4 and 8; for example, lengths 20, 4 and 4
	 * give 12.
	 */
	private static final EdgeConstraint[] ROUND_CONSTRAINTS =
		{
			new EdgeConstraint(true, Integer.MAX_VALUE, 0),
			new EdgeConstraint(true, Integer.MAX_VALUE, 1),
			new EdgeConstraint(true, Integer.MAX_VALUE, Integer.MAX_VALUE),
			new EdgeConstraint(false, Integer.MAX_VALUE, 1),
			new EdgeConstraint(false, 2, -2),
			new EdgeConstraint(true, 1, 1),
			new EdgeConstraint(true, Integer.MAX_VALUE, 2),
			new EdgeConstraint(true, 1, Integer.MAX_VALUE),
			new EdgeConstraint(true, Integer.MAX_VALUE, -2),
			new EdgeConstraint(false, 3, Integer.MAX_VALUE),
			new EdgeConstraint(false, 2, Integer.MAX_VALUE),
			new EdgeConstraint(true, 1, 3)
		};

	// ------------------------------------------------------------------------
	// List of profile matcher constants
	// ------------------------------------------------------------------------

	private static final ProfileMatcher[] MATCHERS =
		{
			new ConstraintMatcher(ParametricProfileTypes.rectangleProfile, RECTANGLE_CONSTRAINTS, 0, 1, 0.5D, 0.5D),
			new ConstraintMatcher(ParametricProfileTypes.lProfile, TRIANGLE_CONSTRAINTS, 1, 0, 0.5D, 0.5D),
			new ConstraintMatcher(ParametricProfileTypes.nonUniformLProfile, HEXAGON_CONSTRAINTS, 1, 0, 0.5D, 0.5D),
			new ConstraintMatcher(ParametricProfileTypes.tProfile, ANGLED_CONSTRAINTS, 2, 0, 0.5D, 0.5D),
			new AdjustedConstraintMatcher(ParametricProfileTypes.nonUniformTProfile, SQUARE_CONSTRAINTS, 2, 0, 0.5D, 0.5D),
			new ConstraintMatcher(ParametricProfileTypes.iProfile, ROUND_CONSTRAINTS, 0, 1, 0.5D, 0.5D),
			new CircleMatcher()
		};

	/**
	 * Helper class to check that a polygon fulfills certain constraints
	 */
	static final class EdgeConstraint
	{
		/**
		 * Whether matchesEdge applies the left-side or the right-side test to the corner that
		 * starts this edge.
		 */
		private final boolean leftSide;
		/**
		 * Index of an earlier constraint whose length this edge must match within DELTA, or
		 * Integer.MAX_VALUE for no check.
		 */
		private final int refIndex;
		/**
		 * Parameter slot that receives this edge's length. A negative value subtracts from slot
		 * -paramIndex, and Integer.MAX_VALUE means the length feeds no parameter.
		 */
		private final int paramIndex;
		/**
		 * Last measured edge length. It is written during a walk and read by isConsistentWith,
		 * matchesEdge and computeParameters, and it is shared by every use of the static table.
		 */
		private double length = 0D;

		EdgeConstraint(boolean leftSide, int refIndex, int paramIndex)
		{
			this.leftSide = leftSide;
			this.refIndex = refIndex;
			this.paramIndex = paramIndex;
		}

		/**
		 * For RECTANGLE_CONSTRAINTS, entry 2 refers to entry 0: lengths 10 and 10.05 differ by
		 * 0.05 and pass, while 10 and 10.2 fail.
		 */
		private boolean isConsistentWith(EdgeConstraint[] constraints)
		{
			if (this.refIndex != Integer.MAX_VALUE)
			{
				return Math.abs(this.length - constraints[this.refIndex].length) < DELTA;
			}
			return true;
		}

		/**
		 * Checks constraint for edge.
		 */
		boolean matchesEdge(Line2d edge, Vector3d currVertex, EdgeConstraint previousConstraint)
		{
			// The edge is the previous side ending at the shared corner, and currVertex is the far
			// end of this side. The dot product of the two side vectors, divided by both lengths,
			// is the cosine of the corner angle, so the corner must lie within about 0.6 degrees
			// of a right angle.
			MVector2d currVertexIn2D = currVertex.to2dVector();

			MVector2d direction = edge.getSecondPoint().getDifference(currVertexIn2D);
			double dotProduct = edge.getSecondPoint().getDifference(edge.getFirstPoint()).getDotProduct(direction);

			// For example, previous side (0,0) to (10,0) and far end (10,5) give vectors (10,0)
			// and (0,-5), a dot product of 0 and a ratio of 0.
			double ratio = dotProduct / this.length / previousConstraint.length;

			if (ratio < -0.01D || ratio > 0.01D)
			{
				return false;
			}

			// The second point must lie within 0.5 of the projection of currVertex onto the edge
			// (0.25 squared). Then the side test fixes the turn direction at the corner.
			if (edge.getSecondPoint().getDistanceSquared(edge.getProjectionPoint(currVertexIn2D)) < 0.25D)
			{
				if (this.leftSide)
				{
					return edge.isPointOnLeftSide(currVertexIn2D);
				}
				else
				{
					return edge.isPointOnRightSide(currVertexIn2D);
				}
			}
			return false;
		}

		/**
		 * Computes the length (absolute value).
		 */
		void measureLength(Vector3d firstPoint, Vector3d secondPoint)
		{
			// Only X and Y count, so any Z component is ignored.
			Vector2d firstPoint2D = firstPoint.to2dVector();
			Vector2d secondPoint2D = secondPoint.to2dVector();
			this.length = firstPoint2D.getDistance(secondPoint2D);
		}
	}

	/**
	 * Base class for all profile matchers, which try to match given points to some profile type's
	 * constraints.
	 */
	protected abstract static class ProfileMatcher
	{
		/**
		 * Parametric type produced when this matcher succeeds.
		 */
		protected final ParametricProfileTypes type;

		protected ProfileMatcher(ParametricProfileTypes type)
		{
			this.type = type;
		}

		/**
		 * Returns null when the outline does not match. The vertices are in profile coordinates,
		 * and basePlane, when not null, is applied by the matcher.
		 */
		protected abstract ParametricProfile convert(String name,
				Matrix4d basePlane, Vector3d[] outerCurve);
	}

	/**
	 * Profile matcher which tries to calculate the needed profile parameters from edge length.
	 */
	private static class ConstraintMatcher extends ProfileMatcher
	{
		/**
		 * Edge table walked in order; its entries' lengths are overwritten by each conversion
		 * attempt.
		 */
		protected final EdgeConstraint[] constraints;
		/**
		 * Parameter slots whose values, times scaleX and scaleY, give the offset from the start
		 * vertex to the profile origin before rotation.
		 */
		protected final int xIndex;
		protected final int yIndex;
		protected final double scaleX;
		protected final double scaleY;

		private ConstraintMatcher(ParametricProfileTypes type, EdgeConstraint[] constraints,
				int xIndex, int yIndex, double scaleX, double scaleY)
		{
			super(type);
			this.constraints = constraints;
			this.xIndex = xIndex;
			this.yIndex = yIndex;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}

		@Override
		protected ParametricProfile convert(String name, Matrix4d basePlane, Vector3d[] verticesNode)
		{
			// The input must have at least one vertex, since verticesNode[0] is read.
			int nodeCount = verticesNode.length;

			// Ignore the last point if it equals the start point (closed loop)
			if (verticesNode[0].equalsWithTolerance(verticesNode[nodeCount - 1], DELTA))
			{
				--nodeCount;
			}
			// A matcher accepts only loops with exactly as many edges as its table, so the table
			// length decides which outlines it can see.
			if (nodeCount != this.constraints.length)
			{
				return null;
			}

			Number[] values = null;
			double angleX = 0D;
			MVector3d origin = MVector3d.create();

			// go around loop and test the profile loop
			final MVector3d prevPoint = MVector3d.create();
			final MVector3d firstPoint = MVector3d.create();
			final MVector3d secondPoint = MVector3d.create();
			EdgeConstraint prevEdgeConstraint = null;
			boolean found = false;

			// try different starting points
			for (int j = 0; j < nodeCount && !found; j++)
			{
				// loop through loop once
				for (int i = 0; i < nodeCount && !found; i++)
				{
					// Constraint i is applied to the edge from vertex (i + j) mod nodeCount to the
					// next one, so start offset j rotates which vertex serves as the first corner.
					int indexFirst = (i + j) % nodeCount;
					int indexSecond = (indexFirst + 1) % nodeCount;
					firstPoint.set(verticesNode[indexFirst]);
					secondPoint.set(verticesNode[indexSecond]);

					if (basePlane != null)
					{
						firstPoint.set(basePlane.getTransformed(firstPoint));
						secondPoint.set(basePlane.getTransformed(secondPoint));
					}

					EdgeConstraint currEdgeConstraint = this.constraints[i];

					// measure the current edge length
					currEdgeConstraint.measureLength(firstPoint, secondPoint);

					// check the length against the referenced edge
					if (!currEdgeConstraint.isConsistentWith(this.constraints))
					{
						break;
					}

					// The first edge needs its previous edge, which is the closing edge from the
					// vertex before the start. That edge is measured into the last constraint so
					// matchesEdge has a length to divide by.
					if (i == 0)
					{
						prevPoint.set(verticesNode[(nodeCount + indexFirst - 1) % nodeCount]);
						if (basePlane != null)
						{
							prevPoint.set(basePlane.getTransformed(prevPoint));
						}
						// need to measure initial prev edge length
						prevEdgeConstraint = this.constraints[(nodeCount - 1)];
						prevEdgeConstraint.measureLength(prevPoint, firstPoint);
					}

					Line2d prevLine = MLine2d.create(prevPoint.to2dVector(), firstPoint.to2dVector());
					if (!currEdgeConstraint.matchesEdge(prevLine, secondPoint, prevEdgeConstraint))
					{
						break;
					}

					// Every edge has passed for this start offset j.
					if (i == nodeCount - 1)
					{
						// angleX and origin are read from the input vertices as given, not from
						// the basePlane-transformed points used in the tests.
						firstPoint.set(verticesNode[j]);
						secondPoint.set(verticesNode[(j + 1) % nodeCount]);
						// profile match found
						// Angle x between first profile edge and positive X-axis
						angleX = Math.atan2(secondPoint.getY() - firstPoint.getY(), secondPoint.getX() - firstPoint.getX());
						origin.set(verticesNode[j]);
						found = true;
					}
					// The current corner becomes the previous point for the next edge, and its
					// constraint supplies the previous length.
					prevPoint.set(firstPoint);
					prevEdgeConstraint = currEdgeConstraint;

				}
			}

			if (found)
			{
				// Parameters and offset are computed from the lengths left in the table by the
				// successful walk.
				values = computeParameters();

				// Rotate and add offset
				final MMatrix4d localX = MMatrix4d.create();
				// The offset is rotated by the first edge's angle and added to the start vertex.
				// For a 4 by 2 rectangle starting at (0,0) along the X axis, slots 0 and 1 hold 4
				// and 2, the offset is (2,1), and the translation lands on the centre.
				localX.setRotationZ(angleX);
				MVector3d offset = computeOffset(values);
				offset.set(localX.getTransformed(offset));
				offset.add(origin);
				localX.setTranslation(offset);

				return ProfileFactory.createProfile(name, localX, this.type, values);
			}

			return null;
		}

		protected Number[] computeParameters()
		{
			// Slots that no edge feeds remain null.
			Number[] paramValues = new Number[this.type.getParameterCount()];

			for (int i = 0; i != this.constraints.length; i++)
			{
				int paramIndex = this.constraints[i].paramIndex;
				if (paramIndex != Integer.MAX_VALUE)
				{
					// Contributions to the same slot are summed, so a slot can be a difference of
					// edge lengths. Slot 0 can never be subtracted, because -0 equals 0.
					double valueSign = paramIndex < 0 ? -1.0D : 1.0D;
					paramIndex = Math.abs(paramIndex);
					double paramValue = this.constraints[i].length * valueSign;
					if (paramValues[paramIndex] == null)
					{
						paramValues[paramIndex] = paramValue;
					}
					else
					{
						paramValues[paramIndex] = paramValues[paramIndex].doubleValue()
								+ paramValue;
					}
				}
			}

			return paramValues;
		}

		protected MVector3d computeOffset(Number[] paramValues)
		{
			MVector3d ret = MVector3d.create();
			// Both slots must have been filled by computeParameters, or the call to doubleValue on
			// null throws.
			ret.setX(this.scaleX * paramValues[this.xIndex].doubleValue());
			ret.setY(this.scaleY * paramValues[this.yIndex].doubleValue());

			return ret;
		}

		@Override
		public String toString()
		{
			return this.type.toString();
		}
	}

	/**
	 * Profile matcher subclass, which adds some offset corrections to the result given by
	 * ConstraintMatcher. Used for example for the non-uniform T profile.
	 */
	private static class AdjustedConstraintMatcher extends ConstraintMatcher
	{
		private AdjustedConstraintMatcher(ParametricProfileTypes type,
				EdgeConstraint[] constraints, int xIndex, int yIndex, double scaleX, double scaleY)
		{
			super(type, constraints, xIndex, yIndex, scaleX, scaleY);
		}

		@Override
		protected Number[] computeParameters()
		{
			Number[] paramValues = super.computeParameters();
			// Slot 0 gains the length of edge 3, and slot 9, the difference of edges 6 and 2, is
			// halved.
			if (paramValues[0] != null)
			{
				paramValues[0] = paramValues[0].doubleValue() + this.constraints[3].length;
			}
			if (paramValues[9] != null)
			{
				paramValues[9] = Double.valueOf(0.5D * paramValues[9].doubleValue());
			}

			return paramValues;
		}

		@Override
		protected MVector3d computeOffset(Number[] paramValues)
		{
			MVector3d offset = super.computeOffset(paramValues);
			// The X offset is reduced by the halved slot 9, so the parameters passed in must come
			// from this class's computeParameters.
			offset.setX(offset.getX() - paramValues[9].doubleValue());
			return offset;
		}
	}

	/**
	 * Special profile matcher for circular/round profiles.
	 */
	private static class CircleMatcher extends ProfileMatcher
	{
		protected CircleMatcher()
		{
			super(ParametricProfileTypes.circleProfile);
		}

		@Override
		protected ParametricProfile convert(String name, Matrix4d basePlane, Vector3d[] verticesNode)
		{
			if (verticesNode.length < 13)
			{
				return null;
			}

			final MVector3d center = MVector3d.create();
			if (!CircleUtils.isCircular(verticesNode, center))
			{
				return null;
			}

			// The radius is measured from the first vertex to the centre before the centre is
			// moved by basePlane, so it stays in input coordinates.
			double radius = verticesNode[0].getDistance(center);
			if (basePlane != null)
			{
				center.set(basePlane.getTransformed(center));
			}

			MMatrix4d localX = MMatrix4d.create();
			// The circle placement is a translation only, with no rotation.
			localX.setTranslation(center);

			Number[] paramValues = { radius };
			return ProfileFactory.createProfile(name, localX, this.type, paramValues);
		}
	}

	/**
	 * The method to do the conversion.
	 * @return the matching parametric profile or null if matching failed
	 */
	public static ParametricProfile convert(String name, Matrix4d basePlane,
			MVector3d[] verticesNode, Vector3d[][] verticesHoles)
	{
		ParametricProfile ret = null;

		// Any hole, or any vertex off the plane, rules out conversion.
		if (!isNullOrEmpty(verticesHoles) || !isPlanar(verticesNode, basePlane))
		{
			return null;
		}

		MVector3d[] verticesWithDirection = verticesNode;

		//Assuming vertices are in XY plane.
		if (!MPolygon2d.create(Vector2d.to2dVectors(Arrays.asList(verticesWithDirection)))
				.isCounterClockwise())
		{
			// The reversal changes the caller's array in place, since verticesWithDirection is the
			// same array.
			ArrayUtils.reverse(verticesWithDirection);
		}

		int i = 0;
		// The first matcher returning non-null wins, so for six- and eight-edge loops the uniform
		// L and T matchers are tried before their non-uniform forms.
		while (i < MATCHERS.length && ret == null)
		{
			ret = MATCHERS[i].convert(name, basePlane, verticesWithDirection);
			i++;
		}

		return ret;
	}

	private static boolean isNullOrEmpty(Vector3d[][] verticesHoles)
	{
		return verticesHoles == null || verticesHoles.length == 0;
	}

	private static boolean isPlanar(MVector3d[] verticesNode, Matrix4d basePlane)
	{
		MVector3d transformedVertex = MVector3d.create();
		for (int i = 0; i < verticesNode.length; i++)
		{
			if (basePlane == null)
			{
				transformedVertex.set(verticesNode[i]);
			}
			else
			{
				transformedVertex.set(basePlane.getTransformed(verticesNode[i]));
			}
			// Planarity is an exact test: any non-zero Z after the optional basePlane transform
			// fails, with no tolerance.
			if (transformedVertex.getZ() != 0.0D)
			{
				return false;
			}
		}
		return true;
	}
}
