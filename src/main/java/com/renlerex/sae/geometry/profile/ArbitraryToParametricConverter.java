package com.renlerex.sae.geometry.profile;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Vector3d;

/**
 * This class helps to detect if points and/or inner curves resembles some parametric profile, and if it does,
 * a new parametric profile is created!
 * <p>
 * When converting you need to give points and/or inner curves as input, and additionally provide the name of
 * the profile and its transform matrix.
 * <p>
 * Supported profiles
 * <pre>
 *   Rectangle
 *   Circle
 *   I-profile
 *   L-profile
 *   Non-uniform L-profile
 *   T-profile
 *   Non-uniform T-profile
 * </pre> 
 *
 */
public class ArbitraryToParametricConverter
{
	/**
	 * Data class for defining a profile matching edge. Used for finding all the edges that together form 
	 * a profile while walking the edges of the given polygon.
	 *
	 */
	public static final class ProfileEdge
	{
		//defines that the edge has the same length as this edge or "undefined"
		private final int refEdge;
		//defines that profile inside is at the left side of the coordinate system (vector (x++))
		private final boolean leftSide;
		//the length of the edge is assigned during the execution
		//by filling this you can resolve the parameter value related to this edge.
		private double length = 0;
		/**
		 * A negative value subtracts this edge's length from parameter |paramIndex|, as in -2 and
		 * -9 below. Integer.MAX_VALUE means no parameter.
		 */
		private final int paramIndex;
		
		/**
		 * @param leftSide profile's inside should be at the left side of the traversed edge
		 * @param refEdge length of this edge matches the length of refEdge, or Integer.MAX_VALUE if doesn't match anything.
		 * @param paramIndex which parameter of resulting profile this edge resolves, or Integer.MAX_VALUE if doesn't resolve anything.
		 */
		public ProfileEdge(boolean leftSide, int refEdge, int paramIndex)
		{
			this.leftSide = leftSide;
			this.refEdge = refEdge;
			this.paramIndex = paramIndex;
		}
		
		/**
		 * @return false, if refEdge != MAX_VALUE and lengths of this edge and its reference edge doesn't match.
		 */
		private boolean lengthMatches(ProfileEdge[] edges)
		{
			// Lengths count as equal when they differ by less than 0.1.
			if (refEdge != Integer.MAX_VALUE)
				return (Math.abs(this.length - edges[refEdge].length) < 0.1);
			else
				return true;
		}
		
		/**
		 * Is this edge perpendicular to previousEdge and side matches the definition of leftSide.
		 * @return false, if two edges can't be transformed to parametric profile.
		 */
		public boolean angleMatches(Point p0, Point p1, Point p2, ProfileEdge previousEdge)
		{
			// Both lengths must already be set for this edge and previousEdge. A cosine within
			// ±0.01 allows about 89.4° to 90.6° between the edges.
			double cos = GeomUtils2D.dot(p0, p1, p1, p2)/this.length/previousEdge.length;
			if (cos < -0.01 || cos > 0.01) return false;
			
			Point projection = new Point();
			GeomUtils2D.projectPointOnLine(p2, p0, p1, projection);
			// p2 projected onto the line p0-p1 must fall within 0.5 of p1. The test compares the
			// squared distance with 0.25.
			if (GeomUtils2D.lengthSquared(p1, projection) < 0.5*0.5)
			{
				if (leftSide)
					return GeomUtils2D.isLeftSide(p0, p1, p2);
				else
					return GeomUtils2D.isRightSide(p0, p1, p2);
			}
			
			return false;
		}

		/**
		 * Recalculates length based on the two point given as arguments.
		 */
		public void setLength(Point p0, Point p1)
		{
			this.length = GeomUtils2D.length(p0, p1);
		}
	}
	
	/**
	 * Each table lists edges in walking order around a counter-clockwise outline. refEdge and
	 * paramIndex refer to positions in the same table. Matching writes lengths into these shared
	 * static entries.
	 */
	private static final ProfileEdge[] rectangleEdges = {
		new ProfileEdge(true, Integer.MAX_VALUE, 0),
		new ProfileEdge(true, Integer.MAX_VALUE, 1),
		new ProfileEdge(true, 0, Integer.MAX_VALUE),
		new ProfileEdge(true, 1, Integer.MAX_VALUE)
	};
	
	private static final ProfileEdge[] tEdges = {
		new ProfileEdge(true, Integer.MAX_VALUE, 2),
		new ProfileEdge(true, Integer.MAX_VALUE, 0),
		new ProfileEdge(false, Integer.MAX_VALUE, Integer.MAX_VALUE),
		new ProfileEdge(true, Integer.MAX_VALUE, 0),
		new ProfileEdge(true, Integer.MAX_VALUE, 1),
		new ProfileEdge(true, 3, 3),
		new ProfileEdge(true, 2, Integer.MAX_VALUE),
		new ProfileEdge(false, 1, Integer.MAX_VALUE)
	};

	private static final ProfileEdge[] nonUniformTEdges = {
		new ProfileEdge(true, Integer.MAX_VALUE, 2),
		new ProfileEdge(true, Integer.MAX_VALUE, 0),
		new ProfileEdge(false, Integer.MAX_VALUE, -9),
		new ProfileEdge(true, Integer.MAX_VALUE, 4),
		new ProfileEdge(true, Integer.MAX_VALUE, 1),
		new ProfileEdge(true, Integer.MAX_VALUE, 3),
		new ProfileEdge(true, Integer.MAX_VALUE, 9),
		new ProfileEdge(false, Integer.MAX_VALUE, Integer.MAX_VALUE)
	};

	private static final ProfileEdge[] lEdges = {
		new ProfileEdge(true, Integer.MAX_VALUE, 1),
		new ProfileEdge(true, Integer.MAX_VALUE, 2),
		new ProfileEdge(true, Integer.MAX_VALUE, Integer.MAX_VALUE),
		new ProfileEdge(false, Integer.MAX_VALUE, Integer.MAX_VALUE),
		new ProfileEdge(true, 1, Integer.MAX_VALUE),
		new ProfileEdge(true, Integer.MAX_VALUE, 0)
	};
	
	private static final ProfileEdge[] nonUniformLEdges = {
		new ProfileEdge(true, Integer.MAX_VALUE, 1),
		new ProfileEdge(true, Integer.MAX_VALUE, 3),
		new ProfileEdge(true, Integer.MAX_VALUE, Integer.MAX_VALUE),
		new ProfileEdge(false, Integer.MAX_VALUE, Integer.MAX_VALUE),
		new ProfileEdge(true, Integer.MAX_VALUE, 2),
		new ProfileEdge(true, Integer.MAX_VALUE, 0)
	};

	private static final ProfileEdge[] iEdges = {
		new ProfileEdge(true, Integer.MAX_VALUE, 0),
		new ProfileEdge(true, Integer.MAX_VALUE, 1),
		new ProfileEdge(true, Integer.MAX_VALUE, Integer.MAX_VALUE),
		new ProfileEdge(false, Integer.MAX_VALUE, 1),
		new ProfileEdge(false, 2, -2),
		new ProfileEdge(true, 1, 1),
		new ProfileEdge(true, Integer.MAX_VALUE, 2),
		new ProfileEdge(true, 1, Integer.MAX_VALUE),
		new ProfileEdge(true, Integer.MAX_VALUE, -2),
		new ProfileEdge(false, 3, Integer.MAX_VALUE),
		new ProfileEdge(false, 2, Integer.MAX_VALUE),
		new ProfileEdge(true, 1, 3)
	};

	/**
	 * The first matcher that returns a profile wins. L comes before non-uniform L and T before
	 * non-uniform T, because each pair has the same edge count. The circle is tried last.
	 */
	private static final ProfileMatcher[] matchers = {
		new EdgeMatcher(ParametricProfileTypes.RECTANGLE_PROFILE, rectangleEdges, 0, 1, 0.5, 0.5),
		new EdgeMatcher(ParametricProfileTypes.L_PROFILE, lEdges, 1, 0, 0.5, 0.5),
		new EdgeMatcher(ParametricProfileTypes.NON_UNIFORM_L_PROFILE, nonUniformLEdges, 1, 0, 0.5, 0.5),
		new EdgeMatcher(ParametricProfileTypes.T_PROFILE, tEdges, 2, 0, 0.5, 0.5),
		new NonUniformTMatcher(ParametricProfileTypes.NON_UNIFORM_T_PROFILE, nonUniformTEdges, 2, 0, 0.5, 0.5),
		new EdgeMatcher(ParametricProfileTypes.I_PROFILE, iEdges, 0, 1, 0.5, 0.5),
		new CircleMatcher()
	};
	
	/**
	 * Detects if given points/innerCurves matches any parametric profile.
	 */
	public static ParametricProfile convert(String profileName, TransformationMatrix matrix, Point[] points, Point[][] innerCurves)
	{
		ParametricProfile result = null;
		// Only outlines with no holes and with every point at z = 0 after the matrix are
		// converted; anything else gives null.
		if (noInnerCurves(innerCurves) && isPlanar(points, matrix))
		{
			// The edge tables assume counter-clockwise order, so leftSide only holds after this
			// reversal.
			if (!GeomUtils2D.isCounterClockWise(points))
			{
				points = GeomUtils.reversePolyline(points);
			}
			
			for (int i = 0; i < matchers.length && result == null; i++)
			{
				result = matchers[i].convert(profileName, matrix, points);
			}
		}
		
		return result;
	}
	
	private static boolean noInnerCurves(Point[][] innerCurves)
	{
		return innerCurves == null || innerCurves.length == 0; 
	}

	private static boolean isPlanar(Point[] points, TransformationMatrix matrix)
	{
		Point p = new Point();
		
		for (int i = 0; i < points.length; i++)
		{
			if (matrix == null)
				p = points[i];
			else
				matrix.transform(points[i], p);
			// z must be exactly 0.0; no tolerance is applied.
			if (p.z != 0.0)
				return false;
		}
		
		return true;
	}

	@ExtensionInterface
	protected static abstract class ProfileMatcher
	{
		protected final ParametricProfileTypes type;
		
		protected ProfileMatcher(ParametricProfileTypes type)
		{
			this.type = type;
		}

		/**
		 * Returns a new parametric profile if matching profile was found from the polygonal profile, otherwise null.
		 */
		protected abstract ParametricProfile convert(String profileName, TransformationMatrix matrix, Point[] points);
	}
	
	/**
	 * Matches circular outlines to CIRCLE_PROFILE.
	 */
	private static class CircleMatcher extends ProfileMatcher
	{
		protected CircleMatcher()
		{
			super(ParametricProfileTypes.CIRCLE_PROFILE);
		}
		
		@Override
		protected ParametricProfile convert(String profileName, TransformationMatrix matrix, Point[] points)
		{
			// Outlines with fewer than 13 points are never taken as circles.
			if (points.length < 13)
				return null;
			
			Point centerPt = new Point();
			if (!GeomUtils.isCircle(points, centerPt)) return null;
			
			// The radius is measured before the centre is transformed, so both values are in
			// untransformed coordinates.
			double radius = points[0].distance(centerPt);
			
			if (matrix != null)
				matrix.transform(centerPt);
	
			Vector3d paramTranslation = new Vector3d(centerPt);
			TransformationMatrix paramTransform = new TransformationMatrix();
			paramTransform.setTranslation(paramTranslation);
			
			Number[] parameters = { radius };
			return ProfileFactory.createProfile(profileName, paramTransform, this.type, parameters);
		}
	}

	/**
	 * Used for all profiles having N edges that can be resolved by matching N edges of arbitrary profile.
	 */
	private static class EdgeMatcher extends ProfileMatcher
	{
		protected final ProfileEdge[] edges;
		//To find the origin of the parametric profile in its local coordinates, use following items 
		protected final int widthIndex;
		protected final int heightIndex;
		protected final double xScale;
		protected final double yScale;
		
		private EdgeMatcher(ParametricProfileTypes type, ProfileEdge[] edges, int widthIndex, int heightIndex, double xScale, double yScale)
		{
			super(type);
			
			this.edges = edges;
			this.widthIndex = widthIndex;
			this.heightIndex = heightIndex;
			this.xScale = xScale;
			this.yScale = yScale;
		}
		
		@Override
		protected ParametricProfile convert(String profileName, TransformationMatrix matrix, Point[] points)
		{
			int size = points.length;
			// A closing point that repeats the first point within 0.1 is not counted as a vertex.
			if (points[0].epsilonEquals(points[size - 1],0.1)) size--;
			
			if (size != edges.length)
				return null;
			
			Point p0 = new Point();
			Point p1 = new Point();
			Point p2 = new Point();
			
			ProfileEdge previousEdge = null;
			boolean resolved = false;
			double rotationAngle = 0.0;
			Vector3d translationOfOrigo = new Vector3d();
			// Each start vertex from 0 to size-1 is tried as the table's edge 0. The vertex
			// after startFrom wraps around to 0 below.
			for (int startFrom = 0; startFrom < size && !resolved; startFrom++)
			{
				resolved = true;
				
				for (int offset = 0; offset < size && resolved; offset++)
				{
					int tmp = (offset + startFrom) % size; 
					int i0 = tmp;
					int i1 = (i0 + 1) % size;
					
					p1.set(points[i0]);
					p2.set(points[i1]);
					if (matrix != null)
					{
						matrix.transform(p1);
						matrix.transform(p2);
					}
					
					ProfileEdge currentEdge = edges[offset];
					currentEdge.setLength(p1, p2);
					
					if (!currentEdge.lengthMatches(edges)) { resolved = false; break; }
					
					if (offset == 0)
					{
						// For the first edge, the previous edge is the table's last edge, measured
						// from the vertex before i0.
						p0.set(points[(size + i0 - 1) % size]);
						if (matrix != null)
							matrix.transform(p0);
						previousEdge = edges[size - 1];
						previousEdge.setLength(p0, p1);
					}
					if (!currentEdge.angleMatches(p0, p1, p2, previousEdge)) { resolved = false; break; }
					
					// The rotation and origin are taken from the start vertex only after every
					// edge has matched.
					if (offset == size - 1)
					{
						p1.set(points[startFrom]);
						p2.set(points[(startFrom + 1) % size]);
						
						// For example, a first edge from (0,0) to (0,10) gives π/2.
						rotationAngle = Math.atan2(p2.y - p1.y, p2.x - p1.x);
						translationOfOrigo.set(points[startFrom]);
					}
					
					p0.set(p1);
					previousEdge = currentEdge;
				}
			}
			
			if (!resolved) return null;
			
			//parameter translation 
			Number[] parameters = collectParameters();
			TransformationMatrix paramTransform = new TransformationMatrix();
			paramTransform.rotZ(rotationAngle);
			// The offset is rotated with the profile and then added to the start vertex. For
			// example, a 200 × 100 rectangle with scales 0.5 gets (100, 50) before rotation.
			Vector3d offsetVector = translationFor(parameters);
			paramTransform.transform(offsetVector);
			offsetVector.add(translationOfOrigo);
			paramTransform.setTranslation(offsetVector);
			return ProfileFactory.createProfile(profileName, paramTransform, this.type, parameters);
		}
		
		protected Number[] collectParameters()
		{
			// Every |paramIndex| in a table must be below the type's parameter count. Parameters
			// that no edge resolves stay null.
			Number[] parameters = new Number[this.type.getParameterCount()];
			for (int i = 0; i < edges.length; i++)
			{
				int index = Math.abs(edges[i].paramIndex);
				if (edges[i].paramIndex != Integer.MAX_VALUE)
				{
					double sign = edges[i].paramIndex < 0 ? -1.0 : 1.0;
					double length = sign * edges[i].length;
					if (parameters[index] == null)
						parameters[index] = length;
					else
						parameters[index] = parameters[index].doubleValue() + length;
				}
			}
			return parameters;
		}
		
		protected Vector3d translationFor(Number[] parameters)
		{
			Vector3d result = new Vector3d();
			result.x = xScale * parameters[widthIndex].doubleValue();
			result.y = yScale * parameters[heightIndex].doubleValue();
			
			return result;
		}
		
		@Override
		public String toString()
		{
			return type.toString();
		}
	}
	
	/**
	 * Used for converting some non-uniform T-profiles. {@link EdgeMatcher} has something that makes it possible to parse I- and uniform T-profiles 
	 * for as well. However that doesn't work for some non-uniform T profiles.
	 */
	private static class NonUniformTMatcher extends EdgeMatcher
	{
		private NonUniformTMatcher(ParametricProfileTypes nonUniformTProfile,
			ProfileEdge[] nonUniformTEdges, int widthIndex, int heightIndex, double xScale, double yScale)
		{
			super(nonUniformTProfile, nonUniformTEdges, widthIndex, heightIndex, xScale, yScale);
		}
		
		@Override
		protected Number[] collectParameters()
		{
			// Parameter 0 becomes edge 1 + edge 3. Parameter 9 becomes (edge 6 − edge 2) / 2, so
			// the type must have at least ten parameters.
			Number[] parameters = super.collectParameters();
			//if p[0] != null, top edges of nonuniform profile are separated
			if (parameters[0] != null)
				parameters[0] = parameters[0].doubleValue() + edges[3].length;
			//T-part is offset from the center of the top edge 
			if (parameters[9] != null)
				parameters[9] = 0.5*parameters[9].doubleValue();

			return parameters;
		}
		
		@Override
		protected Vector3d translationFor(Number[] parameters)
		{
			// The origin is shifted left by parameter 9 after the base offset of half the width
			// and height.
			Vector3d result = super.translationFor(parameters);
			//this one shifts the origin so that it is pretty good for this profile
			result.x -= parameters[9].doubleValue();
			
			return result;
		}
	}
}
