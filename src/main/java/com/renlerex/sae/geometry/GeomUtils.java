package com.renlerex.sae.geometry;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Provides useful geometry methods.
 */
@SuppressWarnings({"checkstyle:designforextension", "checkstyle:hiddenfield", "checkstyle:finalparameters"})
@ExtensionInterface
public final class GeomUtils
{
	public static final double EPSILON = 1.0;

	private static final Vector3d rayUp = new Vector3d(0.0, 0.0, 1.0);

	/**
	 * This value is public and mutable and is read by pointsCoincide3d and pointsCoincide2d, so
	 * changing it affects every caller.
	 */
	public static double epsilon = EPSILON;

	/**
	 * Shared scratch for projectPointOnLine, which is synchronized so that concurrent calls do not
	 * overwrite it.
	 */
	private static Vector3d lineDirection = new Vector3d();
	private static Vector3d scratchVector2 = new Vector3d();

	 private static final Vector3d zAxis = new Vector3d( 0.0, 0.0, 1.0 );
	 private static final Vector3d xAxis = new Vector3d( 1.0, 0.0, 0.0 );

	/**
	 * The fixed 20 slots cap segmentPolygonIntersect3d at 20 polygon points; more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Vector3d[] scratchVectors = new Vector3d[20];

	private static final Vector3d segmentDirection = new Vector3d();
	private static final Vector3d pointOffset = new Vector3d();

	public static int fills = 0;

	private static Vector3d angleVecA = new Vector3d(1.0, 0.0, 0.0);
	private static Vector3d angleVecB = new Vector3d(1.0, 0.0, 0.0);
	private static Vector3d crossResult = new Vector3d(1.0, 0.0, 0.0);
	private static final Point3d pointBuffer = new Point3d();

	private static Vector3d normalBuffer = new Vector3d();
	private static Vector3d projectionBuffer = new Vector3d();
	private static Vector3d segmentVector = new Vector3d();

	public static final int CIRCLE_POINTS = 31;
	public static final double MIN_ARC_DISTANCE = 4.0;

	private static final WeakHashMap<Thread, ArrayList> threadWorkLists = new WeakHashMap<>();
	private static final WeakHashMap<Thread, ArrayList> threadResultLists = new WeakHashMap<>();
	private static final Point[][] emptySegments = new Point[0][0];

	private static Vector3d firstEdge = new Vector3d();
	private static Vector3d secondEdge = new Vector3d();
	private static Vector3d edgeNormal = new Vector3d();
	private static Vector3d planeAxisU = new Vector3d();
	private static Vector3d planeAxisV = new Vector3d();
	private static Vector3d planeOffset = new Vector3d();
	private static final Vector3d workVector = new Vector3d();
	private static final Vector3d workNormal = new Vector3d();
	private static final Vector3d workCross = new Vector3d();
	private static final Point3d workPoint = new Point3d();

	public static final Vector3d Z_VEC = new Vector3d(0.0, 0.0, 1.0);
	public static final Vector3d Y_VEC = new Vector3d(0.0, 1.0, 0.0);
	public static final Vector3d X_VEC = new Vector3d(1.0, 0.0, 0.0);

	private GeomUtils()
	{
	}

	/**
	 * The box is computed once from the three vertices. The vertices are held by reference, so
	 * later changes to them do not update min and max.
	 */
	private static final class TriangleBounds
	{
		private final Point min = new Point();
		private final Point max = new Point();
		private final Point vertex1;
		private final Point vertex2;
		private final Point vertex3;

		TriangleBounds( Point vertex1, Point vertex2, Point vertex3 )
		{
			this.vertex1 = vertex1;
			this.vertex2 = vertex2;
			this.vertex3 = vertex3;

			getTriangleBox( vertex1, vertex2, vertex3, this.min, this.max);
		}

		@Override
		public String toString()
		{
			return min.toString()+" -> "+ max.toString();
		}
	}

	private static class WeightedDirection
	{
		private double weight = 0.0;
		private final Vector3d vector;

		private WeightedDirection(Vector3d initial)
		{
			// The initial vector is copied, so later changes to the caller's vector do not affect
			// this direction.
			this.vector = new Vector3d(initial);
		}
	}

	/**
	 * Projects a point on a line. The boolean flag determines whether
	 * the projected point is restricted to lie between the points
	 * @param pointToProject the point to project onto the line
	 * @param a a point on the line
	 * @param b another point on the line
	 * @param projectedPoint field in which the projected point will be stored
	 * @param extend if true, the point may lie beyond the line
	 * @return true if successful, false if the points coincide
	 */
	public static synchronized boolean projectPointOnLine(
							Tuple3d pointToProject,
							Tuple3d a,
							Tuple3d b,
							Tuple3d projectedPoint,
							boolean extend )
	{
		// Points within 1e-4 per coordinate count as coincident. On any false return
		// projectedPoint is left untouched.
		if ( a.epsilonEquals( b, 1.0e-4) )
			return( false );
		lineDirection.sub( b, a );
		double denominator = lineDirection.lengthSquared();
		if ( denominator == 0.0 )
			return( false );
		scratchVector2.sub( pointToProject, a );
		// u is 0 at a and 1 at b. Example: a=(0,0,0), b=(10,0,0), point (3,5,0) gives u=30/100=0.3
		// and the projection (3,0,0).
		double u = (lineDirection.dot( scratchVector2 ))/denominator;

		if ( !extend && ((u < 0.0) || (u > 1.0)) )
			return( false );

		projectedPoint.scaleAdd( u, lineDirection, a );
		return( true );
	}

	/**
	 * @param pointToProject Point3d to project to plane
	 * @param planePoint1 Point3d on plane
	 * @param planeNormal the plane normal
	 * @param projectedPoint field in which to store the projected point
	 */
	public static boolean projectPointOnPlane(
							Point3d pointToProject ,
							Point3d planePoint1 ,
							Vector3d planeNormal ,
							Point3d projectedPoint ) {
		// The normal must be unit length (squared length within 1e-5 of 1); otherwise false is
		// returned and projectedPoint is not written. Example: normal (0,0,1), plane point
		// (0,0,1), point (2,3,5) gives offset 4 and the result (2,3,1).
		if (Math.abs( planeNormal.lengthSquared()-1.0)>1.0e-5 )
			return( false );

		Vector3d lengthVec = new Vector3d(
							pointToProject.x - planePoint1.x ,
							pointToProject.y - planePoint1.y,
							pointToProject.z - planePoint1.z );


		Vector3d offset = new Vector3d( planeNormal );
		offset.scale( planeNormal.dot( lengthVec ) );
		projectedPoint.setX( pointToProject.x - offset.x );
		projectedPoint.setY( pointToProject.y - offset.y );
		projectedPoint.setZ( pointToProject.z - offset.z );
		return( true );

	}
	public static boolean pointIsAbovePlane( Point p, Point o, Vector3d n )
	{
		Point3d q = new Point3d();
		// The result flag is ignored. If n is not unit length q stays at the origin, and p.z is
		// compared against 0.
		projectPointOnPlane(p,o,n,q);
		return( p.z > q.z );
	}

	public static synchronized Point[][] dropPolylineOnSegment( Point[] polyline, Point p1, Point p2, double thresholdDropDistance, double minLength )
	{
		return dropPolylineOnSegment( polyline, p1, p2, thresholdDropDistance, minLength, false );
	}

	/**
	 * Returns null when p1-p2 is shorter than minLength, when the polyline has fewer than 2
	 * points, or when no segment qualifies. Otherwise it returns pairs of points on the p1-p2
	 * line.
	 */
	public static synchronized Point[][] dropPolylineOnSegment( Point[] polyline, Point p1, Point p2,
			double thresholdDropDistance, double minLength, boolean antiparallelOnly )
	{
		double minLength2 = minLength * minLength;
		double tolerance2 = thresholdDropDistance * thresholdDropDistance;

		double length2 = p1.distanceSquared( p2 );
		if ( length2 < minLength2 || polyline.length < 2 )
			return( null );

		ArrayList result = new ArrayList( 3 );
		Point test1 = new Point();
		Point test2 = new Point();

		Vector3d directionTemp = new Vector3d();
		directionTemp.sub( p2, p1 );
		directionTemp.normalize();
		Vector3d dirSegTemp = new Vector3d();

		boolean polygonClosed = GeomUtils2D.isClosedPolygon( polyline );
		// For a closed polyline the repeated last point starts no segment. For an open one the
		// modulo at the next step wraps the final index to 0, which adds a segment from the last
		// point back to the first.
		int segCount = polyline.length - ( polygonClosed ? 1 : 0 );
		for ( int i = 0; i < segCount; i++ )
		{
			boolean good = false;
			Point s1 = polyline[ i ];
			Point s2 = polyline[ ( i + 1 ) % polyline.length ];


			double otherLength2 = s1.distanceSquared( s2 );
			boolean antiparallel = true;

			if ( antiparallelOnly )
			{
				dirSegTemp.sub( s2, s1 );
				dirSegTemp.normalize();

				// The unit directions must point more than 90 degrees apart; a perpendicular
				// segment (dot 0) is rejected.
				antiparallel = directionTemp.dot( dirSegTemp ) < 0.0;
			}

			if ( antiparallel )
			{
				// The shorter segment is dropped onto the longer one. In this branch the first
				// four checks only test that p1 and p2 lie within tolerance of the s1-s2 line. The
				// last two calls then overwrite test1 and test2, so the stored pair is always s1
				// and s2 projected onto the p1-p2 line.
				if ( length2 < otherLength2 )
				{
					if (
						// both projections succeed and exist within tolerance of target segment
							projectPointOnLine( p1, s1, s2, test1, true ) &&
							projectPointOnLine( p2, s1, s2, test2, true ) &&
							p1.distanceSquared( test1 ) < tolerance2 &&
							p2.distanceSquared( test2 ) < tolerance2 &&


							// both other segment endpoints project onto target segment
							projectPointOnLine( s1, p1, p2, test1, true ) &&
							projectPointOnLine( s2, p1, p2, test2, true ) )
						good = true;
				} else
				{
					// Here s1-s2 is no longer than p1-p2, and both of its endpoints must lie
					// within thresholdDropDistance of the p1-p2 line. Projections use extend, so
					// they may fall beyond p1 or p2.
					if (
						// both projections succeed and exist within tolerance of target segment
							projectPointOnLine( s1, p1, p2, test1, true ) &&
									projectPointOnLine( s2, p1, p2, test2, true ) &&
									s1.distanceSquared( test1 ) < tolerance2 &&
									s2.distanceSquared( test2 ) < tolerance2
							) good = true;
				}
				if ( good )
				{
					// test range
					if ( test1.distanceSquared( test2 ) >= minLength2 )
					{
						result.add( new Point[] { new Point( test1 ), new Point( test2 ) } );
					}
				}
			}
		}

		if ( result.size() == 0 )
			return null;
		else
			return (Point[][]) result.toArray( new Point[ result.size() ][] );
	}

	/**
	 * Follows the same rules as dropPolylineOnSegment. Only indices 0 and 1 of each list entry are
	 * read.
	 */
	public static Point[][] dropSegmentsOnSegment( List<Point[]> segments, Point p1, Point p2,
			double thresholdDropDistance, double minLength, boolean antiparallelOnly )
	{
		double minLength2 = minLength * minLength;
		double tolerance2 = thresholdDropDistance * thresholdDropDistance;

		double length2 = p1.distanceSquared( p2 );
		if ( length2 < minLength2 || segments.isEmpty() )
			return null;

		ArrayList<Point[]> result = new ArrayList<>( 3 );
		Point test1 = new Point();
		Point test2 = new Point();

		Vector3d directionTemp = new Vector3d();
		directionTemp.sub( p2, p1 );
		directionTemp.normalize();
		Vector3d dirSegTemp = new Vector3d();

		for ( int i = 0; i < segments.size(); i++ )
		{
			boolean good = false;
			Point s1 = segments.get( i )[ 0 ];
			Point s2 = segments.get( i )[ 1 ];


			double otherLength2 = s1.distanceSquared( s2 );
			boolean antiparallel = true;

			if ( antiparallelOnly )
			{
				dirSegTemp.sub( s2, s1 );
				dirSegTemp.normalize();

				antiparallel = directionTemp.dot( dirSegTemp ) < 0.0;
			}

			if ( antiparallel )
			{
				if ( length2 < otherLength2 )
				{
					if (
						// both projections succeed and exist within tolerance of target segment
							projectPointOnLine( p1, s1, s2, test1, true ) &&
							projectPointOnLine( p2, s1, s2, test2, true ) &&
							p1.distanceSquared( test1 ) < tolerance2 &&
							p2.distanceSquared( test2 ) < tolerance2 &&


							// both other segment endpoints project onto target segment
							projectPointOnLine( s1, p1, p2, test1, true ) &&
							projectPointOnLine( s2, p1, p2, test2, true ) )
						good = true;
				} else
				{
					if (
						// both projections succeed and exist within tolerance of target segment
							projectPointOnLine( s1, p1, p2, test1, true ) &&
									projectPointOnLine( s2, p1, p2, test2, true ) &&
									s1.distanceSquared( test1 ) < tolerance2 &&
									s2.distanceSquared( test2 ) < tolerance2
							) good = true;
				}
				if ( good )
				{
					// test range
					if ( test1.distanceSquared( test2 ) >= minLength2 )
					{
						result.add( new Point[] { new Point( test1 ), new Point( test2 ) } );
					}
				}
			}
		}

		if ( result.size() == 0 )
			return null;
		else
			return result.toArray( new Point[ result.size() ][] );
	}

	@Deprecated
	private static boolean pointsCoincide3d( Tuple3d p1, Tuple3d p2 )
	{
		if ( p1 == null || p2 == null )
			return( false );
		// Null never coincides with anything. The squared distance is compared with the squared
		// global epsilon.
		return( distanceSquared( p1, p2 ) < epsilon*epsilon );
	}

	private static boolean pointsCoincide2d( Tuple3d p1, Tuple3d p2 )
	{
		if ( p1 == null || p2 == null )
			return( false );
		return( distanceSquared2d( p1, p2 ) < epsilon*epsilon );
	}

	/**
	 * Loops with fewer than two elements are left unchanged. The appended end is a fresh copy of
	 * the start, kept as a Point when the start is one, so the two ends are not shared.
	 */
	public static void toClosedPolygon( Vector loop, double tolerance )
	{
		// check if closed, if not, close it
		if ( loop.size() >= 2 )
		{
			Tuple3d start = (Tuple3d) loop.firstElement();
			Tuple3d end = (Tuple3d) loop.lastElement();
			if ( !start.epsilonEquals(end, tolerance) )
			{
				Tuple3d newEnd = null;
				if ( start instanceof Point )
					newEnd = new Point( start );
				else
					newEnd = new Point3d( start );
				loop.add( newEnd );
			}
		}
	}


	/**
	 * Returns 'd' for a null normal, 'o' when the segment misses the plane span or the point falls
	 * outside, 'v' near a vertex and 'f' inside. It is synchronized because it writes the shared
	 * scratchVectors.
	 */
	@Deprecated
	public static synchronized char segmentPolygonIntersect3d( Tuple3d start, Tuple3d end,
			Tuple3d[] polygonPoints, Vector3d normal, Tuple3d intersectionPoint )
	{
		if ( scratchVectors[ 0 ] == null )
		{
			for ( int i = 0; i < scratchVectors.length; i++ )
			{
				scratchVectors[ i ] = new Vector3d();
			}
		}

		if ( normal == null )
		{
			return( 'd' );
		}
		double d = -normal.x * polygonPoints[ 0 ].x
					- normal.y * polygonPoints[ 0 ].y
					- normal.z * polygonPoints[ 0 ].z;

		double denom = normal.x * ( end.x - start.x )
				+ normal.y * ( end.y - start.y )
				+ normal.z * ( end.z - start.z );
		if ( denom == 0.0 )
			return( 'o' );

		// t is the crossing parameter along start->end, and both endpoints are excluded. Example:
		// start z=0, end z=10, plane z=4 with normal (0,0,1) gives d=-4, denom=10, t=0.4.
		double t = -( d + normal.x * start.x + normal.y * start.y
				+ normal.z * start.z ) / denom;


		if ( ( t <= 0.0 ) || ( t >= 1.0 ) )
		{
			return( 'o' );
		}

		Point3d interPt = new Point3d();
		interPt.x = start.x + t * ( end.x - start.x );
		interPt.y = start.y + t * ( end.y - start.y );
		interPt.z = start.z + t * ( end.z - start.z );

		// intersectionPoint is written before the inside test, so it is also set when 'v' or 'o'
		// is returned below.
		intersectionPoint.set(interPt);

		// see if the intersection point is interior.
		for ( int i = 0; i < polygonPoints.length; i++ )
		{
			if ( polygonPoints[ i ].epsilonEquals( interPt, 1.0e-3 ) )
				return( 'v' );

			scratchVectors[ i ].x = polygonPoints[ i ].x - interPt.x;
			scratchVectors[ i ].y = polygonPoints[ i ].y - interPt.y;
			scratchVectors[ i ].z = polygonPoints[ i ].z - interPt.z;
			scratchVectors[ i ].normalize();
		}

		// The angles between directions to consecutive vertices sum to 360 degrees only when the
		// point lies inside the polygon; the tolerance is 1e-6 degrees.
		double sum = 0.0, value, maximum = 0.0;

		for ( int i = 0; i < polygonPoints.length - 1; i++ )
		{
			value = scratchVectors[ i ].x * scratchVectors[ i + 1 ].x + scratchVectors[ i ].y
					* scratchVectors[ i + 1 ].y + scratchVectors[ i ].z * scratchVectors[ i + 1 ].z;

			// Rounding can push the dot product of two unit vectors just past +-1, where acos
			// returns NaN.
			if ( value > 1.0 )
				value = 1.0;
			if ( value < -1.0 )
				value = -1.0;

			value = Math.acos( value );
			if ( Math.abs( value ) > maximum )
			{
				maximum = Math.abs( value );
			}
			sum += value;
		}

		// This is the closing pair, from the last vertex back to the first.
		value = scratchVectors[ ( polygonPoints.length - 1 ) ].x * scratchVectors[ 0 ].x
				+ scratchVectors[ ( polygonPoints.length - 1 ) ].y * scratchVectors[ 0 ].y
				+ scratchVectors[ ( polygonPoints.length - 1 ) ].z * scratchVectors[ 0 ].z;

		if ( value > 1.0 )
			value = 1.0;
		if ( value < -1.0 )
			value = -1.0;

		value = Math.acos( value );

		if ( Math.abs( value ) > maximum )
		{
			maximum = Math.abs( value );
		}

		sum += value;

		double degSum = Math.toDegrees( sum );
		if ( Math.abs( degSum - 360.0 ) > 1.0e-06 )
			return( 'o' );

		return( 'f' );


	}

	/**
	 * The same reference, including both null, is equal; one null array is not. Null elements
	 * match only null.
	 */
	public static boolean equals( Tuple3d[] a1, Tuple3d[] a2, double epsilon )
	{
		if ( a1 == a2 )
			return true;


		if ( a1 != null && a2 != null )
		{
			int length = a1.length;
			if ( a2.length != length )
				return false;

			for ( int i = 0; i < length; i++ )
			{
				Tuple3d p1 = a1[ i ];
				Tuple3d p2 = a2[ i ];

				if ( p1 == null ? p2 != null : !p1.epsilonEquals( p2, epsilon ) )
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	public static Tuple3d dropPointOnLine(
		Tuple3d lineStart, Tuple3d lineEnd, Tuple3d point, Tuple3d result )
	{
		return dropPointOnLine( lineStart, lineEnd, point, result, false );
	}
	/**
	 * Drop a point to a line. Returns null if lineStart coincides with lineEnd, or
	 * if the point drops outside (before lineStart or after lineEnd) the line.
	 */
	public static synchronized Tuple3d dropPointOnLine(
		Tuple3d lineStart, Tuple3d lineEnd, Tuple3d point,
		Tuple3d result,	boolean ignoreRange )
	{
		// Returns null if any input is null or lineStart lies within epsilon of lineEnd. Synchronized
		// because segmentDirection and pointOffset are shared.
		if ( lineStart==null || lineEnd==null || point==null )
			return( null );
		if ( pointsCoincide3d( lineStart, lineEnd ) )
			return( null );
		segmentDirection.set(lineEnd);
		segmentDirection.sub(lineStart);

		Tuple3d offsetPoint = lineStart;
		pointOffset.set(point);
		pointOffset.sub(offsetPoint);
		double u = pointOffset.dot(segmentDirection)
					/ segmentDirection.dot(segmentDirection);

		if ( (! ignoreRange) && ((u < 0.0) || (u > 1.0)) )
			return( null );

		pointOffset.scaleAdd(u, segmentDirection, offsetPoint);
		result.set(pointOffset);
		return( result );
	}

	/**
	 * Min and max start at the opposite extremes so the first vertex sets both. An empty array
	 * leaves min greater than max.
	 */
	public static void getBoundingBox( Tuple3d[] vtcs,Tuple3d min, Tuple3d max) {
		min.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		max.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		addToBoundingBox(vtcs, min, max);
	}

	/**
	 * This extends the existing box without resetting it, so it can accumulate several arrays.
	 * Null elements throw.
	 */
	public static void addToBoundingBox( Tuple3d[] vtcs, Tuple3d min, Tuple3d max) {
		Tuple3d vtc=null;
		for (int i=0;i<vtcs.length;i++) {
			vtc=vtcs[i];
			if (vtc.x>max.x)
				max.x=vtc.x;
			if (vtc.y>max.y)
				max.y=vtc.y;
			if (vtc.z>max.z)
				max.z=vtc.z;
			if (vtc.x<min.x)
				min.x=vtc.x;
			if (vtc.y<min.y)
				min.y=vtc.y;
			if (vtc.z<min.z)
				min.z=vtc.z;

		}
	}


	public static void getBoundingBox( Tuple3f[] vtcs,Tuple3f min, Tuple3f max) {
		min.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		max.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		addToBoundingBox( vtcs, min, max);
	}

	public static void addToBoundingBox( Tuple3f[] vtcs, Tuple3f min, Tuple3f max) {
		for (int i=0;i<vtcs.length;i++) {
			if (vtcs[i].x>max.x)
				max.x=vtcs[i].x;
			if (vtcs[i].y>max.y)
				max.y=vtcs[i].y;
			if (vtcs[i].z>max.z)
				max.z=vtcs[i].z;
			if (vtcs[i].x<min.x)
				min.x=vtcs[i].x;
			if (vtcs[i].y<min.y)
				min.y=vtcs[i].y;
			if (vtcs[i].z<min.z)
				min.z=vtcs[i].z;

		}
	}

	/**
	 * Line & plane intersection.
	 *
	 * planePoint1 - a point on the plane
	 * planeNormal - the plane normal
	 * linePoint1 - a point on the line
	 * shiftPoint - defines the line direction: (shiftPoint-linePoint1)
	 *
	 * Using the plane equatation: n*(x-a)=0
	 */
	public static Point linePlaneIntersect3d( Point3d planePoint1, Vector3d planeNormal, Point3d linePoint1,
											  Point3d shiftPoint)
	{
		double x = GeomUtils.dot(planeNormal, linePoint1, shiftPoint);
		if (x != 0.0) {
			double y = GeomUtils.dot(planeNormal, linePoint1, planePoint1) / x;
			// Only crossings between linePoint1 (y=0) and shiftPoint (y=1) are returned, as
			// linePoint1 + y*(shiftPoint-linePoint1).
			if ((y >= 0.0) && (y <= 1.0)) {
				Point p = new Point();
				p.sub(shiftPoint, linePoint1);
				p.scale(y);
				p.add(linePoint1);
				return p;
			} else
				return null;
		}
		else
			return null;
	}

	public static Point linePlaneIntersect3d( Point3d planePoint1, Vector3d planeNormal, Point3d linePoint1,
											  Vector3d lineDirection)
	{
		Point3d shiftPoint = new Point3d(linePoint1);
		shiftPoint.add(lineDirection);
		double x = GeomUtils.dot(planeNormal, linePoint1, shiftPoint);
		if (x != 0.0) {
			double y = GeomUtils.dot(planeNormal, linePoint1, planePoint1) / x;
			// There is no range limit here, but a crossing exactly at linePoint1 (y=0) returns
			// null.
			if (y==0.0)
				return( null );
			else {
				Point p = new Point( lineDirection );
				p.scale( y );
				p.add(linePoint1);
				return p;
			}
		}
		else
			return( null );
	}

	public static boolean isConvex( Tuple3d[] polygonPoints ) {
		if ( polygonPoints.length<3)
			return( false );
		int concaveAngles=0;
		for (int i=0; i<polygonPoints.length;i++) {
			int next=(i+1)%polygonPoints.length;
			int nextNext=(i+2)%polygonPoints.length;

			// This is the z component of the cross product of consecutive edges. Example:
			// (0,0),(1,0),(1,1) gives 1, a left turn. Collinear points give 0 and set no bit.
			double angle = ( polygonPoints[next].x - polygonPoints[i].x ) * ( polygonPoints[nextNext].y - polygonPoints[next].y )
					- ( polygonPoints[next].y - polygonPoints[i].y )* ( polygonPoints[nextNext].x - polygonPoints[next].x );
			if ( angle<0 )
				concaveAngles|=1;
			else if ( angle>0 )
				concaveAngles|=2;
			// Bit 1 marks a right turn and bit 2 a left turn; once both are set the turns are
			// mixed.
			if ( concaveAngles==3 )
				return ( false );
		}
		if (concaveAngles==0)
			return( true );
		return( true );
	}

	/**
	 * @return true if the polygon is specified counterclockwise in the XY plane
	 */
	public static boolean isCounterclockwise( Tuple3d[] polygonPoints)
	{
		int previous, next, i;
		double max = -Double.MAX_VALUE, angle;

		int selected = 0;
		// A closing vertex that repeats the first is left out, so each vertex counts once.
		int length = polygonPoints.length;
		if ( length > 1 && polygonPoints[ 0 ].equals( polygonPoints[ length - 1 ] ) )
			length--;
		// At the vertex with the greatest x the turn must be convex, so its sign gives the
		// orientation. Ties go to the later index.
		for ( i = 0; i < length; i++ )
		{
			if ( polygonPoints[ i ].x >= max )
			{
				max = polygonPoints[ i ].x;
				selected = i;
			}
		}

		angleVecA.set( polygonPoints[ selected ] );
		previous = selected == 0 ? length : selected;
		angleVecA.sub(polygonPoints[previous - 1]);
		next = (selected + 1) % length;
		angleVecB.set(polygonPoints[next]);
		angleVecB.sub(polygonPoints[selected]);
		angle = angleVecA.angle( angleVecB );
		crossResult.cross( angleVecA, angleVecB );

		// Vector3d.angle lies in [0, pi], so the sign comes from the cross product. Collinear
		// neighbours give 0 and return false.
		if ( crossResult.z < 0.0 )
		{
			angle = -angle;
		}

		if ( angle > 0.0 )
		{
			return( true );
		}
		else
		{
			return( false );
		}
	}

	public static boolean pointIsOnLine( Tuple3d lineStart, Tuple3d lineEnd, Tuple3d point)
	{
		return( pointsCoincide3d( point, dropPointOnLine( lineStart, lineEnd, point, pointBuffer) ) );
	}

  // Temporary buffers for calculations
  private static Vector3d canonDir = new Vector3d();

  /**
   * isPointBetweenPoints writes these while holding the class lock. Any other method writing them
   * without that lock would race with it.
   */
  private static Vector3d scratchVector1 = new Vector3d();

  private static Vector3d segment = new Vector3d();

  private static Vector3d polygonNormal = new Vector3d();

  private static final Vector3d assumedNormal = new Vector3d();

  private static final Vector3d scaleOut = new Vector3d();

  /**
   * Even-odd test in the xy plane; z is ignored. Edges join only consecutive entries, so the
   * closing edge counts only when the last point repeats the first. A point on a vertex counts as
   * inside.
   */
  public static boolean pointIsInsidePolygon2d( Tuple3d point, Tuple3d[] polygonPoints )
  {
    // If point coincides with some vertex return true
    for ( int i = 0; i < polygonPoints.length; i++ )
    {
      if ( pointsCoincide2d( point, polygonPoints[i] ) )
      {
        return true;
      }
    }

    // Check if the ray starting at point intersects edges an even or odd
    // number of times
    Vector3d horizontalDirection = new Vector3d( 1.0, 0.001, 0.0 );
    Vector3d point2dupToZ = new Vector3d( point );
    // The direction is tilted off the x axis by 0.001 so the line rarely runs exactly along a
    // horizontal edge. intersectPolyline2d intersects the whole line, on both sides of the point.
    Vector3d[] intersections = intersectPolyline2d( point2dupToZ, horizontalDirection,
                                                    polygonPoints );

    // If there are no intersections the point is outside the polygon.
    if ( intersections == null )
    {
      return false;
    }


    // Count the intersections that lie on the ray, i.e. not left of the point
    long numberIntersect = 0L;

    // The direction has a positive x, so hits with x >= pointX are those on the forward ray.
    double pointX = point.x;
    for ( int i = 0; i < intersections.length; i++ )
    {
      if ( intersections[i].x >= pointX )
      {
        numberIntersect++;
      }
    }

    if ( numberIntersect == 0L )
    {
      return false;
    }
    else if ( numberIntersect % 2L == 1L )
    {
      // If there is an odd number of intersections, the point is
      // inside the polygon.
      return true;
    }
    else
    {
      // Otherwise the point is outside of the polygon.
      return false;
    }
  }

  /**
   * Returns the distance between two points
   */
  public static double distance( Tuple3d p1, Tuple3d p2 )
  {
    double xDiff = p1.x - p2.x;
    double yDiff = p1.y - p2.y;
    double zDiff = p1.z - p2.z;

    return Math.sqrt( xDiff * xDiff + yDiff * yDiff + zDiff * zDiff );
  }

  public static double distanceSquared2d( Tuple3d p1, Tuple3d p2 )
  {
    double xDiff = p1.x - p2.x;
    double yDiff = p1.y - p2.y;

    return xDiff * xDiff + yDiff * yDiff;
  }

  /**
   * Returns the squared distance between two points
   */
  private static double distanceSquared( Tuple3d p1, Tuple3d p2 )
  {
    double xDiff = p1.x - p2.x;
    double yDiff = p1.y - p2.y;
    double zDiff = p1.z - p2.z;

    return xDiff * xDiff + yDiff * yDiff + zDiff * zDiff;
  }

  /**
   * @param direction
   * @param tupleArray
   * @return the index of the tuple in <code>tupleArray</code> that has the greatest dot product
   *         with a Vector3d describing <code>direction</code>.
   */
  static int getExtremeIndex( Vector3d direction, Tuple3d[] tupleArray )
  {
    // To compute a normalized dot product, it is sufficient to make the direction argument a unit
    // vector.
    final Vector3d unitDirection = new Vector3d();
    // Scaling by a positive length does not change which tuple wins. A zero direction makes every
    // dot NaN, no comparison succeeds, and index 0 is returned. An empty array throws.
    unitDirection.normalize( direction );

    final Vector3d tuple = new Vector3d( tupleArray[0] );
    double maxDot = unitDirection.dot( tuple );
    int maxIndex = 0;
    // On ties the lowest index is kept, since only a strictly greater dot replaces it.
    for ( int i = 1; i < tupleArray.length; i++ )
    {
      tuple.set( tupleArray[i] );
      final double dot = unitDirection.dot( tuple );
      if ( dot > maxDot )
      {
        maxDot = dot;
        maxIndex = i;
      }
    }

    return maxIndex;

  }

  /**
   * @param direction
   * @param tupleArray
   * @return the tuple from <code>tupleArray</code> that has the greatest dot product with a
   *         Vector3d describing <code>direction</code>.
   */
  static Tuple3d getExtremeTuple( Vector3d direction, Tuple3d[] tupleArray )
  {
    // Returns the array element itself, not a copy.
    return tupleArray[getExtremeIndex( direction, tupleArray )];
  }

  /**
   * Calculates a point of intersection between a ray and a line segment defined by its two
   * endpoints.
   *
   * Projects everything to the xy plane; the z value is interpolated along the segment.
   *
   * @param pointOnLine point on a line that defines the infinite ray on the line
   * @param rayDirection direction from pointOnLine to a point defining the ray
   * @param point1 one end of the segment
   * @param point2 second end of the segment
   * @return if the intersection exists, returns the intersection point, else returns null
   */
  public static Vector3d intersect2d( Vector3d pointOnLine, Vector3d rayDirection,
                                        Tuple3d point1, Tuple3d point2 )
  {

    // return null if one or more input point values is null
    if ( point1 == null || point2 == null )
    {
      return null;
    }

    // Get coordinates
    double xf = pointOnLine.x;
    double yf = pointOnLine.y;
    Vector3d tempVect = new Vector3d();
    tempVect.add( pointOnLine, rayDirection );
    double xt = tempVect.x;
    double yt = tempVect.y;
    double x1 = point1.x;
    double y1 = point1.y;
    double x2 = point2.x;
    double y2 = point2.y;
    double z1 = point1.z;
    double z2 = point2.z;

    // Compute
    double bottom = ( y2 - y1 ) * ( xt - xf ) - ( x2 - x1 ) * ( yt - yf );
    // Zero for both parallel and collinear lines, so an overlapping collinear segment yields no
    // point.
    if ( bottom == 0 )
    {
      // Lines are parallel
      return null;
    }
    // r is the parameter along the segment, 0 at point1 and 1 at point2. Example: the line through
    // (0,0.5) with direction (1,0) against segment (0,0)-(0,2) gives bottom 2, r = 0.5 / 2 = 0.25,
    // and the point (0,0.5).
    double r = ( ( xt - xf ) * ( yf - y1 ) - ( yt - yf ) * ( xf - x1 ) ) / bottom;
    // Written as a negated range test so that a NaN r is also rejected. Both endpoints are
    // included.
    if ( !( r >= 0 && r <= 1 ) )
    {
      // Out of bounds
      return null;
    }

    // The ray itself is not bounded

    // Linear interpolation along the segment
    return new Vector3d( x1 + r * ( x2 - x1 ), y1 + r * ( y2 - y1 ), z1 + r * ( z2 - z1 ) );

  }

  /**
   * Finds intersection of vector (an infinite ray) and a polyline, which is basically multiple
   * segments.
   *
   * @param pointOnLine point on a line that defines the infinite ray on the line
   * @param rayDirection direction from pointOnLine to a point defining the ray
   * @param polyline
   * @return all intersection points in an array, or null if there are none
   */
  private static Vector3d[] intersectPolyline2d( Vector3d pointOnLine, Vector3d rayDirection,
                                                   Tuple3d[] polyline )
  {
    List<Vector3d> intersections = new ArrayList<Vector3d>();
    Vector3d pt = null;
    // Only consecutive pairs form segments, with no wrap from last to first. A null entry makes
    // intersect2d skip both segments that touch it.
    for ( int i = 0; i < polyline.length - 1; ++i )
    {
      pt = intersect2d( pointOnLine, rayDirection, polyline[i], polyline[i + 1] );
      if ( pt != null )
      {
        intersections.add( pt );
      }
    }
    // pointIsInsidePolygon2d tests for null, not for an empty array, to mean no hit.
    if ( intersections.isEmpty() )
    {
      return null;
    }
    else
    {
      Vector3d[] output = new Vector3d[0];
      return intersections.toArray( output );
    }
  }

  public static Point[] reversePolyline( Point[] polyline )
  {
    int polylineLength = polyline.length;
    Point[] reversedPolyline = new Point[polylineLength];

    for ( int index = 0; index < polylineLength; ++index )
    {
      // Copies references only; the result shares its Point objects with the input.
      reversedPolyline[index] = polyline[( polylineLength - 1 ) - index];
    }

    return reversedPolyline;
  }

  @Deprecated
  public static double polygonAreaXY( Point[] polygon )
  {
    return GeomUtils2D.polygonArea( polygon );
  }

  /**
   * A method to calculate the area of a polygon.
   *
   * @param polygonPoints
   * @return the area of the polygon
   */
  @Deprecated
  public static double polygonArea( Point3d[] polygonPoints )
  {
    return GeomUtils2D.polygonArea( polygonPoints );
  }

  /**
   * This method calculates the polygon area as xy projection.
   *
   * @param polygonPoints
   * @return the area of the polygon
   */
  @Deprecated
  public static double polygonArea2d( Tuple3d[] polygonPoints )
  {
    return GeomUtils2D.polygonArea( polygonPoints );
  }

  /**
   * Calculate the least-squares average of a set of points
   */
  public static void leastSquares( Tuple3d[] p, Tuple3d result )
  {
    // An empty array scales by 1/0, leaving NaN components.
    result.set( 0, 0, 0 );

    for ( int i = 0; i < p.length; i++ )
    {
      result.add( p[i] );
    }

    result.scale( 1.0 / p.length );
  }

  /**
   * This method iterates through the solid until it finds the first leaf on the left child.
   */
  public static GEntity getLeftLeaf( CSGSolid solid )
  {
    // Follows first children only. A leaf that is not a GEntity throws ClassCastException at the
    // return.
    ISolid leaf = solid.getChild1();
    while ( leaf instanceof CSGSolid )
    {
      leaf = ( (CSGSolid) leaf ).getChild1();
    }

    return (GEntity) leaf;
  }

  /**
   * Get volume from the iterator
   *
   * @return the volume converted from cubic millimeters to the internal unit
   */
  public static double getVolume( TriangleIterator iter )
  {
    // Sums signed tetrahedron volumes from a fixed apex, the first vertex read, to every triangle;
    // one determinant of the three edge vectors divided by 6 is one tetrahedron. The sign follows
    // the triangle winding, so an inward-wound shell gives a negative total. An empty iterator
    // gives 0.
    double vol = 0.0;
    if ( iter.hasNext() )
    {
      boolean first = true;
      // Triangle points
      final Point3d pozz = new Point3d();
      final Point3d p1 = new Point3d();
      final Point3d p2 = new Point3d();
      final Point3d p3 = new Point3d();
      final Matrix3d m = new Matrix3d();
      while ( iter.hasNext() )
      {
        iter.next( p1, p2, p3 );
        // The first triangle is skipped because the apex is one of its own vertices, so its
        // tetrahedron is flat and adds zero anyway.
        if ( first )
        {
          first = false;
          pozz.set( p1 );
        }
        else
        {
          // Translating the triangle to the apex before building the rows is what makes the
          // determinant the apex-based volume, and it keeps the coordinates small. Example: apex
          // (0,0,0) and triangle (1,0,0),(0,1,0),(0,0,1) give determinant 1, so volume 1/6.
          p1.sub( pozz );
          p2.sub( pozz );
          p3.sub( pozz );

          m.setRow( 0, p1.x, p1.y, p1.z );
          m.setRow( 1, p2.x, p2.y, p2.z );
          m.setRow( 2, p3.x, p3.y, p3.z );
          vol += m.determinant();
        }
      }
      vol /= 6;
      // Coordinates are taken as millimetres; the sum is converted once, after the division by 6.
      vol = VolumeUnitType.CUBIC_MILLIMETER.getInternalValue( vol );
    }
    return vol;
  }

  private static double getBoundingVolume( SEntity entity )
  {
    final Tuple3d max = new Point3d();
    final Tuple3d min = new Point3d();
    double vol = 0;
    // Returns 0 when no bounds are available.
    if ( Java3dPlugin.getInstance().getSceneModel().getBounds( entity, min, max ) )
    {
      // mm^3
      double box = ( max.x - min.x ) * ( max.y - min.y ) * ( max.z - min.z );
      double depth = max.z - min.z;
      double area = GeomUtils2D.polygonArea( LayoutPlugin.getFootprint( entity ) );
      // Uses the smaller of the box and the footprint area times the height, both in mm^3.
      // Example: a 1000x2000x3000 box is 6e9; a footprint of 1.5e6 mm^2 times height 3000 gives
      // 4.5e9, which is used.
      vol = VolumeUnitType.CUBIC_MILLIMETER.getInternalValue( Math.min( box, area * depth ) );
    }
    return vol;
  }

  /**
   * Get the volume in the internal volume unit. Entity is assumed to be a closed shape.
   * Falls back to a bounding volume estimate if the triangulated volume is negative.
   *
   * @return Volume in the internal volume unit.
   */
  public static double getVolume( SEntity entity )
  {
    double vol = getVolume( Java3dPlugin.getInstance().getSceneModel().getTriangleIterator( entity ) );
    // A negative triangulated volume is replaced by the bounding estimate. Zero is kept as is.
    if ( vol < 0 )
    {
      vol = getBoundingVolume( entity );
    }
    return vol;
  }

  /**
   * This method uses the triangulation data to find the largest plane.
   */
  public static Vector3d getLargestPlane( SEntity entity )
  {
    final Vector3d normal = new Vector3d();
    final double minimumError = 0.001;
    final double roundFactor = 1000.0;
    // Keys are normals rounded to steps of 0.001 per component, so near-equal normals share one
    // bucket. Example: (0.70712, 0.70709, 0) becomes (0.707, 0.707, 0).
    final HashMap<Vector3d, WeightedDirection> normalTable = new HashMap<Vector3d, WeightedDirection>( 51 );

    WeightedDirection maxNormal = null;

    TriangleIterator triangleIterator = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator( entity );
    while ( triangleIterator.hasNext() )
    {
      final double area = triangleIterator.next( normal );
      // Round the values
      normal.set( Math.round( normal.x * roundFactor ) * minimumError, //
                  Math.round( normal.y * roundFactor ) * minimumError, //
                  Math.round( normal.z * roundFactor ) * minimumError );
      // Opposite normals are counted separately
      WeightedDirection weightedDirection = normalTable.get( normal );
      if ( weightedDirection == null )
      {
        weightedDirection = new WeightedDirection( normal );
        // The key must be a copy. The normal buffer is overwritten by the next triangle, and a key
        // changed after insertion could no longer be found.
        normalTable.put( new Vector3d( normal ), weightedDirection );
      }
      weightedDirection.weight += area;

      // Only a strictly greater weight replaces the leader, so on a tie the direction that reached
      // the weight first wins.
      if ( maxNormal == null || weightedDirection.weight > maxNormal.weight )
      {
        maxNormal = weightedDirection;
      }
    }

    // No triangles gives null.
    return maxNormal != null ? maxNormal.vector : null;
  }

  /**
   * Compute the hash value for given entity. Based on vertexes and strips.
   */
  public static long calculateGeometryHashValue( SEntity entity )
  {

    PolygonBrep brep = new PolygonBrep( entity );

    Point3d[] vertex = brep.getPoints();
    int[] strips = brep.getStrips();

    // Each array's length is mixed in before its elements, so moving values between the arrays
    // changes the hash. Element order matters, and a null array is left out entirely.
    long hash = 5381L;
    if ( vertex != null )
    {
      hash = GeometryCache.getHashValue( vertex.length, hash );
      for ( int i = 0; i < vertex.length; i++ )
      {
        hash = GeometryCache.getHashValue( vertex[i], hash );
      }
    }
    if ( strips != null )
    {
      hash = GeometryCache.getHashValue( strips.length, hash );
      for ( int i = 0; i < strips.length; i++ )
      {
        hash = GeometryCache.getHashValue( strips[i], hash );
      }
    }

    return hash;
  }

  /**
   * Compare two given components are of the same volume.
   *
   * @param component1 The first component parameter.
   * @param component2 The second component parameter.
   * @return Boolean value - if the components volumes are the same.
   */
  public static boolean checkComponentsVolumetricEquality( SEntity component1, SEntity component2 )
  {
    return ShapeComparator.isSameGeometry( component1, component2 );
  }

  /**
   * Calculate the average of set of points.
   *
   * @param points - the points for which the average to be calculated
   * @return the average point
   */
  public static Point3d averagePoint( Collection<? extends Point3d> points )
  {
    Point3d averagePoint = new Point3d();
    for ( Point3d point : points )
    {
      averagePoint.add( point );
    }
    averagePoint.scale( ( 1.0 ) / points.size() );
    return averagePoint;
  }

  /**
   * Weighted average of the triangle centroids of the entity's shell, each triangle weighted by
   * the absolute value of its dot term.
   */
  public static Point3d getEntityShellMassCenter( SEntity entity )
  {
    final PolygonBrep brep = new PolygonBrep( entity );
    // A three-element buffer, so every polygon is read as a triangle.
    final Point3d[] polygon = new Point3d[3];
    double area;
    Point3d centroid = new Point3d();
    Point3d massCenter = new Point3d();
    double totalArea = 0;
    for ( int i = 0; i < brep.getNumberOfPolygons(); i++ )
    {
      brep.getPolygon( i, polygon );

      // The weight is an absolute value, so winding does not matter, and a zero-weight triangle
      // adds nothing.
      area = Math.abs( GeomUtils.dot( polygon[0], polygon[1], polygon[0], polygon[2] ) );
      totalArea += area;
      // this is COG of the triangle
      centroid.set( ( polygon[0].x + polygon[1].x + polygon[2].x ) / 3,
                    ( polygon[0].y + polygon[1].y + polygon[2].y ) / 3,
                    ( polygon[0].z + polygon[1].z + polygon[2].z ) / 3 );
      centroid.scale( area );
      massCenter.add( centroid );
    }
    // With no polygons or only zero weights this divides by zero and gives NaN components.
    massCenter.scale( 1.0 / totalArea );
    return massCenter;
  }

  public static GEntity getGeometry( SEntity entity, Class geometryType )
  {
    // The first related geometry that matches wins. Each is tried directly, then through its
    // mapped source, then through its left CSG leaf.
    for ( GEntity geometry : entity.<GEntity>getRelated( SHasGeometry.class, true ) )
    {
      if ( geometryType.isAssignableFrom( geometry.getClass() ) )
      {
        return geometry;
      }

      if ( geometry instanceof MappedGeometry )
      {
        geometry = ( (MappedGeometry) geometry ).getSource();
        if ( geometry != null && geometryType.isAssignableFrom( geometry.getClass() ) )
        {
          return geometry;
        }
      }

      // Here geometry is the mapped source when there was one. The exact-class test leaves out
      // CSGSolid subclasses, and the leaf search runs only when an Extrusion is requested.
      if ( geometry != null
           && geometryType == Extrusion.class
           && geometry.getClass() == CSGSolid.class )
      {
        geometry = GeomUtils.getLeftLeaf( (CSGSolid) geometry );
        if ( geometry instanceof Extrusion )
        {
          return geometry;
        }
      }
    }
    return null;
  }

  public static double pointLineDistance( Tuple3d point, Tuple3d P1, Tuple3d P2, Tuple3d closestPoint )
  {
    return Math.sqrt( pointLineDistanceSqr( point, P1, P2, closestPoint ) );
  }

  public static double pointLineDistanceSqr( Tuple3d point, Tuple3d P1, Tuple3d P2,
                                              Tuple3d closestPoint )
  {
    Vector3d line = new Vector3d();
    line.sub( P2, P1 );
    // A zero-length line would divide by zero below.
    if ( line.x == 0.0 && line.y == 0.0 && line.z == 0.0 )
    {
      // The line collapses to a point.
      closestPoint.set( P1 );
    }
    else
    {
      Vector3d difference = new Vector3d();
      difference.sub( point, P1 );
      // t is not clamped, so the closest point may lie beyond either end. Example: P1 (0,0,0), P2
      // (2,0,0) and point (5,1,0) give t = 10/4 = 2.5, closest point (5,0,0) and squared distance
      // 1.
      double t = dot( difference, line ) / dot( line, line );
      closestPoint.scaleAdd( t, line, P1 );
    }
    return distanceSquared( point, closestPoint );
  }

  public static double pointSegmentDistance( Tuple3d point, Tuple3d segmentStart, Tuple3d segmentEnd,
                                              Tuple3d closestPoint )
  {
    return Math.sqrt( pointSegmentDistanceSqr( point, segmentStart, segmentEnd, closestPoint ) );
  }

  public static double pointSegmentDistanceSqr( Tuple3d point, Tuple3d segmentStart,
                                                 Tuple3d segmentEnd, Tuple3d closestPoint )
  {
    Vector3d segmentVec = new Vector3d();
    segmentVec.sub( segmentEnd, segmentStart );
    if ( segmentVec.x == 0.0 && segmentVec.y == 0.0 && segmentVec.z == 0.0 )
    {
      // The segment collapses to a point.
      closestPoint.set( segmentStart );
    }
    else
    {
      // Calculate a vector from segment start to the point.
      Vector3d pointVec = new Vector3d();
      pointVec.sub( point, segmentStart );

      // Compute the dot product from the points to the segment.
      double dot = dot( pointVec, segmentVec );
      // dot <= 0 means the projection falls before the start, and dot >= segmentsDot means past
      // the end. Between them, dot / segmentsDot is the segment parameter.
      if ( dot <= 0.0 )
      {
        // The closest point is the segment start point.
        closestPoint.set( segmentStart );
        return distanceSquared( point, closestPoint );
      }

      double segmentsDot = dot( segmentVec, segmentVec );
      if ( segmentsDot <= dot )
      {
        // The closest point is the segment end point.
        closestPoint.set( segmentEnd );
        return distanceSquared( point, closestPoint );
      }

      // The closest point is proportion dot/segmentsDot along the
      // segment from the segment start point.
      closestPoint.scaleAdd( dot / segmentsDot, segmentVec, segmentStart );
    }
    return distanceSquared( point, closestPoint );
  }

  /**
   * Distance from p3 to the infinite line through p1 and p2. If p1 equals p2, the division by zero
   * gives NaN.
   */
  public static double linePointDistance( Tuple3d p1, Tuple3d p2, Tuple3d p3 )
  {
    double delta_x = p2.x - p1.x;
    double delta_y = p2.y - p1.y;
    double delta_z = p2.z - p1.z;
    double delta_dist = Math.sqrt( ( delta_x * delta_x ) + ( delta_y * delta_y )
                                   + ( delta_z * delta_z ) );

    double delta_x_p = p3.x - p1.x;
    double delta_y_p = p3.y - p1.y;
    double delta_z_p = p3.z - p1.z;
    double dot_product = ( delta_x_p * delta_x ) + ( delta_y_p * delta_y )
                         + ( delta_z_p * delta_z );

    double t = dot_product / ( delta_dist * delta_dist );

    double closestX = p1.x + t * delta_x;
    double closestY = p1.y + t * delta_y;
    double closestZ = p1.z + t * delta_z;

    double delta_x_r = closestX - p3.x;
    double delta_y_r = closestY - p3.y;
    double delta_z_r = closestZ - p3.z;

    return Math.sqrt( ( delta_x_r * delta_x_r ) + ( delta_y_r * delta_y_r )
                      + ( delta_z_r * delta_z_r ) );
  }

  /**
   * Tests whether pend lies on the segment from p to ps. All points should be co-planar.
   */
  public static synchronized boolean isPointBetweenPoints( Point p, Point ps, Point pend )
  {

    // Synchronized because the static scratch vectors are shared across calls.
    double EPSILON = 0.0001;

    // get vectors from p to ps and pend
    scratchVector1.set( ps );
    scratchVector2.set( pend );
    scratchVector2.sub( p );
    scratchVector1.sub( p );

    // the vectors must point in the same direction
    double dAngle = scratchVector1.angle( scratchVector2 );
    // The angle in radians between p->ps and p->pend must be below 1e-4. If pend equals p the
    // angle is NaN, which passes this test, and the length test then returns true.
    if ( Math.abs( dAngle ) > EPSILON )
    {
      return false;
    }

    // scratchVector1 is now dir from p to ps
    // get new vector between ps and pend
    segment.set( pend );
    // With the directions matched, pend lies between p and ps exactly when |p->ps| equals
    // |ps->pend| + |p->pend|. Beyond ps the sum is larger by twice the overshoot.
    segment.sub( ps );
    // segLen is length of segment from ps to pend
    double segLen = segment.length();

    // get len from p to pend
    double pToEndL = scratchVector2.length();

    // check if lengths of the two above = length of p to ps
    if ( ( Math.abs( scratchVector1.length() - ( segLen + pToEndL ) ) ) < EPSILON )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static boolean isCircle( Point3d[] points, Point3d circleCenter )
  {
    // A null center is replaced only locally, so isCircular has somewhere to write, and the caller
    // gets nothing back.
    if ( circleCenter == null )
    {
      circleCenter = new Point3d();
    }



    if ( !isCircular( points, circleCenter ) )
    {
      return false;
    }


    // Squared radius from the first point, measured in 3D. isCircular leaves the center z at the
    // first point's z, so points at other heights must also be within tolerance here.
    double radius = points[0].distanceSquared( circleCenter );



    // The tolerance applies to squared distances: 0.000625 of r squared, capped at 100. Since d^2
    // - r^2 is about 2r(d - r), r = 100 allows |d - r| of about 0.03. For r = 1000 the cap (625
    // down to 100) allows about 0.05.
    double maxRadiusDiff = Math.min( 0.0006250000000000001 * radius, 100.0 );


    for ( int i = 1; i < points.length; i++ )
    {
      double distanceSquared = points[i].distanceSquared( circleCenter );
      if ( Math.abs( distanceSquared - radius ) > maxRadiusDiff )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Check whether the given points lie on a circle.
   *
   * @param points The given points. There must be enough points so that we can reasonably
   *          approximate all the points being on the circle instead of just three of them. At
   *          least 7 points are required.
   * @param circleCenter The point will be filled with the coordinates of the center of the circle.
   *          May be null.
   * @return True if and only if the points lie on a circle
   */
  public static boolean isCircular( Point3d[] points, Point3d circleCenter )
  {
    final double minArcDiff = 0.01;
    final double abnormal = 10000000000.0;

    // Fewer than 7 points never counts as a circle.
    if ( points.length < 7 )
    {
      return false;
    }

    if ( circleCenter == null )
    {
      circleCenter = new Point3d();
    }

    // Points at 0, n/3 and 2n/3 define the candidate circle. Example: n = 12 uses indices 0, 4 and
    // 8.
    Point3d c1 = points[0];
    Point3d c2 = points[points.length / 3];
    Point3d c3 = points[points.length * 2 / 3];

    Point3d computedCircleCenter = circleCenter( c1, c2, c3 );
    if ( computedCircleCenter == null )
    {
      return false;// the three sample points lie on the same line
    }

    // Writes into the caller's point. The value stays set even when a later check fails, and the
    // loop below changes its z.
    circleCenter.set( computedCircleCenter );

    // radius holds the squared radius, so the limit of 1e10 rejects radii above 1e5. Requiring
    // each sample chord to be at least the radius means the samples span at least 60 degrees, so
    // they cannot bunch on a short arc.
    double radius = circleCenter.distanceSquared( c1 );

    // Abnormal large circles simply do not fit
    if ( radius > abnormal || Double.isNaN( radius ) )
    {
      return false;
    }

    // The sample points must be at least a radius apart from the first point.
    if ( ( c1.distanceSquared( c2 ) < radius ) || ( c1.distanceSquared( c3 ) < radius ) )
    {
      return false;
    }

    // Calculate the proper tolerance value.
    double maxRadiusDiff = Math.min( 0.0006250000000000001 * radius, 100.0 );

    // Each point is compared with the center in xy only. Its chord to the previous point must not
    // exceed the radius, that is 60 degrees, with 0.01 slack on squared lengths. The gap from the
    // last point back to the first is not compared.
    for ( int i = 1; i < points.length; i++ )
    {
      // Use the point's own z so that only the distance in the xy plane is compared
      circleCenter.z = points[i].z;

      if ( ( Math.abs( circleCenter.distanceSquared( points[i] ) - radius ) > maxRadiusDiff )
           || ( ( points[i].distanceSquared( points[i - 1] ) - minArcDiff ) > radius ) )
      {
        // Consecutive points too far apart compared to the radius
        return false;
      }
    }
    // Restores the center to the first sample's height for the caller.
    circleCenter.z = c1.z;
    return true;
  }

  /*
   * With b the radius of the arc and epsilon the allowed deviation from the ideal arc, the angle
   * between two consecutive points satisfies b - b * cos(angle/2) = epsilon, which gives
   * angle = 2 * acos(1 - epsilon / b).
   */

  /**
   * Get the number of points needed to construct a circular arc so that the deviation from
   * an ideal arc does not exceed {@code epsilon}.
   *
   * @param arcRadius The radius of the arc. All the generated circular point should be at this
   *          distance from the circle center.
   * @param maxArcLength The maximum length of the arc. This should not be more than the length of a
   *          full circle.
   * @param epsilon The maximum deviation from a perfect arc in the object units
   * @param minPointCount The minimum number of points the resulting point set has to have. The
   *          value should be bigger than 1.
   * @param maxPointCount The maximum number of points the resulting point set has to have.
   * @return The number of points, clamped between minPointCount and maxPointCount.
   */
  public static int getNumberOfCirclePoints( double arcRadius, double maxArcLength, double epsilon,
                                              int minPointCount, int maxPointCount )
  {
    // A zero radius keeps minPointCount.
    int points = minPointCount;

    double absRadius = Math.abs( arcRadius );

    if ( absRadius > 0.0 )
    {
      // maxArcLength is divided by this angle in radians. Example: r = 1000 and epsilon = 1 give
      // acos(0.999) of about 0.0447 and an angle of about 0.0894. With maxArcLength 2 pi, 6.283 /
      // 0.0894 = 70.3, so 71 points. When epsilon exceeds twice the radius, acos returns NaN, the
      // cast gives 0 and the clamp decides.
      double cornerAngle = 2.0 * Math.acos( 1.0 - epsilon / absRadius );
      points = (int) ( maxArcLength / cornerAngle ) + 1;
    }

    return Math.max( minPointCount, Math.min( maxPointCount, points ) );
  }

  /**
   * The method returns an array with circular points for the given circle parameters. Each point
   * corresponds to one circular point in a circular sweep.
   *
   * @param circleCenterX X coordinate of the center of the circle
   * @param circleCenterY Y coordinate of the center of the circle
   * @param circleRadius Radius of the circle
   * @return the generated array of points.
   */
  public static Point[] getCirclePoints( double circleCenterX, double circleCenterY,
                                          double circleRadius )
  {
    return getEllipsePoints( circleCenterX, circleCenterY, circleRadius, circleRadius );
  }

  /**
   * The method returns an array with elliptical points for the given ellipse parameters. Each point
   * corresponds to one circular point in a circular sweep.
   *
   * @param ellipseCenterX X coordinate of the center of the ellipse
   * @param ellipseCenterY Y coordinate of the center of the ellipse
   * @param ellipseRadiusX Radius in X-direction of the ellipse
   * @param ellipseRadiusY Radius in Y-direction of the ellipse
   * @return the generated array of points.
   */
  public static Point[] getEllipsePoints( double ellipseCenterX, double ellipseCenterY,
                                           double ellipseRadiusX, double ellipseRadiusY )
  {
    // 31 points with a step of 2 pi / 30, so the last point repeats the first and the ring is
    // closed.
    int NUMBER_OF_POINTS = CIRCLE_POINTS;

    Point[] ellipsePoints = new Point[NUMBER_OF_POINTS];

    for ( int i = 0; i < NUMBER_OF_POINTS; i++ )
    {
      double angle = ( i * 2 * Math.PI / ( NUMBER_OF_POINTS - 1 ) );
      Point      point = new Point();
      point.x = ellipseCenterX + ( ellipseRadiusX) * Math.cos(angle);
      point.y = ellipseCenterY + ( ellipseRadiusY) * Math.sin(angle);
      ellipsePoints[i] = point;
    }

    return ellipsePoints;
  }

  /**
   * Returns the points of a circular arc.
   *
   * @param circleCenterX X coordinate of the center of the circle
   * @param circleCenterY Y coordinate of the center of the circle
   * @param circleRadius Radius of the circle
   * @param clockwise direction of the arc
   * @return the generated array of points.
   */
  public static Point[] getCirclePoints( double circleCenterX, double circleCenterY,
                                          double arcStartX, double arcStartY,
                                          double arcEndX, double arcEndY,
                                          double circleRadius, boolean clockwise )
  {

    return getEllipsePoints( circleCenterX,
                             circleCenterY,
                             arcStartX,
                             arcStartY,
                             arcEndX,
                             arcEndY,
                             circleRadius,
                             circleRadius,
                             clockwise );
  }

    // Per-thread scratch lists used while filtering polylines
    private static final WeakHashMap<Thread, ArrayList> polylineBuffers = new WeakHashMap<>();

    /**
     * Weak keys let a finished thread's buffers be collected.
     */
    private static final WeakHashMap<Thread, ArrayList> secondaryBuffers = new WeakHashMap<>();

    public static Point[] getEllipsePoints(double x1, double y1, double x2, double y2, double centerX, double centerY, double rx, double ry, boolean arc)
    {
        rx = Math.abs(rx);
        ry = Math.abs(ry);

        // Parametric ellipse angle, not the polar angle: scaling by the opposite radius makes x =
        // centerX + rx*cos(a), y = centerY + ry*sin(a) aim at the start point.
        double ang1 = Math.atan2(rx * (y1 - centerY), ry * (x1 - centerX));
        double ang2 = Math.atan2(rx * (y2 - centerY), ry * (x2 - centerX));

        if (ang1 < 0.0D)
            ang1 += 2 * Math.PI;
        if (ang2 < 0.0D) {
            ang2 += 2 * Math.PI;
        }

        if (ang2 < ang1) {
            ang2 += 2 * Math.PI;
        }

        // With arc true the sweep runs from ang1 up to ang2, within [0, 2pi); with arc false 2pi
        // is subtracted, so delta is negative and the points run the other way round.
        double deltaang = Math.abs(ang2 - ang1) - (arc ? 0.0D : 2 * Math.PI);

        double epsilonangle = 0.2026833970057931D;
        double maxaxis = Math.max(rx, ry);
        if (maxaxis > 2.0D) {
            // Step angle whose chord strays at most 4 units from the arc: radius r gives a gap of
            // r(1 - cos(step/2)) = 4. For maxaxis 8 this is 2*acos(0.5) = 2.094 rad. The maxaxis >
            // 2 guard keeps the acos argument above -1.
            epsilonangle = 2.0D * Math.acos(1.0D - MIN_ARC_DISTANCE / maxaxis);
        }
        // Always at least two points. Example: a sweep of pi with step 2.094 gives 1 + 2 = 3
        // points and delta = pi/2.
        int numpoints = (int)(Math.abs(deltaang) / epsilonangle) + 2;

        double delta = deltaang / (numpoints - 1);

        Point[] points = new Point[numpoints];
        // The ends are the given points, not recomputed ones, so the polyline meets its neighbours
        // exactly even if they lie off the ellipse.
        points[0] = new Point(x1, y1, 0.0D);
        points[(points.length - 1)] = new Point(x2, y2, 0.0D);
        double angle = ang1 + delta;
        for (int index = 1; index < numpoints - 1; index++) {
            double x = centerX + Math.cos(angle) * rx;
            double y = centerY + Math.sin(angle) * ry;
            points[index] = new Point(x, y, 0.0D);
            angle += delta;
        }

        return points;
    }

    public static Point[] filterPolyline(Point[] input)
    {
        return filterPolyline(input, 10.0D, false);
    }

    public static Point[] filterPolyline(Point[] input, double tolerance)
    {
        return filterPolyline(input, tolerance, false);
    }

    public static Point3d[] filterPolyline(Point3d[] input, double tolerance)
    {
        return filterPolyline(input, tolerance, false);
    }

    public static synchronized Point[] filterPolyline(Point[] input, double tolerance, boolean removeCollinear)
    {
        // Point arrays reach the Point3d[] signature, so Point is a Point3d subtype. The buffer is
        // reused by the next call on this thread, so it is copied into a new array before
        // returning.
        if (reducePolyline(input, tolerance, 0.05D, removeCollinear)) {
            List buffer = (List)polylineBuffers.get(Thread.currentThread());
            if (buffer == null) {
                return input;
            }
            return (Point[])buffer.toArray(new Point[buffer.size()]);
        }

        return input;
    }

    public static synchronized Point3d[] filterPolyline(Point3d[] input, double tolerance, boolean removeCollinear)
    {
        if (reducePolyline(input, tolerance, 0.05D, removeCollinear)) {
            List buffer = (List)polylineBuffers.get(Thread.currentThread());
            if (buffer == null) {
                return input;
            }
            return (Point3d[])buffer.toArray(new Point3d[buffer.size()]);
        }

        return input;
    }

    public static synchronized Point[] filterPolyline(Point[] input, double tolerance, double maxAngle)
    {
        if (reducePolyline(input, tolerance, maxAngle, true)) {
            List buffer = (List)polylineBuffers.get(Thread.currentThread());
            if (buffer == null) {
                return input;
            }
            return (Point[])buffer.toArray(new Point[buffer.size()]);
        }

        return input;
    }

    /**
     * Fills the current thread's polyline buffer with the input points, dropping near-duplicates
     * and optionally collinear points. Returns true if the buffer differs from the input and
     * still holds at least four points.
     */
    private static synchronized boolean reducePolyline(Point3d[] input, double duplicateTolerance, double maxAngle, boolean reduceCollinear)
    {
        // Inputs under five points are never reduced, and a result under four points is discarded
        // below, so callers keep the input in both cases.
        if (input.length < 5) {
            return false;
        }

        boolean hasDuplicates = false;
        boolean hasCollinears = false;

        ArrayList buffer = polylineBuffers.get(Thread.currentThread());
        if (buffer == null) {
            buffer = new ArrayList(input.length);
            polylineBuffers.put(Thread.currentThread(), buffer);
        }
        buffer.clear();

        buffer.add(input[0]);

        int lastIndex = 0;

        for (int index = 1; index < input.length; index++) {
            // Compared with the last kept point, not the previous input point, so a run of small
            // steps collapses until it drifts past the tolerance. epsilonEquals tests each
            // coordinate separately.
            if (input[index].epsilonEquals(input[lastIndex], duplicateTolerance)) {
                hasDuplicates = true;
            } else {
                buffer.add(input[index]);
                lastIndex = index;
            }
        }

        if ((reduceCollinear) && (buffer.size() > 2)) {
            ArrayList squeezed = secondaryBuffers.get(Thread.currentThread());
            if (squeezed == null) {
                squeezed = new ArrayList(input.length);
                secondaryBuffers.put(Thread.currentThread(), squeezed);
            }
            squeezed.clear();

            squeezed.add(buffer.get(0));
            Vector3d dir0 = new Vector3d();
            Vector3d dir1 = new Vector3d();
            dir0.set((Point3d)buffer.get(1));
            dir0.sub((Point3d)buffer.get(0));
            // dir0 advances only when a point is kept, so each turn is measured against the last
            // kept segment. Angles near 0 (straight on) and near pi (doubling back) both count as
            // collinear. The first and last points are always kept.
            for (int index = 1; index < buffer.size() - 1; index++) {
                dir1.set((Point3d)buffer.get(index + 1));
                dir1.sub((Point3d)buffer.get(index));
                double angle = dir0.angle(dir1);
                if ((Math.abs(angle) < maxAngle) || (Math.abs(angle - Math.PI) < maxAngle)) {
                    hasCollinears = true;
                } else {
                    squeezed.add(buffer.get(index));
                    dir0.set(dir1);
                }
            }
            squeezed.add(buffer.get(buffer.size() - 1));

            if (hasCollinears) {
                buffer.clear();
                buffer.addAll(squeezed);
            }
        }

        // The buffer may now hold a reduced list, but false makes callers return the input
        // instead.
        if (buffer.size() < 4) {
            return false;
        }

        return (hasDuplicates) || (hasCollinears);
    }

    public static double distance(Tuple3d a1, Tuple3d a2, Tuple3d b1, Tuple3d b2)
    {
        double distance = Double.MAX_VALUE;

        Point3d intersection = new Point3d();
        // Perpendicular distances count only when dropPointOnLine gives a foot; the four endpoint
        // distances follow. Any zero returns at once.
        if (dropPointOnLine(b1, b2, a1, intersection) != null) {
            distance = Math.min(distance, linePointDistance(b1, b2, a1));
        }

        if (distance == 0.0D) {
            return distance;
        }

        if (dropPointOnLine(b1, b2, a2, intersection) != null) {
            distance = Math.min(distance, linePointDistance(b1, b2, a2));
        }

        if (distance == 0.0D) {
            return distance;
        }

        if (dropPointOnLine(a1, a2, b1, intersection) != null) {
            distance = Math.min(distance, linePointDistance(a1, a2, b1));
        }

        if (distance == 0.0D) {
            return distance;
        }

        if (dropPointOnLine(a1, a2, b2, intersection) != null) {
            distance = Math.min(distance, linePointDistance(a1, a2, b2));
        }

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a1, b2));

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a1, b1));

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a2, b1));

        if (distance == 0.0D) {
            return distance;
        }

        distance = Math.min(distance, distance(a2, b2));

        return distance;
    }

    public static Point segmentSegmentIntersection(Point lp1, Point lp2, Point lp3, Point lp4)
    {
        Point[] intersections = lineLineIntersect(lp1, lp2, lp3, lp4);
        if (intersections == null) {
            return null;
        }
        // Closest points of the two lines farther apart than epsilon mean the lines do not meet;
        // both sides are squared to avoid a root. With epsilon 1, a gap of 0.9 still counts as a
        // crossing.
        double intersectionMaxDist = epsilon * epsilon;
        if (intersections[0].distanceSquared(intersections[1]) > intersectionMaxDist) {
            return null;
        }


        if ((isPointBetweenPoints(lp1, lp2, intersections[0])) && (isPointBetweenPoints(lp3, lp4, intersections[0]))) {
            return intersections[0];
        }

        return null;
    }

    public static Point segmentSegmentIntersection(Tuple3d lp1, Tuple3d lp2, Tuple3d lp3, Tuple3d lp4)
    {
        return segmentSegmentIntersection(new Point(lp1.x, lp1.y, lp1.z), new Point(lp2.x, lp2.y, lp2.z), new Point(lp3.x, lp3.y, lp3.z), new Point(lp4.x, lp4.y, lp4.z));
    }

    /**
     * Intersects segments v1-v2 and v3-v4 in the XY plane and writes the intersection of the
     * lines to po. Returns 'n' for parallel or disjoint segments, 'e' for a proper crossing,
     * 'v' when the intersection is at an end of v1-v2 and 'w' when it is at an end of v3-v4.
     */
    public static char segmentSegmentIntersection2d(Tuple3d v1, Tuple3d v2, Tuple3d v3, Tuple3d v4, Tuple3d po)
    {
        char vi = 'e';
        double denom = v1.x * (v4.y - v3.y) + v2.x * (v3.y - v4.y) + v4.x * (v2.y - v1.y) + v3.x * (v1.y - v2.y);

        // denom is the cross product of the two directions up to sign; the absolute 0.001 limit
        // means very short segments can also be reported as parallel. po is left untouched in that
        // case.
        if (Math.abs(denom) < 0.001D) {
            return 'n';
        }
        double nume_a = v1.x * (v4.y - v3.y) + v3.x * (v1.y - v4.y) + v4.x * (v3.y - v1.y);

        if ((Math.abs(nume_a) < 0.001D) || (Math.abs(nume_a - denom) < 0.001D)) {
            vi = 'v';
        }

        double ua = nume_a / denom;
        double nume_b = -(v1.x * (v3.y - v2.y) + v2.x * (v1.y - v3.y) + v3.x * (v2.y - v1.y));

        // Overwrites a 'v' found above, so 'w' wins when both apply.
        if ((Math.abs(nume_b) < 0.001D) || (Math.abs(nume_b - denom) < 0.001D)) {
            vi = 'w';
        }

        double ub = nume_b / denom;

        // These tests override 'v' and 'w', so those survive only when ua or ub lies near 0 or 1
        // and neither lies outside [-0.001, 1.001].
        if ((ua > 0.001D) && (ua < 0.999D) && (ub > 0.001D) && (ub < 0.999D)) {
            vi = 'e';
        }
        else if ((ua < -0.001D) || (ua > 1.001D) || (ub < -0.001D) || (ub > 1.001D)) {
            vi = 'n';
        }
        // Written for every non-parallel result, including 'n'.
        po.x = (v1.x + ua * (v2.x - v1.x));
        po.y = (v1.y + ua * (v2.y - v1.y));
        po.z = 0.0D;

        return vi;
    }

    public static Point3d circleCenter(Point3d pa, Point3d pb, Point3d pc)
    {
        double nx = pb.x - pa.x;
        double ny = pb.y - pa.y;
        double mx = pc.x - pa.x;
        double my = pc.y - pa.y;

        double termX = nx * (pa.x + pb.x) + ny * (pa.y + pb.y);
        double termY = mx * (pa.x + pc.x) + my * (pa.y + pc.y);

        // Only x and y are used. div is zero for collinear points, giving null, while nearly
        // collinear points give a distant center. Example: (0,0), (2,0), (0,2) give termX 4, termY
        // 4, div 8 and center (1,1).
        double div = 2.0D * (nx * (pc.y - pb.y) - ny * (pc.x - pb.x));


        Point3d center = null;
        if (div != 0.0D) {
            center = new Point3d();
            center.x = ((my * termX - ny * termY) / div);
            center.y = ((nx * termY - mx * termX) / div);
            center.z = 0.0D;
        }

        return center;
    }

    public static boolean circleCenter3d(Tuple3d pa, Tuple3d pb, Tuple3d pc, Tuple3d center)
    {
        Vector3d ab = new Vector3d();
        Vector3d ac = new Vector3d();
        Vector3d normal = new Vector3d();
        Vector3d tempVector = new Vector3d();

        ab.sub(pb, pa);
        ac.sub(pc, pa);

        normal.cross(ab, ac);
        double denom = normal.lengthSquared();
        // Collinear or coincident points; center is left unchanged.
        if (denom == 0.0D) {
            return false;
        }


        // center is cleared before pa is added last, so passing pa as center gives a wrong result.
        // Example: (0,0,0), (2,0,0), (0,2,0) give normal (0,0,4), denom 16, sum (32,32,0) and
        // center (1,1,0).
        center.set(0.0D, 0.0D, 0.0D);
        tempVector.cross(normal, ab);
        tempVector.scale(ac.lengthSquared());
        center.add(tempVector);
        tempVector.cross(ac, normal);
        tempVector.scale(ab.lengthSquared());
        center.add(tempVector);
        center.scale(0.5D / denom);
        center.add(pa);

        return true;
    }

    /**
     * Returns the closest point on line p1-p2 and on line p3-p4; they coincide only when the lines
     * meet. Null when either line has no length or the lines are parallel.
     */
    public static Point[] lineLineIntersect(Point p1, Point p2, Point p3, Point p4)
    {
        Point p13 = new Point();
        Point p43 = new Point();
        Point p21 = new Point();


        p13.x = (p1.x - p3.x);
        p13.y = (p1.y - p3.y);
        p13.z = (p1.z - p3.z);
        p43.x = (p4.x - p3.x);
        p43.y = (p4.y - p3.y);
        p43.z = (p4.z - p3.z);

        if ((Math.abs(p43.x) < 4.94E-321D) && (Math.abs(p43.y) < 4.94E-321D) && (Math.abs(p43.z) < 4.94E-321D)) {
            return null;
        }

        p21.x = (p2.x - p1.x);
        p21.y = (p2.y - p1.y);
        p21.z = (p2.z - p1.z);
        if ((Math.abs(p21.x) < 4.94E-321D) && (Math.abs(p21.y) < 4.94E-321D) && (Math.abs(p21.z) < 4.94E-321D)) {
            return null;
        }

        double d1343 = p13.x * p43.x + p13.y * p43.y + p13.z * p43.z;
        double d4321 = p43.x * p21.x + p43.y * p21.y + p43.z * p21.z;
        double d1321 = p13.x * p21.x + p13.y * p21.y + p13.z * p21.z;
        double d4343 = p43.x * p43.x + p43.y * p43.y + p43.z * p43.z;
        double d2121 = p21.x * p21.x + p21.y * p21.y + p21.z * p21.z;

        double denom = d2121 * d4343 - d4321 * d4321;
        if (Math.abs(denom) < 4.94E-321D) {
            return null;
        }
        double numer = d1343 * d4321 - d1321 * d4343;

        // mua and mub are unbounded line parameters, 0 and 1 at the segment ends, so the points
        // may lie beyond the segments; callers check bounds.
        double mua = numer / denom;
        double mub = (d1343 + d4321 * mua) / d4343;

        Point pa = new Point();
        Point pb = new Point();
        pa.x = (p1.x + mua * p21.x);
        pa.y = (p1.y + mua * p21.y);
        pa.z = (p1.z + mua * p21.z);
        pb.x = (p3.x + mub * p43.x);
        pb.y = (p3.y + mub * p43.y);
        pb.z = (p3.z + mub * p43.z);

        return new Point[] { pa, pb };
    }

    public static GEntity getClosestGeometry(Entity entity)
    {
        GEntity gEntity = null;
        if ((entity instanceof SEntity)) {
            gEntity = ((SEntity)entity).getGeometry();
            if (gEntity == null) {
                // Falls back to the first SFills-related entity's geometry; the result may still
                // be null, and non-SEntity input always gives null.
                Iterator iter = entity.getRelated(SFills.class).iterator();
                if (iter.hasNext()) {
                    gEntity = ((SEntity)iter.next()).getGeometry();
                }
            }
        }
        return gEntity;
    }

    public static Point[] minimumAreaBoundingBox2d(Point[] hull)
    {
        return RotatingCalipers.minimumAreaBoundingBox2D(hull);
    }

    public static Point[] minimumAreaBoundingBox2d(List hull)
    {
        return RotatingCalipers.minimumAreaBoundingBox2D(hull);
    }

    public static Point[] convexHull2d(Point[] points)
    {
        // Arrays.asList is fixed-size, so the points go into a resizable ArrayList before the hull
        // is built.
        List p2 = convexHull2d(new ArrayList(Arrays.asList(points)));
        return (Point[])p2.toArray(new Point[p2.size()]);
    }

    public static synchronized List<Point> convexHull2d(List<Point> points)
    {
        ConvexHull2 convexHull2 = new ConvexHull2(points);
        return convexHull2.getHull();
    }

    public static Point[] projectionOnXY(Point[] points3d)
    {
        int length = points3d.length;
        Point[] points2d = new Point[length];
        for (int i = 0; i < length; i++) {
            points2d[i] = new Point(points3d[i].x, points3d[i].y, 0.0D);
        }
        return points2d;
    }

    public static void reverse(Tuple3d[] vectors)
    {
        int start = 0;
        int end = vectors.length - 1;
        int mid = vectors.length / 2;
        // In place; an odd length leaves the middle element where it is.
        while (start < mid) {
            Tuple3d aux = vectors[start];
            vectors[start] = vectors[end];
            vectors[end] = aux;
            start++;
            end--;
        }
    }

    public static void mean(Tuple3d[] vertices, Tuple3d dest)
    {
        int length = vertices.length;

        // dest is added to, not reset, so it must start at zero. A closing vertex equal to the
        // first (within 1.0 per coordinate) is counted once: a closed square of five vertices
        // averages four. Lengths 0 and 2 leave dest unchanged.
        if (length > 2) {
            int realLength = length;
            if (vertices[0].epsilonEquals(vertices[(length - 1)], 1.0D)) {
                realLength--;
            }

            for (int i = 0; i < realLength; i++) {
                dest.add(vertices[i]);
            }
            dest.scale(1.0D / realLength);
        } else if (length == 1) {
            dest.set(vertices[0]);
        }
    }

    public static Collection boolean1d(Collection dataIn, Point b1, Point b2, char op)
    {
        boolean dirty = true;
        Collection dataOut = new ArrayList(dataIn);
        // Each change restarts the pass, since the collection was modified under the iterator; the
        // loop ends after a pass leaves every segment unchanged. Elements must be two-point Point
        // arrays, and a null result removes the segment.
        while (dirty) {
            dirty = false;
            for (Iterator iterator = dataOut.iterator(); iterator.hasNext();) {
                Point[] line = (Point[])iterator.next();
                Point[][] boolResult = boolean1d(line[0], line[1], b1, b2, op);
                if (boolResult == null) {
                    dirty = true;
                    iterator.remove();
                    break;
                }
                boolean sameStart = (boolResult[0][0].epsilonEquals(line[0], epsilon)) && (boolResult[0][1].epsilonEquals(line[1], epsilon));

                boolean sameEnd = (boolResult[0][0].epsilonEquals(line[1], epsilon)) && (boolResult[0][1].epsilonEquals(line[1], epsilon));

                boolean same = (sameStart) || (sameEnd);

                if (!same) {
                    dirty = true;
                    iterator.remove();
                    dataOut.addAll(Arrays.asList(boolResult));
                    break;
                }
            }
        }

        return dataOut;
    }

    public static Point[][] boolean1d(Point a1, Point a2, Point b1, Point b2, char op)
    {
        // 'a' acts as union, 'c' as a minus b and 'i' as intersection; null means nothing remains.
        // A b shorter than 0.1 per coordinate keeps a for 'a' and 'c' and gives nothing for 'i'.
        if (b1.epsilonEquals(b2, 0.1D)) {
            switch (op) {
                case 'c':
                case 'a':
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    return (Point[][])null;
            }
        }

        Vector3d av = new Vector3d(a2);
        av.sub(a1);
        Vector3d bv = new Vector3d(b2);
        bv.sub(b1);
        // Turns b to run the same way as a, so the cases below can pair a1 with b1 and a2 with b2.
        if (av.dot(bv) < 0.0D) {
            Point temp = b1;
            b1 = b2;
            b2 = temp;
        }

        boolean p1p3 = a1.epsilonEquals(b1, epsilon);
        boolean p2p4 = a2.epsilonEquals(b2, epsilon);
        boolean p1p4 = a1.epsilonEquals(b2, epsilon);
        boolean p2p3 = a2.epsilonEquals(b1, epsilon);
        if ((p1p3) && (p2p4)) {
            switch (op) {
                case 'a':
                case 'i':
                    return new Point[][] { { a1, a2 } };
                case 'c':
                    return (Point[][])null;
            }
        }

        boolean p1OnP3P4 = pointIsOnLine(a1, a2, b1) || p1p3;
        boolean p2OnP3P4 = pointIsOnLine(a1, a2, b2) || p2p4;

        if ((!p1OnP3P4) && (!p2OnP3P4)) {
            boolean p3OnP1P2 = (pointIsOnLine(b1, b2, a1)) && (pointIsOnLine(b1, b2, a2));
            switch (op) {
                case 'a':
                    if (p3OnP1P2) {
                        return new Point[][] { { b1, b2 } };
                    }
                    return new Point[][] { { a1, a2 }, { b1, b2 } };
                case 'c':
                    if (p3OnP1P2) {
                        return null;
                    }
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    if (p3OnP1P2) {
                        return new Point[][] { { a1, a2 } };
                    }
                    return (Point[][])null;
            }

        }
        else if ((p1OnP3P4) && (p2OnP3P4)) {
            switch (op) {
                case 'a':
                    return new Point[][] { { a1, a2 } };
                case 'c':
                    if ((p1p3) || (p2p4)) {
                        if (p1p3)
                            return new Point[][] { { b2, a2 } };
                        if (p2p4)
                            return new Point[][] { { a1, b1 } };
                        return new Point[][] { { a1, a2 } };
                    }
                    return new Point[][] { { a1, b1 }, { b2, a2 } };
                case 'i':
                    return new Point[][] { { b1, b2 } };
            }
        } else if ((p1OnP3P4) && (pointIsOnLine(b1, b2, a2))) {
            switch (op) {
                case 'a':
                    return new Point[][] { { a1, b2 } };
                case 'c':
                    if (p1p3) {
                        return null;
                    }
                    return new Point[][] { { a1, b1 } };
                case 'i':
                    return new Point[][] { { b1, a2 } };
            }
        } else if ((p2OnP3P4) && (pointIsOnLine(b1, b2, a1))) {
            switch (op) {
                case 'a':
                    return new Point[][] { { b1, a2 } };
                case 'c':
                    if (p2p4) {
                        return null;
                    }
                    return new Point[][] { { b2, a2 } };
                case 'i':
                    return new Point[][] { { a1, b2 } };
            }
        } else if (p1p4) {
            switch (op) {
                case 'a':
                    return new Point[][] { { b1, a2 } };
                case 'c':
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    return (Point[][])null;
            }
        } else if (p2p3) {
            switch (op) {
                case 'a':
                    return new Point[][] { { b1, a2 } };
                case 'c':
                    return new Point[][] { { a1, a2 } };
                case 'i':
                    return (Point[][])null;
            }

        }

        // Any other op, or an unmatched case, ends here.
        throw new RuntimeException("Unknown case: a1 = " + a1 + " a2 = " + a2 + " b1 = " + b1 + " b2 = " + b2 + " operation = " + op);
    }

    private static final Point[][] emptyPolylines = new Point[0][0];

    /**
     * These scratch vectors are shared by every caller of rayTriangleIntersection, which is why
     * that method is synchronized. Any other method that uses them must hold the same class lock,
     * or concurrent calls will overwrite each other's intermediate values.
     */
    private static Vector3d edge1 = new Vector3d();

    private static Vector3d edge2 = new Vector3d();

    private static Vector3d triP = new Vector3d();

    private static Vector3d offset = new Vector3d();

    private static Vector3d crossTemp = new Vector3d();

    
    /**
     * Try to make a deep copy (e.g. of a polyline). Returns an array of new
     * Points with the same values as the input polyline.
     *
     * @param points the given points
     * @return deep copied points
     */
    public static Point[] deepCopy(Point[] points)
    {
        Point[] back = new Point[points.length];
        for (int i = 0; i < points.length; i++)
        {
            back[i] = new Point(points[i]);
        }
        return back;
    }

    /**
     * Try to make a deep copy of a set of polygon or polylines. Returns an array of arrays of new
     * Points with the same values as the input polygon or polyline.
     *
     * @param points the given points
     *
     * @return the deeply copied points
     */
    public static Point[][] deepCopy(Point[][] points)
    {
        Point[][] back = new Point[points.length][];
        for (int i = 0; i < points.length; i++)
        {
            // Null rows are kept as null instead of being copied.
            back[i] = points[i] != null ? deepCopy(points[i]) : null;
        }
        return back;
    }

    /**
     * Try to make a deep copy of a set of 3D points (e.g. of a polyline).
     * Returns a deep copy of an array of new 3D Points
     *
     * @param points the given points
     * @return deep copied points
     */
    public static Point3d[] deepCopy3d(Point3d[] points)
    {
        Point3d[] back = new Point3d[points.length];
        for (int i = 0; i < points.length; i++)
        {
            back[i] = new Point3d(points[i]);
        }
        return back;
    }

    /**
     * Try to make a deep copy (e.g. of a polygon or polylines) of a 2D set of 3D points.
     * Returns an array of arrays of new 3D Points with the same values as the input polygon
     * or polyline.
     *
     * @param points the given points
     * @return deep copied points
     */
    public static Point3d[][] deepCopy3d(Point3d[][] points)
    {
        Point3d[][] back = new Point3d[points.length][];
        
        for (int i = 0; i < points.length; i++)
        {
            // Every row must be non-null, because deepCopy3d reads its length. This differs from
            // deepCopy(Point[][]), which keeps null rows.
            back[i] = deepCopy3d(points[i]);
        }
        
        return back;
    }

    /**
     * Checks if the given circular polyline is covered by one of the given circles.
     *
     * @param polyline the given polyline
     * @param inputPolygon the center of the circle formed by the polyline
     * @param circles the given circles
     * @param pointTolerance the given point tolerance
     * @param lineTolerance the given line tolerance
     * @return test result
     */
    private static boolean isCoveredByCircles(Point[] polyline, Point inputPolygon,
        Point[][] circles, double pointTolerance, double lineTolerance)
    {
        // length is the radius of the polyline's circle, measured from its first point.
        double length = polyline[0].distance(inputPolygon);
        Point center = new Point();
        for (int i = 0; i < circles.length; i++)
        {
            // A circle covers the polyline when the difference in radius plus the distance between
            // the centers is below pointTolerance. For example, radii 5 and 5.02 with centers 0.01
            // apart give 0.03, which covers at a tolerance of 0.05. The center object is reused,
            // and it is read only after isCircle has been given the same circle.
            if (isCircle(circles[i], center) && Math.abs(center.distance(circles[i][0]) - length)
                + center.distance(inputPolygon) < pointTolerance)
            {
                return true;
            }
        }

        return false;
    }

    
    /**
     * Returns a collection of the shared line segments of two polygons.
     *
     * @param targetPoly the target polygon
     * @param testPoly the test polygon
     * @param result the resulting polylines (a collection of arrays of points, each pair define
     *               a line segment)
     * @param pointTolerance the given point tolerance
     * @param lineTolerance the given line tolerance
     *
     * @return the total length of the shared segments
     */
    public static double getSharedSegments(Point[] targetPoly, Point[] testPoly, Collection result,
        double pointTolerance, double lineTolerance)
    {    	
    	// The collection is cleared first, so it holds only this call's segments.
    	result.clear();
    	double resultLength = 0.0;
    	
        // Only consecutive point pairs are walked. The closing edge is included only if the
        // polygon repeats its first point at the end.
        for (int i = 0; i < targetPoly.length - 1; i++)
        {
            Point aa = targetPoly[i];
            Point bb = targetPoly[i + 1];

            Point[][] dropLines = dropPolylineOnSegment(testPoly, aa, bb, pointTolerance,
            	lineTolerance);
        	
            if (dropLines != null)
            {
            	for (int q=0; q<dropLines.length; q++)
                {
            		Point[][] intersection = boolean1d(dropLines[q][0], dropLines[q][1], aa, bb, 
                            'i');
            		if (intersection != null)
            		{
            			// Only the first piece of each 'i' result is used.
            			Point p1 = intersection[0][0];
            			Point p2 = intersection[0][1];
            			// Pieces whose ends are within 1.0 of each other are skipped, whatever
            			// pointTolerance and lineTolerance are.
            			if (!p1.epsilonEquals(p2, 1.0))
            			{
            				Point[] newIntersection = {p1, p2};
            				result.add(newIntersection);
            				resultLength += p1.distance(p2);
            			}
        			}
                }
            }
        }

    	return resultLength;
    }

    /**
     * Compute a collection of shared line segments between pairs of polygons.
     *
     * @param targetPolys the target polygons
     * @param testPolys the test polygons
     * @param results the results
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return the total length of the shared segments
     */
    public static double getSharedSegments(List<Point[]> targetPolys,
    	List<Point[]> testPolys, Collection results, double pointTolerance,
    	double lineTolerance)
    {    	
    	// The collection is cleared first. Each target entry is one segment, and only its first
    	// two points are read.
    	results.clear();
    	double resultLength = 0.0;
    	
        for (int i = 0; i < targetPolys.size(); i++)
        {
            Point[][] dropLines = dropSegmentsOnSegment(testPolys, 
            	targetPolys.get(i)[0], targetPolys.get(i)[1], pointTolerance,
            	lineTolerance, false);
            if (dropLines != null)
            {
            	for (int q=0; q<dropLines.length; q++)
                {
            		Point[][] intersection = boolean1d(dropLines[q][0], dropLines[q][1], targetPolys.get(i)[0], targetPolys.get(i)[1], 
            			'i');
            		if (intersection != null)
            		{
            			Point p1 = intersection[0][0];
            			Point p2 = intersection[0][1];
            			if (!p1.epsilonEquals(p2, 1.0))
            			{
            				Point[] newIntersection = {p1, p2};
            				results.add(newIntersection);
            				resultLength += p1.distance(p2);
            			}
        			}
                }
            }
        }

    	return resultLength;
    }

    


    /**
     * Lift a polygon off (raycast it up towards a bintree).
     *
     * @param polygons the list of polygons
     * @param bintree the given bintree
     * @param tolerance the given tolerance
     *
     * @return the points of lifted polygons
     */
    public static ArrayList<Point[]> liftPolygons(ArrayList<Point[]> polygons,
            Bintree<PolygonBrep.Polygon> bintree, double tolerance)
    {
        ArrayList<Point[]> liftedPolygons = new ArrayList<Point[]>();
        
        for(Point[] polygon : polygons)
        {
            liftedPolygons.add(liftPolygon(polygon, bintree, tolerance));
        }
        
        return liftedPolygons;
    }

    /**
     * Lift a polygon off (raycast it up towards a bintree).
     *
     * @param polygon the polygon
     * @param bintree the given bintree
     * @param tolerance the given tolerance
     *
     * @return the lifted polygon points
     */
    public static Point[] liftPolygon(Point[] polygon, Bintree<PolygonBrep.Polygon> bintree,
        double tolerance)
    {
        Point[] newPolygon = new Point[polygon.length];
        
        for(int i = 0; i < polygon.length; i++)
        {
            newPolygon[i] = liftPoint(bintree, polygon[i], tolerance);
        }
        
        return newPolygon;
    }

    
    /**
     * Lift a point upwards. Raycast intersection is done with 4 rays slightly offset from the 
     * center point.
     *
     * @param bintree the given bintree
     * @param point the given point
     * @param tolerance the given tolerance
     *
     * @return the lifted point
     */
    public static Point liftPoint(Bintree<PolygonBrep.Polygon> bintree, Point point,
        double tolerance)
    {
        Point collisionPoint;
        
        // The box keeps the bintree's full z extent, so every polygon above or below the point is
        // a candidate. In x and y it shrinks to a square of side tolerance around the point. For
        // example, with tolerance 0.2 and point (3,4), the square spans x 2.9–3.1 and y 3.9–4.1.
        Point3d min = new Point3d(bintree.getMin());
        Point3d max = new Point3d(bintree.getMax());
        min.x = point.x - 0.5 * tolerance;
        min.y = point.y - 0.5 * tolerance;
        max.x = point.x + 0.5 * tolerance;
        max.y = point.y + 0.5 * tolerance;
        ArrayList intersectingObjects = new ArrayList();
        bintree.searchBox(min, max, intersectingObjects);
        
        Point3d liftZ = null;
        
        ArrayList<Point3d> pnts = new ArrayList<Point3d>();
        
        for (PolygonBrep.Polygon p : (ArrayList<PolygonBrep.Polygon>) intersectingObjects)
        {
            // Only the first three points of each polygon are used, so the polygons in the bintree
            // are treated as triangles.
            pnts.addAll(triangleBoxIntersections(new Point3d(p.getPoints()[0]),
                new Point3d(p.getPoints()[1]),
                new Point3d(p.getPoints()[2]), min, max));
        }

        // The highest z among all triangle/box contact points becomes the lifted height.
        for (Point3d curSegEnd : pnts)
        {
            if ((liftZ == null) || (liftZ.z < curSegEnd.z))
            {
                liftZ = curSegEnd;
            }
        }
        
        if (liftZ != null)
        {
            collisionPoint = new Point(point.x, point.y, liftZ.z);
        }
        else
        {
            // When nothing is hit, the same Point instance is returned, not a copy. Callers that
            // mutate the result will change the input polygon.
            collisionPoint = point;
        }

        return collisionPoint;
    }

    /** 
     * Lift points upwards, works in place. Adds the given value to the z of every point.
     *
     * @param points the points of the polgyon or polyline
     * @param zvalue the given z-value.
     */
    public static void liftPoints(Point[] points, double zvalue)
    {
        for (Point p : points)
        {
            // This changes the given points in place. Any other array sharing these Point
            // instances will see the new z.
            p.z += zvalue;
        }
    }

    
    /**
     * Find the intersetcions between a triangle and a box.
     *
     * @param p1 the first point of the triangle
     * @param p2 the second point of the triangle
     * @param p3 the third point of the triangle
     * @param min the minimum point of the box
     * @param max the maximum point of the box
     *
     * @return an array list of all point intersections
     */
    private static ArrayList<Point3d> triangleBoxIntersections(Point3d p1, Point3d p2, Point3d p3,
        Point3d min, Point3d max)
    {
        ArrayList<Point3d> pnts = new ArrayList<Point3d>();
        
        if (pointBoxIntersects(p1, min, max, 1.0)) pnts.add(p1);
        if (pointBoxIntersects(p2, min, max, 1.0)) pnts.add(p2);
        if (pointBoxIntersects(p3, min, max, 1.0)) pnts.add(p3);
        addEdgeBoxIntersections(p1, p2, min, max, pnts);
        addEdgeBoxIntersections(p2, p3, min, max, pnts);
        addEdgeBoxIntersections(p3, p1, min, max, pnts);

        // Must also check if the box intersects polygon plane inside the box, though not edge.
        Point[] boxCorners = {
            new Point(min.x, min.y, min.z),
            new Point(max.x, min.y, min.z),
            new Point(max.x, max.y, min.z),
            new Point(min.x, max.y, min.z)};
        for (Point bCorner : boxCorners)
        {
            Point rayIntersection = new Point();
            // Rays go up from the four bottom corners of the box. They catch a triangle that
            // crosses the box interior without any vertex inside it or any edge passing through a
            // box face. frontFace is false, so the z range check below is the only filter on where
            // a hit may lie.
            if (rayTriangleIntersection(bCorner, rayUp, p1, p2, p3, rayIntersection, false) == 'i'
                && rayIntersection.z <= max.z
                && rayIntersection.z >= min.z)
            {
                pnts.add(rayIntersection);
            }
        }
        
        return pnts;
    }

    /**
     * Add edge box intersections.
     *
     * @param a the first point
     * @param b the second point
     * @param min the min point
     * @param max the max point
     * @param pnts the list the points should be added to
     */
    private static void addEdgeBoxIntersections(Point3d a, Point3d b, Point3d min, Point3d max,
        ArrayList<Point3d> pnts)
    {
        addEdgeSliceIntersection(a, b, min.x, 'x', min, max, pnts);
        addEdgeSliceIntersection(a, b, max.x, 'x', min, max, pnts);
        addEdgeSliceIntersection(a, b, min.y, 'y', min, max, pnts);
        addEdgeSliceIntersection(a, b, max.y, 'y', min, max, pnts);
        addEdgeSliceIntersection(a, b, min.z, 'z', min, max, pnts);
        addEdgeSliceIntersection(a, b, max.z, 'z', min, max, pnts);
    }

    /**
     * Add edge slice intersections.
     *
     * @param a the first vertex of the edge
     * @param b the second vertex of the edge
     * @param x the coordinate of the slice plane
     * @param plane the plane of the slice
     * @param min the min point
     * @param max the max point
     * @param pnts the list the points should be added to
     */
    private static void addEdgeSliceIntersection(Point3d a, Point3d b, double x, char plane,
        Point3d min, Point3d max, ArrayList<Point3d> pnts)
    {
        double ax = plane == 'x' ? a.x : plane == 'y' ? a.y : a.z;
        double bx = plane == 'x' ? b.x : plane == 'y' ? b.y : b.z;
        // The strict sign test skips edges that only touch the plane or lie in it. It also
        // guarantees that bx != ax, so the divisions below cannot be by zero.
        if ((bx - x) * (ax - x) < 0)
        {
            // urx is the weight on a and ury the weight on b, and they always sum to 1. For
            // example, with ax=0, bx=4 and x=1: urx=0.75, ury=0.25, so rp lands on the plane at 1.
            double urx = Math.abs((bx - x) / (bx - ax));
            double ury = Math.abs((ax - x) / (bx - ax));
            Point3d rp = new Point3d(a);
            rp.scale(urx);
            Point3d rp2 = new Point3d(b);
            rp2.scale(ury);
            rp.add(rp2);
            
            // These pick the two coordinates lying in the slice plane. For 'x' they are y and z,
            // for 'y' they are x and z, and for 'z' they are x and y. The crossing point is kept
            // only if both fall inside the box.
            double rpPlaneX = plane == 'x' ? rp.y : rp.x;
            double rpPlaneY = plane == 'z' ? rp.y : rp.z;
            double minPlaneX = plane == 'x' ? min.y : min.x;
            double maxPlaneX = plane == 'x' ? max.y : max.x;
            double minPlaneY = plane == 'z' ? min.y : min.z;
            double maxPlaneY = plane == 'z' ? max.y : max.z;
            
            if (rpPlaneX <= maxPlaneX && rpPlaneX >= minPlaneX && rpPlaneY <= maxPlaneY
                && rpPlaneY >= minPlaneY)
            {
                pnts.add(rp);
            }
        }
    }

    /**
     * Returns a collection of line segments defining the parts of the given polyline that
     * is not touching the intersection of given segments.
     *
     * @param polyline defining a series of line segments
     * @param segments the segments supposed to cover the polyline
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return a collection of line segments defining the parts of the given polyline that
     *         are not covered
     */
    public static Point[][] findSegmentsNotCoveredBySegments(Point[] polyline,
                                                                             Point[][] segments,
                                                                             double pointTolerance,
                                                                             double lineTolerance)
    {
    	return findSegmentsNotCoveredBySegments(polyline, segments, pointTolerance, lineTolerance, false);
    }

    
    /**
     * Returns a collection of line segments defining the parts of the given polyline that
     * is not touching the intersection of given segments.
     *
     * @param polyline defining a series of line segments
     * @param segments the segments supposed to cover the polyline
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     * @param requireSegmentOverlap flag deciding if the intersection of polyline
     *                              and segments is required to cover them both,
     *                              or just one of them
     *
     * @return a collection of line segments defining the parts of the given segment that is
     *         not touching the intersection of the given segments
     */
    public static Point[][] findSegmentsNotCoveredBySegments(Point[] polyline,
        Point[][] segments, double pointTolerance, double lineTolerance, 
        boolean requireSegmentOverlap)
    {
        // The work is done on copies, so the returned pieces start from fresh Point instances and
        // not from the caller's objects.
        Point[] shape = deepCopy(polyline);
        Point[][] sides = deepCopy(segments);
        Point center = new Point();
        // A circular shape whose radius and center match one of the covering circles within
        // pointTolerance counts as fully covered. In that case no segment-by-segment cutting is
        // done.
        if (isCircle(shape, center) && isCoveredByCircles(shape, center, sides, pointTolerance,
                                                          lineTolerance))
        {
            return emptyPolylines;
        }

        ArrayList<Point[]> polylines = new ArrayList<Point[]>(shape.length);
        Collection gulps = new ArrayList<Point[]>(3);
        // distanceSquared is compared against this, so pieces shorter than lineTolerance itself
        // are dropped. For example, lineTolerance 0.01 gives a threshold of 0.0001.
        double shortestSegment = lineTolerance * lineTolerance; // A tolerance, segments shorter
                                                                // won't be reported.
        boolean isClosed = GeomUtils2D.isClosedPolygon(shape);
        // A closed shape repeats its first point at the end, so its last edge is already in the
        // array. An open shape gets the edge from its last point back to its first through the
        // modulo below. For example, 4 open points give 4 edges, including 3→0.
        int shapeEdges = isClosed ? shape.length - 1 : shape.length; // Considerable edges
                                    // without closing edge, if shape forms a closed area.
        for (int i = 0; i < shapeEdges; i++)
        {
            gulps.clear();
            Point aa = shape[i];
            Point bb = shape[(i + 1) % shape.length];
            Point[] temp = {aa, bb};
            gulps.add(temp);
            // Take the shape-segment:
            for (int q = 0; q < sides.length; q++)
            {
                // Drop line on "gulp" of area which is not opaque yet:
                Point[][] dropLines = dropPolylineOnSegment(sides[q], aa, bb, pointTolerance,
                	lineTolerance, requireSegmentOverlap);

                if (dropLines != null)
                {
                    for (int h = 0; h < dropLines.length; h++)
                    {
                        Point[] newLine = dropLines[h];

                        // Each covering piece is cut out of the remaining uncovered pieces, so
                        // gulps is replaced by a new collection on every pass.
                        gulps = boolean1d(gulps, newLine[0], newLine[1], 'c');
                    }
                }
            }
            for (Iterator e = gulps.iterator(); e.hasNext();)
            { // All the clear apertures on this line segment.
                Point[] gulp = (Point[]) e.next();
                if (gulp[0].distanceSquared(gulp[1]) >= shortestSegment)
                { // Register "gulp" as clear.
                    polylines.add(gulp);
                }
            }
        }
        if (polylines.isEmpty())
        {
            return emptyPolylines;
        }
        return polylines.toArray(new Point[polylines.size()][]);
    }

    public static List<Point[]> findSegmentsNotCoveredBySegments(List<Point[]> polylines,
        List<Point[]> segments, double pointTolerance, double lineTolerance, 
        boolean requireSegmentOverlap)
    {
        ArrayList<Point[]> result = new ArrayList<Point[]>(polylines.size());
        Collection gulps = new ArrayList<Point[]>(3);
        double shortestSegment = lineTolerance * lineTolerance; // A tolerance, segments shorter
                                                                // won't be reported.
        for (int i = 0; i < polylines.size(); i++)
        {
            gulps.clear();
            // Only the first two points of each entry are read, so each entry is treated as a
            // single segment.
            Point aa = new Point(polylines.get(i)[0]);
            Point bb = new Point(polylines.get(i)[1]);
            gulps.add(new Point[] {aa,bb});

            // Take the shape-segment:
            for (int q = 0; q < segments.size(); q++)
            {
                Point[][] dropLines = dropPolylineOnSegment(segments.get(q), aa, bb,
                    pointTolerance, 1.0, requireSegmentOverlap);

                if (dropLines != null)
                {
                    for (int h = 0; h < dropLines.length; h++)
                    {
                        Point[] newLine = dropLines[h];

                        gulps = boolean1d(gulps, newLine[0], newLine[1], 'c');
                    }
                }

            }

            for (Iterator e = gulps.iterator(); e.hasNext();)
            {
                // All the clear apertures on this line segment.
                Point[] gulp = (Point[]) e.next();
                if (gulp[0].distanceSquared(gulp[1]) >= shortestSegment)
                { // Register "gulp" as clear.
                    result.add(gulp);
                }
            }
        }

        if (result.isEmpty())
        {
            // The empty result is a fixed-size list, so callers cannot add to it. A non-empty
            // result is a mutable ArrayList.
            return Arrays.asList(emptyPolylines);
        }
        return result;
    }

    
    /**
     * Return the parts of the footprint of the component which are not covered by the
     * footprints (and footprint holes) of the avoided components.
     *
     * @param component a given component
     * @param avoid a collection of to be avoided components
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return the uncovered segments of the component footprint
     */
    public static Point[][] findSegmentsNotCoveredByComponents(SEntity component,
        Collection avoid, double pointTolerance, double lineTolerance)
    {
        Point[] polygon = LayoutPlugin.getFootprint(component);
        ArrayList<Point[]> holes = new ArrayList<Point[]>(avoid.size());
        for (Iterator e = avoid.iterator(); e.hasNext();)
        {
            SEntity c = (SEntity) e.next();
            holes.add(LayoutPlugin.getFootprint(c));

            // Add the holes of component which are to be avoided.
            Point[][] h = LayoutPlugin.getFootprintHoles(c);
            for (int i = 0; i < h.length; i++)
            {
                holes.add(h[i]);
            }
        }

        return findSegmentsNotCoveredBySegments(polygon,
            holes.toArray(new Point[holes.size()][]), pointTolerance, lineTolerance);
    }

    /**
     * Takes a component as an input and returns the segments of its footprint holes that
     * don't intersect with components in avoid.
     *
     * @param component a component
     * @param avoid a collection of to be avoided components
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return the segments that don't intersect with components in avoid
     */
    public static Point[][] findHoleSegmentsNotCoveredByComponents(SEntity component,
        Collection avoid, double pointTolerance, double lineTolerance)
    {
        // Only the footprints of avoided components are used here, not their holes. A component
        // without holes yields nothing.
        Point[][] holes = LayoutPlugin.getFootprintHoles(component);
        if (holes.length == 0)
        {
            return emptyPolylines;
        }
        Point[][] avoids = new Point[avoid.size()][];
        int a = 0;
        for (Iterator e = avoid.iterator(); e.hasNext();)
        {
            SEntity c = (SEntity) e.next();
            avoids[a++] = LayoutPlugin.getFootprint(c);
        }

        ArrayList<Point[]> result = new ArrayList<Point[]>();
        for (int i = 0; i < holes.length; i++)
        {
            Point[][] uncovered = findSegmentsNotCoveredBySegments(holes[i], avoids,
                pointTolerance, lineTolerance);
            for (int j = 0; j < uncovered.length; j++)
            {
                result.add(uncovered[j]);
            }
        }

        if (result.isEmpty())
        {
            return emptyPolylines;
        }
        return result.toArray(new Point[result.size()][]);
    }

    /**
     * Return the parts of this polygon, which lie inside of the polygon.
     * Polygons and holes of the intersection are returned together.
     *
     * @param component a given component
     * @param avoid a collection of to be avoided components
     *
     * @return the parts of this polygon, which lie inside of the polygon
     */
    public static Point[][] findIntersectingPolygons(SEntity component, SEntity avoid)
    {
        // A copy is taken because Area.intersect changes the receiving area in place. The avoid
        // area is only read.
        Area intersect = LayoutPlugin.getAreaCopy(component);
        intersect.intersect(LayoutPlugin.getArea(avoid));
        if (intersect.isEmpty())
        {
            return emptyPolylines;
        }

        ArrayList<Point[]> polygons = new ArrayList<Point[]>();
        // Outlines and holes go into the same list, so the result mixes them without marking which
        // is which.
        LayoutPlugin.areaToPolygons(intersect, polygons, polygons);
        return polygons.toArray(new Point[polygons.size()][]);
    }

    
    /**
     * Cross a but avoid the error thrown by vecmath if the vectors are parallel.
     *
     * @param a the first vector
     * @param b the second vector
     * @param target the result vector
     */
    private static void safeCross(
        Vector3d a, Vector3d b, Vector3d target)
    {
        // The 0.9995 threshold on the dot product assumes unit vectors. Near-parallel inputs are
        // crossed with the z axis instead, or with the x axis when a itself is close to z. This
        // keeps the result away from a zero vector. The result is not normalized.
        if (Math.abs(a.dot(b)) > 0.9995)
        {  // Don't cross if vectors parallel
            if (Math.abs(a.dot(zAxis)) < 0.9995)
            {
                target.cross(a, zAxis);
            }
            else
            {
                target.cross(a, xAxis);
            }
        }
        else
        {
            target.cross(a, b);
        }
    }

    
    public static void slerp(Vector3d v0, Vector3d v1, double t,
        Vector3d target)
    {
        // The exact values 0 and 1 return an endpoint directly, with no trigonometry.
        if (t == 0)
        {
            target.set(v0);
        }
        else if (t == 1)
        {
            target.set(v1);
        }
        else
        {
            // Calc cosine.
            double cosom = v0.dot(v1);
            // Nearly equal directions use linear interpolation followed by normalization. This
            // avoids dividing by a tiny sine.
            if (cosom > 0.9995)
            { // Close enough, linear interpolation
                target.interpolate(v0, v1, t);
                target.normalize();
            }
            else
            {             
                // Opposite vectors do not define a unique rotation plane. The turn is split into
                // two quarter turns through a vector perpendicular to v0, and t is rescaled to
                // 0..1 within each half.
                if (cosom < -0.9995)
                { // Opposite vectors
                    Vector3d orth = new Vector3d();
                    safeCross(v0, v1, orth);
                    if (t < 0.5)
                    { // First half of rotation
                        v1 = orth;
                        t *= 2;
                    }
                    else
                    { // Second half of rotation
                        v0 = orth;
                        t = (t - 0.5) * 2;
                    }
                    // The new end vector is perpendicular to the start, so their cosine is 0.
                    cosom = 0.0; // Rotation margin is now pi/2
                }
                
                // Calc angle.  
                double omega = v0.angle(v1) * t;
                
                // Calc orthonormal base
                Vector3d res = new Vector3d(v0);
                // res becomes the part of v1 orthogonal to v0, assuming v0 is unit length.
                // Together the two form the plane of rotation. For example, with v0=(1,0,0),
                // v1=(0,1,0) and t=0.5: omega=π/4, res=(0,1,0), so the target is (0.707,0.707,0).
                res.scale(cosom);
                res.sub(v1, res);
                res.normalize();
                
                double sinom = Math.sin(omega);
                cosom = Math.cos(omega);
                
                target.x = v0.x * cosom + res.x * sinom;
                target.y = v0.y * cosom + res.y * sinom;
                target.z = v0.z * cosom + res.z * sinom;
            }
        }        
    }

    /**
     * Test if two boxes are in intersecting position.
     *
     * @param min1 minimum point of box1
     * @param max1 maximum point of box1
     * @param min2 minimum point of box2
     * @param max2 maximum point of box2
     * @return the test result
     */
    public static boolean boxBoxIntersection(Tuple3d min1, Tuple3d max1,
                                             Tuple3d min2, Tuple3d max2) 
    {
        // if out both sides of any axis, no collision detected
        if ( min1.x > max2.x || min2.x > max1.x )
            return false;       
        // The comparisons are strict, so boxes that only share a face, edge or corner still count
        // as intersecting.
        if ( min1.y > max2.y || min2.y > max1.y )
            return false;
        if ( min1.z > max2.z || min2.z > max1.z )
            return false;        
        return true;
    }

    
   
    public static boolean rayBoxIntersection(Tuple3d startPoint, Vector3d rayVector,
        Tuple3d minBox, Tuple3d maxBox, boolean checkBackFace)
    {
        // This is a slab test. tNear collects the largest entry distance and tFar the smallest
        // exit distance over all axes. The ray misses once tNear exceeds tFar.
        double tFar = Double.MAX_VALUE;
        double tNear = -Double.MAX_VALUE;
        
        // A direction component under 1e-6 in magnitude is treated as parallel to that slab. The
        // start point must then already lie within it.
        if (rayVector.x > -1e-6 && rayVector.x < 1e-6)
        {
            if ((startPoint.x < minBox.x) || (startPoint.x > maxBox.x))
            {
                return false;
            }
        }
        else
        {
            // Compute intersection distance to plane normal to x-axis
            double t1 = (minBox.x - startPoint.x)/rayVector.x;
            double t2 = (maxBox.x - startPoint.x)/rayVector.x;
            double tmp;
            
            // Find the one closest to (and in front of) ray
            if(t1 > t2)
            {
               tmp = t1;
               t1 = t2;
               t2 = tmp;
            }
            // tNear is maximum distance to any normal-plane we have encountered
            if(t1 > tNear)
            {
                tNear = t1;
            }
            // tFar is minumum distance to any normal-plane we have encountered
            if(t2 < tFar)
            {
                tFar = t2;
            }
            // If we are past the farthest normal-plane, or before the nearest normal plane,
            // we can stop
            if ((tNear > tFar) || (checkBackFace && tFar < 0))
            {
                return false;
            }
        }
        // Check Y-axis
        if (rayVector.y > -1e-6 && rayVector.y < 1e-6)
        {
            if ((startPoint.y < minBox.y) || (startPoint.y > maxBox.y))
            {
                return false;
            }
        }
        else
        {
            // Compute intersection distance to plane normal to y-axis
            double t1 = (minBox.y - startPoint.y)/rayVector.y;
            double t2 = (maxBox.y - startPoint.y)/rayVector.y;
            double tmp;
            // Find the one closest to (and in front of) ray
            if(t1 > t2)
            {
               tmp = t1;
               t1 = t2;
               t2 = tmp;
            }
            // tNear is maximum distance to any normal-plane we have encountered
            if(t1 > tNear)
            {
                tNear = t1;
            }
            // tFar is minumum distance to any normal-plane we have encountered
            if(t2 < tFar)
            {
                tFar = t2;
            }
            // If we are past the farthest normal-plane, or before the nearest normal plane,
            // we can stop
            if ((tNear > tFar) || (checkBackFace && tFar < 0))
            {
                return false;
            }
        }
        // Check Z-axis
        if (rayVector.z > -1e-6 && rayVector.z < 1e-6)
        {
            if ((startPoint.z < minBox.z) || (startPoint.z > maxBox.z))
            {
                return false;
            }
        }
        else
        {
            // Compute intersection distance to plane normal to z-axis
            double t1 = (minBox.z - startPoint.z)/rayVector.z;
            double t2 = (maxBox.z - startPoint.z)/rayVector.z;
            
            double tmp;
            // Find the one closest to (and in front of) ray
            if(t1 > t2)
            {
                tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            // tNear is maximum distance to any normal-plane we have encountered
            if(t1 > tNear)
            {
                tNear = t1;
            }
            // tFar is minumum distance to any normal-plane we have encountered
            if(t2 < tFar)
            {
                tFar = t2;
            }
            if ((tNear > tFar) || (checkBackFace && tFar < 0))
            {
                return false;
            }
        }
        // Everything intersects
        return true;
    }

    
    /**
     * Test if a ray intersects with a triangle.
     *
     * @param startPoint the origin of the ray
     * @param rayVector the direction of the ray
     * @param tp1 the first point of the triangle
     * @param tp2 the second point of the triangle
     * @param tp3 the third point of the triangle
     * @param intersectionPoint the found intersection point
     * @return 'i' (intersects), 'o' (outside), 'p' (parallel)
     */
    @Deprecated
    public static char rayTriangleIntersection(Tuple3d startPoint, Vector3d rayVector,
        Tuple3d tp1, Tuple3d tp2, Tuple3d tp3, Tuple3d intersectionPoint)
    {
    	return rayTriangleIntersection(startPoint, rayVector, tp1, tp2, tp3, intersectionPoint, true);
    }

    
    /**
     * Test if a ray intersects with a triangle.
     *
     * @param startPoint the origin of the ray
     * @param rayVector the direction of the ray
     * @param tp1 the first point of the triangle
     * @param tp2 the second point of the triangle
     * @param tp3 the third point of the triangle
     * @param intersectionPoint the found intersection point
     * @param frontFace if true, intersections not in front of the start point count as outside
     * @return 'i' (intersects), 'o' (outside), 'p' (parallel)
     */
    public static synchronized char rayTriangleIntersection(Tuple3d startPoint, Vector3d rayVector,
    	Tuple3d tp1, Tuple3d tp2, Tuple3d tp3, Tuple3d intersectionPoint, boolean frontFace)
    {
        
    	// This is the Möller–Trumbore ray/triangle test. It returns 'p' when the ray is parallel
    	// to the triangle's plane, 'o' when the hit falls outside the barycentric range and 'i'
    	// otherwise. It runs under the class lock because edge1, edge2, triP, offset and crossTemp
    	// are static.
    	edge1.sub(tp2, tp1);
    	edge2.sub(tp3, tp1);
    	triP.cross(rayVector, edge2);
        double det = edge1.dot(triP);
        // This tolerance is absolute, so it does not scale with the input. The determinant grows
        // with the edge lengths and the ray length, so a small triangle or a short ray vector can
        // be reported as parallel even when it is not.
        double tolerance = 0.001; // Test if ray is parallel to plane of the triangle.
        if (det > -tolerance && det < tolerance)
        {
            return 'p';
        }

        double invDet = 1.0 / det;
        offset.sub(startPoint, tp1);
        double u = offset.dot(triP) * invDet;
        if (u < 0.0 || u > 1.0)
        {
            return 'o';
        }
        crossTemp.cross(offset, edge1);
        double v = rayVector.dot(crossTemp) * invDet;
        // The extra 1e-8 of slack lets hits that land exactly on the edge opposite tp1 still count
        // as inside, despite rounding.
        if (v < 0.0 || u + v > 1.00000001)
        {
            return 'o';
        }

        // intersectionPoint is written before the front-face test. When that test then returns
        // 'o', the point still holds the plane hit. When 'p' or an earlier 'o' is returned, the
        // point is left untouched.
        intersectionPoint.x = tp1.x + edge1.x * u + edge2.x * v;
        intersectionPoint.y = tp1.y + edge1.y * u + edge2.y * v;
        intersectionPoint.z = tp1.z + edge1.z * u + edge2.z * v;
        
        if (frontFace)
        {
	        offset.sub(intersectionPoint, startPoint);
	        double angle = rayVector.dot(offset);
	        // Hits behind the start point are rejected. So are hits so close to it that
	        // rayVector·offset stays under 0.01.
	        if (angle < 0.01)
	        {
	            return 'o';
	        }
        }
        
        return 'i';     
    }

    /**
     * Synchronized because both overloads share the static scratch vectors below. Both lock on
     * GeomUtils.class.
     */
    public static synchronized char segmentTriangleIntersection(Tuple3d segmentStart,
                                                                Tuple3d segmentEnd,
                                                                Tuple3d triangleA,
                                                                Tuple3d triangleB,
                                                                Tuple3d triangleC,
                                                                Tuple3d intersectionPoint)
    {
        return segmentTriangleIntersection(segmentStart, segmentEnd, triangleA, triangleB,
                triangleC, intersectionPoint, 0.001);
    }

    private static Vector3d rayDirection = new Vector3d();

    /**
     * Returns 'p' for a zero-length segment or a segment nearly parallel to the triangle plane,
     * 'o' when it misses, and 'i' on a hit. Because rayDirection is unit length, det scales with
     * the triangle's edge lengths. The same tolerance therefore rejects more directions for small
     * triangles.
     */
    public static synchronized char segmentTriangleIntersection(Tuple3d segmentStart,
                                                                Tuple3d segmentEnd,
                                                                Tuple3d triangleA,
                                                                Tuple3d triangleB,
                                                                Tuple3d triangleC,
                                                                Tuple3d intersectionPoint,
                                                                double distanceTolerance)
    {
        rayDirection.sub(segmentEnd, segmentStart);
        if (!safeNormalize(rayDirection))
        {
            return 'p';
        }

        // Moeller-Trumbore ray/triangle intersection

        edge1.sub(triangleB, triangleA);
        edge2.sub(triangleC, triangleA);
        triP.cross(rayDirection, edge2);
        double det = edge1.dot(triP);
        if (det > -distanceTolerance && det < +distanceTolerance)
        {
            return 'p';
        }
        double invDet = 1.0 / det;
        offset.sub(segmentStart, triangleA);
        // u weights edge1 (toward B) and v weights edge2 (toward C), matching the hit
        // reconstruction below.
        double u = offset.dot(triP) * invDet;
        if (u < 0 || u > 1)
        {
            return 'o';
        }
        crossTemp.cross(offset, edge1);
        double v = rayDirection.dot(crossTemp) * invDet;
        if (v < 0 || u + v > 1)
        {
            return 'o';
        }
        // intersectionPoint is written before the extent test, so after an 'o' from that test it
        // still holds the plane hit.
        intersectionPoint.x = triangleA.x + u * edge1.x + v * edge2.x;
        intersectionPoint.y = triangleA.y + u * edge1.y + v * edge2.y;
        intersectionPoint.z = triangleA.z + u * edge1.z + v * edge2.z;

        // offset and crossTemp are reused here as the vectors from each segment end to the hit.
        // Their dot product is <= 0 only when the hit lies between the ends. Example: ends z=0 and
        // z=2 with hit z=1 gives -1, so 'i'. A hit at z=3 gives 3, so 'o'. This test also rejects
        // hits behind segmentStart. The tolerance is compared with a squared length.
        offset.sub(intersectionPoint, segmentStart);
        crossTemp.sub(intersectionPoint, segmentEnd);
        if (offset.dot(crossTemp) > distanceTolerance)
        {
            return 'o';
        }
        return 'i';
    }

    /**
     * Computes the normal of a polygon.
     *
     * @param vertices the vertices of the polygon
     * @param normalize whether the normal should be normalised or not.
     * @param result the computed normal
     * @return true if the polygon was non-degenerate and
     *         computing the normal was successful, and false otherwise.
     */
    public static boolean polygonNormal(Tuple3f[] vertices, boolean normalize, Tuple3f result)
    {
        return polygonNormal(vertices, 0, vertices.length, normalize, result);
    }

    /**
     * Computes the normal of a polygon.
     *
     * @param vertices the vertices of the polygon
     * @param normalize whether the normal should be normalised or not.
     * @param result the computed normal
     * @return true if the polygon was non-degenerate and
     *         computing the normal was successful, and false otherwise.
     */
    public static boolean polygonNormal(Tuple3d[] vertices, boolean normalize, Tuple3d result)
    {
        return polygonNormal(vertices, 0, vertices.length, normalize, result);
    }

    /**
     * Computes the normal of a polygon.
     *
     * @param vertices the vertices of the polygon
     * @param start the index of the first vertex
     * @param num the number of vertices to use
     * @param normalize whether the normal should be normalised or not.
     * @param result the computed normal
     * @return true if the polygon was non-degenerate and
     *         computing the normal was successful, and false otherwise.
     */
    public static boolean polygonNormal(Tuple3f[] vertices,
                                        int start,
                                        int num,
                                        boolean normalize,
                                        Tuple3f result)
    {

        // Needs at least three vertices inside the array. A negative start is not checked here.
        boolean result_success = start < vertices.length && start + num <= vertices.length
            && num > 2;
        if (result_success)
        {
            result.set(0, 0, 0);
            // Newell sum. Its length is twice the polygon area, and its direction follows the
            // right-hand rule over the vertex order. Example: (0,0,0), (1,0,0), (1,1,0), (0,1,0)
            // gives (0,0,2), which normalizes to (0,0,1).
            for (int i = 0; i < num; ++i)
            {
                Tuple3f v1 = vertices[start + i];
                // Wraps within the range, so the last vertex pairs with vertices[start], not
                // vertices[0].
                Tuple3f v2 = vertices[start + (i + 1) % num];
                result.x += (v1.y - v2.y) * (v1.z + v2.z);
                result.y += (v1.z - v2.z) * (v1.x + v2.x);
                result.z += (v1.x - v2.x) * (v1.y + v2.y);
            }
            // Without normalization a zero normal from collinear or repeated vertices still
            // returns true.
            if (normalize)
            {
                float d = result.x * result.x + result.y * result.y + result.z * result.z;
                if (d > 0)
                {
                    result.scale(1 / (float) Math.sqrt(d));
                }
                else
                {
                    // On failure result is left as the zero vector.
                    result_success = false;
                }
            }
        }
        return result_success;
    }

    /**
     * Computes the normal of a polygon.
     *
     * @param vertices the vertices of the polygon
     * @param start the index of the first vertex
     * @param num the number of vertices to use
     * @param normalize whether the normal should be normalised or not.
     * @param result the computed normal
     * @return true if the polygon was non-degenerate and
     *         computing the normal was successful, and false otherwise.
     */
    public static boolean polygonNormal(Tuple3d[] vertices,
                                        int start,
                                        int num,
                                        boolean normalize,
                                        Tuple3d result)
    {

        boolean result_success = start < vertices.length && start + num <= vertices.length
            && num > 2;
        if (result_success)
        {
            result.set(0, 0, 0);
            for (int i = 0; i < num; ++i)
            {
                Tuple3d v1 = vertices[start + i];
                Tuple3d v2 = vertices[start + (i + 1) % num];
                result.x += (v1.y - v2.y) * (v1.z + v2.z);
                result.y += (v1.z - v2.z) * (v1.x + v2.x);
                result.z += (v1.x - v2.x) * (v1.y + v2.y);
            }
            if (normalize)
            {
                double d = result.x * result.x + result.y * result.y + result.z * result.z;
                if (d > 0)
                {
                    result.scale(1 / Math.sqrt(d));
                }
                else
                {
                    result_success = false;
                }
            }
        }
        return result_success;
    }

    /**
     * Computes the normal of a polygon.
     *
     * @param vertices the vertices of the polygon
     * @param start the index of the first vertex
     * @param num the number of vertices to use
     * @param normalize whether the normal should be normalised or not.
     * @param result the computed normal
     * @return true if the polygon was non-degenerate and
     *         computing the normal was successful, and false otherwise.
     */
    public static boolean polygonNormal(List vertices,
                                        int start,
                                        int num,
                                        boolean normalize,
                                        Tuple3d result)
    {

        boolean result_success =
            start < vertices.size() && start + num <= vertices.size() && num > 2;
        if (result_success)
        {
            result.set(0, 0, 0);
            for (int i = 0; i < num; ++i)
            {
                // Elements must be Tuple3d instances, or the cast throws.
                Tuple3d v1 = (Tuple3d) vertices.get(start + i);
                Tuple3d v2 = (Tuple3d) vertices.get(start + (i + 1) % num);
                result.x += (v1.y - v2.y) * (v1.z + v2.z);
                result.y += (v1.z - v2.z) * (v1.x + v2.x);
                result.z += (v1.x - v2.x) * (v1.y + v2.y);
            }
            if (normalize)
            {
                result_success = safeNormalize(result);
            }
        }
        return result_success;
    }

    /**
     * Normalizes the vector, only if the length is large enough.
     *
     * @param v the vector to be normalized.
     * @return true if the vector was normalized, false otherwise.
     */
    public static boolean safeNormalize(Tuple3d v)
    {
        // Only an exactly zero or NaN squared length is rejected; v is left unchanged then.
        double d = v.x * v.x + v.y * v.y + v.z * v.z;
        if (d > 0)
        {
            v.scale(1 / Math.sqrt(d));
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Computes the cross product of two vectors constructed out of three points.
     *
     * @param p1 the first point
     * @param p2 the second point
     * @param p3 the third point
     * @param cross_product the resulting cross product vector
     */
    public static void triangleCrossProduct(Tuple3d p1, Tuple3d p2, Tuple3d p3, Tuple3d cross_product)
    {
        // All differences are taken into locals first, so cross_product may be the same object as
        // one of the points. The result is (p2 - p1) x (p3 - p1), whose length is twice the
        // triangle area.
        double v1x = p2.x - p1.x;
        double v1y = p2.y - p1.y;
        double v1z = p2.z - p1.z;
        double v2x = p3.x - p1.x;
        double v2y = p3.y - p1.y;
        double v2z = p3.z - p1.z;
        cross_product.x = v1y * v2z - v1z * v2y;
        cross_product.y = v1z * v2x - v1x * v2z;
        cross_product.z = v1x * v2y - v1y * v2x;
    }

    /**
     * Computes the cross product of two vectors constructed out of three points.
     *
     * @param p1 the first point
     * @param p2 the second point
     * @param p3 the third point
     * @param cross_product the resulting cross product vector
     */
    public static void triangleCrossProduct(Tuple3f p1, Tuple3f p2, Tuple3f p3, Tuple3f cross_product)
    {
        float v1x = p2.x - p1.x;
        float v1y = p2.y - p1.y;
        float v1z = p2.z - p1.z;
        float v2x = p3.x - p1.x;
        float v2y = p3.y - p1.y;
        float v2z = p3.z - p1.z;
        cross_product.x = v1y * v2z - v1z * v2y;
        cross_product.y = v1z * v2x - v1x * v2z;
        cross_product.z = v1x * v2y - v1y * v2x;
    }

    /**
     * Computes the inner product of two vectors.
     *
     * @param v1 the first vector
     * @param v2 the second vector
     */
    public static double dot(Tuple3d v1, Tuple3d v2)
    {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    /**
     * Computes the inner product of two vectors.
     *
     * @param p1 the first point
     * @param p2 the second point
     * @param p3 the third point
     * @param p4 the fourth point
     */
    public static double dot(Tuple3d p1, Tuple3d p2, Tuple3d p3, Tuple3d p4)
    {
        // (p2 - p1) . (p4 - p3).
        return (p2.x - p1.x) * (p4.x - p3.x) + (p2.y - p1.y) * (p4.y - p3.y) +
            (p2.z - p1.z) * (p4.z - p3.z);
    }

    /**
     * Computes the dot product of two vectors constructed out of three points.
     *
     * @param v the first vector
     * @param p1 the starting point of the vector
     * @param p2 the end point of the vector
     */
    public static double dot(Tuple3d v, Tuple3d p1, Tuple3d p2)
    {
        // v . (p2 - p1).
        return v.x * (p2.x - p1.x) + v.y * (p2.y - p1.y) + v.z * (p2.z - p1.z);
    }

    /**
     * Computes the dot product of two vectors constructed out of three points.
     *
     * @param v the first vector
     * @param p1 the starting point of the vector
     * @param p2 the end point of the vector
     */
    public static float dot(Tuple3f v, Tuple3f p1, Tuple3f p2)
    {
        return v.x * (p2.x - p1.x) + v.y * (p2.y - p1.y) + v.z * (p2.z - p1.z);
    }

    public static float dot(Tuple3f v1, Tuple3f v2)
    {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    /**
     * Computes the signed distance between a point and a plane.
     *
     * @param p the point to be considered
     * @param plane_point the plane point
     * @param plane_normal the plane normal
     * @return the distance
     */
    public static double pointPlaneDistanceSigned(Tuple3d p,
                                                  Tuple3d plane_point,
                                                  Tuple3d plane_normal)
    {
        // Plane offset -n.plane_point. The result is the true distance only for a unit normal and
        // is positive on the normal's side.
        double plane_d = -plane_normal.x * plane_point.x - plane_normal.y * plane_point.y -
            plane_normal.z * plane_point.z;
        return plane_normal.x * p.x + plane_normal.y * p.y + plane_normal.z * p.z + plane_d;
    }

    /**
     * Computes the distance between a point and a plane.
     *
     * @param p the point to be considered
     * @param plane_point the plane point
     * @param plane_normal the plane normal
     * @return the distance
     */
    public static double pointPlaneDistance(Tuple3d p, Tuple3d plane_point, Tuple3d plane_normal)
    {
        return Math.abs(pointPlaneDistanceSigned(p, plane_point, plane_normal));
    }

    /**
     * Calculates the signed distance from the plane to the point along a vector.
     *
     * @param p the query point
     * @param plane_normal the normal of the plane
     * @param plane_point a plane point
     * @param direction the vector direction along which to calculate the distance
     * @return the distance from the plane to the point
     */
    public static double pointPlaneProjectedDistanceSigned(Tuple3d p,
                                                           Tuple3d plane_normal,
                                                           Tuple3d plane_point,
                                                           Tuple3d direction)
    {
        double denominator = dot(direction, plane_normal);
        // A direction perpendicular to the normal returns 0, the same value as a point on the
        // plane.
        if (denominator != 0)
        {
            return dot(direction, p, plane_point) / denominator;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Calculates the signed distance from the plane to the point along a vector.
     *
     * @param p the query point
     * @param plane_normal the normal of the plane
     * @param plane_point a plane point
     * @param direction the vector direction along which to calculate the distance
     * @return the distance from the plane to the point
     */
    public static float pointPlaneProjectedDistanceSigned(Tuple3f p,
                                                          Vector3f plane_normal,
                                                          Tuple3f plane_point,
                                                          Vector3f direction)
    {
        float denominator = direction.dot(plane_normal);
        if (denominator != 0)
        {
            return dot(direction, p, plane_point) / denominator;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Calculates the distance from the plane to the point along a vector.
     *
     * @param p the query point
     * @param plane_normal the normal of the plane
     * @param plane_point a plane point
     * @param direction the vector direction along which to calculate the distance
     * @return the distance from the plane to the point
     */
    public static double pointPlaneProjectedDistance(Tuple3d p,
                                                     Tuple3d plane_normal,
                                                     Tuple3d plane_point,
                                                     Tuple3d direction)
    {
        return Math.abs(pointPlaneProjectedDistanceSigned(p, plane_normal, plane_point, direction));
    }

    /**
     * Calculates the distance between two line segments. The closest points are
     * stored into c1 (for the first line) and c2 (for the second line).
     */
    public static double segmentSegmentDistance(Tuple3d p1,
                                                Tuple3d p2,
                                                Tuple3d p3,
                                                Tuple3d p4,
                                                Tuple3d c1,
                                                Tuple3d c2)
    {
        return Math.sqrt(segmentSegmentDistanceSqr(p1, p2, p3, p4, c1, c2));
    }

    /**
     * Calculates the squared distance between two line segments.
     * The closest points are stored into closestPointSegment1 (for the first line)
     * and closestPointSegment2 (for the second line).
     */
    public static double segmentSegmentDistanceSqr(Tuple3d segment1Start,
                                                   Tuple3d segment1End,
                                                   Tuple3d segment2Start,
                                                   Tuple3d segment2End,
                                                   Tuple3d closestPointSegment1,
                                                   Tuple3d closestPointSegment2)
    {
        // make sure segment2 isn't degenerate
        if (segment2Start.equals(segment2End))
        {
            // swap segment 1 and 2
            Tuple3d tp = segment1Start;
            segment1Start = segment2Start;
            segment2Start = tp;
            tp = segment1End;
            segment1End = segment2End;
            segment2End = tp;
            tp = closestPointSegment1;
            closestPointSegment1 = closestPointSegment2;
            closestPointSegment2 = tp;
        }

        double committedDepthResolution = 0.00001;
        double Ux = segment1End.x - segment1Start.x;
        double Uy = segment1End.y - segment1Start.y;
        double Uz = segment1End.z - segment1Start.z;
        double Vx = segment2End.x - segment2Start.x;
        double Vy = segment2End.y - segment2Start.y;
        double Vz = segment2End.z - segment2Start.z;
        double Wx = segment1Start.x - segment2Start.x;
        double Wy = segment1Start.y - segment2Start.y;
        double Wz = segment1Start.z - segment2Start.z;
        double a = Ux * Ux + Uy * Uy + Uz * Uz;  // always >= 0
        double b = Ux * Vx + Uy * Vy + Uz * Vz;
        double c = Vx * Vx + Vy * Vy + Vz * Vz;        // always >= 0
        double d = Ux * Wx + Uy * Wy + Uz * Wz;
        double e = Vx * Wx + Vy * Wy + Vz * Wz;
        final double epsilon = committedDepthResolution;
        // D = |U|^2 |V|^2 - (U.V)^2, which is zero for parallel directions.
        double D = a * c - b * b;        // always >= 0
        double sc;
        double sN;
        double sD = D;        // sc = sN / sD, default sD = D >= 0
        double tc;
        double tN;
        double tD = D;        // tc = tN / tD, default tD = D >= 0

        // compute the line parameters of the two closest points
        if (D < 1e-5)
        { // the lines are almost parallel
            sN = 0.0;        // force using point P0 on segment S1
            sD = 1.0;        // to prevent possible division by 0.0 later
            tN = e;
            tD = c;
        }
        else
        {        // get the closest points on the infinite lines
            sN = (b * e - c * d);
            tN = (a * e - b * d);
            // Clamps to an end of segment 1 and recomputes t for that end: e/c projects
            // segment1Start onto segment 2, and (e + b)/c projects segment1End.
            if (sN < 0.0)
            {        // sc < 0 => the s=0 edge is visible
                sN = 0.0;
                tN = e;
                tD = c;
            }
            else if (sN > sD)
            {   // sc > 1  => the s=1 edge is visible
                sN = sD;
                tN = e + b;
                tD = c;
            }
        }

        // Clamps t and recomputes s as the projection of the chosen segment 2 end onto segment 1:
        // -d/a for t=0 and (b - d)/a for t=1.
        if (tN < 0.0)
        {           // tc < 0 => the t=0 edge is visible
            tN = 0.0;
            // recompute sc for this edge
            if (-d < 0.0)
            {
                sN = 0.0;
            }
            else if (-d > a)
            {
                sN = sD;
            }
            else
            {
                sN = -d;
                sD = a;
            }
        }
        else if (tN > tD)
        {   // tc > 1  => the t=1 edge is visible
            tN = tD;
            // recompute sc for this edge
            if ((-d + b) < 0.0)
            {
                sN = 0;
            }
            else if ((-d + b) > a)
            {
                sN = sD;
            }
            else
            {
                sN = (-d + b);
                sD = a;
            }
        }
        // finally do the division to get sc and tc
        sc = (Math.abs(sN) < epsilon ? 0.0 : sN / sD);
        tc = (Math.abs(tN) < epsilon ? 0.0 : tN / tD);

        // closestPointSegment1 is written before segment2Start is read on the next line. It must
        // not be the same object as segment2Start.
        closestPointSegment1.set(segment1Start.x + sc * Ux, segment1Start.y + sc * Uy,
                segment1Start.z + sc * Uz);
        closestPointSegment2.set(segment2Start.x + tc * Vx, segment2Start.y + tc * Vy,
                segment2Start.z + tc * Vz);
        return distanceSquared(closestPointSegment1, closestPointSegment2);
    }

    /**
     * Calculates the horizontal distance between two line segments.
     * The closest points are stored into c1 (for the first line)
     * and c2 (for the second line). This version will clip the segments to
     * overlapping positions and computes the distance between the clipped segments using
     * segmentSegmentDistance.
     *
     * @return false if the segments do not overlap vertically, true otherwise
     */
    public static boolean segmentSegmentHorizontalDistance(Tuple3d s1_start,
                                                           Tuple3d s1_end,
                                                           Tuple3d s2_start,
                                                           Tuple3d s2_end,
                                                           Tuple3d c1,
                                                           Tuple3d c2)
    {
        // make sure s1_start is below s1_end
        if (s1_start.z > s1_end.z)
        {
            Tuple3d tp = s1_start;
            s1_start = s1_end;
            s1_end = tp;
        }

        // same for s2
        if (s2_start.z > s2_end.z)
        {
            Tuple3d tp = s2_start;
            s2_start = s2_end;
            s2_end = tp;
        }

        // check if the segments are overlapping
        if (s1_start.z > s2_end.z + 0.1 || s1_end.z < s2_start.z - 0.1)
        {
            return false;
        }

        // find the range where the segments overlap
        double min = Math.max(s1_start.z, s2_start.z) - 0.1;
        double max = Math.min(s1_end.z, s2_end.z) + 0.1;

        // take all parts of the input segments from that range
        Point ts1Start = new Point(s1_start);
        Point ts1End = new Point(s1_end);
        // Thanks to the overlap test above, a clip happens only when s1_start.z < min <= s1_end.z.
        // The divisor is therefore positive and a horizontal segment is never interpolated.
        // Example: s1 z 0..3 and s2 z 1..2 give min 0.9 and max 2.1, so s1 is cut at fractions 0.3
        // and 0.7.
        if (min > s1_start.z)
        {
            ts1Start.interpolate(s1_start, s1_end, (min - s1_start.z) / (s1_end.z - s1_start.z));
        }
        if (max < s1_end.z)
        {
            ts1End.interpolate(s1_start, s1_end, (max - s1_start.z) / (s1_end.z - s1_start.z));
        }

        Point ts2Start = new Point(s2_start);
        Point ts2End = new Point(s2_end);
        if (min > s2_start.z)
        {
            ts2Start.interpolate(s2_start, s2_end, (min - s2_start.z) / (s2_end.z - s2_start.z));
        }
        if (max < s2_end.z)
        {
            ts2End.interpolate(s2_start, s2_end, (max - s2_start.z) / (s2_end.z - s2_start.z));
        }

        // compute the distance between the overlapping parts
        double distSqr = segmentSegmentDistanceSqr(ts1Start, ts1End, ts2Start, ts2End, c1, c2);

        // interpolate between the clipped segment ends for the height
        if (distSqr > 0 && Math.abs(c1.z - c2.z) > 0.1)
        {
            double depth = ((c1.z + c2.z) * 0.5) - min;
            if (min < max)
            {
                depth /= max - min;
                c1.interpolate(ts1Start, ts1End, depth);
                c2.interpolate(ts2Start, ts2End, depth);
            }
        }
        // True whenever the z ranges overlap, including when the segments touch (distance 0).
        return true;
    }

    /**
     * Finds the segment along which the plane cuts the triangle and stores the
     * point of that segment closest to plane_point into closest_point_on_triangle.
     *
     * @return false if the triangle is completely on one side of the plane, true otherwise
     */
    public static boolean pointTriangleOnPlaneDistance(Tuple3d plane_point,
                                                       Tuple3d plane_normal,
                                                       Tuple3d tri1,
                                                       Tuple3d tri2,
                                                       Tuple3d tri3,
                                                       Tuple3d closest_point_on_triangle)
    {
        // Only signs and ratios of these distances are used, so plane_normal need not be unit
        // length.
        double d1 = pointPlaneDistanceSigned(tri1, plane_point, plane_normal);
        double d2 = pointPlaneDistanceSigned(tri2, plane_point, plane_normal);
        double d3 = pointPlaneDistanceSigned(tri3, plane_point, plane_normal);

        // Test if a line end on either side of the plane
        Point min1 = null;
        Point min2 = null;
        if (d1 * d2 <= 0)
        {    // if the ends are of different sign, then these points must have sign
            // opposite from zero.
            min1 = new Point();
            double dd = d1 - d2;
            // Check for trivial case where the plane is crossed at an end point
            if (dd == 0.0)
            {
                min1.set(tri1);
            }
            else
            {
                // Crossing at fraction |d1/(d1 - d2)| along the edge. Example: d1 = 1 and d2 = -3
                // give 0.25.
                min1.interpolate(tri1, tri2, Math.abs(d1 / dd));
            }
        }
        if (d2 * d3 <= 0)
        {    // when d3 == 0, the line is on top of a line end, so this is OK
            min2 = new Point();
            double dd = d2 - d3;
            // Check for trivial case where the plane is crossed at an end point
            if (dd == 0.0)
            {
                min2.set(tri2);
            }
            else
            {
                min2.interpolate(tri2, tri3, Math.abs(d2 / dd));
            }
        }
        if (d1 * d3 <= 0)
        {    // when d3 == 0, the line is on top of a line end, so this is OK
            Point min_tmp = new Point();
            double dd = d1 - d3;
            // Check for trivial case where the plane is crossed at an end point
            if (dd == 0.0)
            {
                min_tmp.set(tri1);
            }
            else
            {
                min_tmp.interpolate(tri1, tri3, Math.abs(d1 / dd));
            }
            // A third crossing edge occurs when a vertex lies on the plane. It fills min2, or
            // replaces it when min1 and min2 both hold vertex tri2. A vertex touching the plane
            // with the rest on one side yields min1 = min2 at that vertex and still returns true.
            if (min1 == null)
            {
                min1 = min_tmp;
            }
            else if (min2 == null || (d2 == 0.0 && d1 != 0.0))
            {
                min2 = min_tmp;
            }
        }
        // If either of min1 or min2 is null at this point, then we can conclude
        // that the triangle is completely on one side of the plane
        if (min1 != null && min2 != null)
        {
            pointSegmentDistanceSqr(plane_point, min1, min2, closest_point_on_triangle);
            return true;
        }
        return false;
    }

    /**
     * Calculates the distance between two entities. The closest points are
     * stored into c1 (for the first entity) and c2 (for the second entity).
     */
    public static double distance(SEntity e1, SEntity e2, Tuple3d c1, Tuple3d c2)
    {
        // Triangles come from the scene model of the Java3dPlugin singleton.
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        return distance(sceneModel.getTriangleIterator(e1),
                sceneModel.getTriangleIterator(e2),
                c1, c2);
    }

    /**
     * Calculates the vertical distance between two entities. The closest points are
     * stored into c1 (for the first entity) and c2 (for the second entity).
     */
    public static double verticalDistance(SEntity e1, SEntity e2, Tuple3d c1, Tuple3d c2)
    {
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        return verticalDistance(sceneModel.getTriangleIterator(e1),
                sceneModel.getTriangleIterator(e2),
                c1, c2);
    }

    public static VerticalDistanceInfo verticalDistance(SEntity e1, SEntity e2)
    {
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        return verticalDistance(sceneModel.getTriangleIterator(e1),
                sceneModel.getTriangleIterator(e2));
    }

    /**
     * Holds the given p1 and p2 tuples themselves, so later changes to them show through.
     */
    public static class VerticalDistanceInfo
    {
        final private Tuple3d p1;

        final private Tuple3d p2;

        final private VerticalDistanceOrder order;

        final private double absDist;

        public Tuple3d getP1()
        {
            return p1;
        }

        public Tuple3d getP2()
        {
            return p2;
        }

        public VerticalDistanceOrder getOrder()
        {
            return order;
        }

        public double getAbsDist()
        {
            return absDist;
        }

        public VerticalDistanceInfo(Tuple3d p1, Tuple3d p2, VerticalDistanceOrder order, double dist)
        {
            this.p1 = p1;
            this.p2 = p2;
            this.order = order;
            // dist is stored as given; no absolute value is taken here.
            this.absDist = dist;
        }
    }

    private static final Vector3d firstNormal = new Vector3d();

    private static final Vector3d secondNormal = new Vector3d();

    public static double horizontalDistance(final SEntity entity1, final SEntity entity2, 
    		                                final Tuple3d p1, final Tuple3d p2) {
        // Both entities' triangles come from the plugin's current scene model.
        final SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        return horizontalDistance(sceneModel.getTriangleIterator(entity1),
          					      sceneModel.getTriangleIterator(entity2), p1, p2);
    }

    /**
     * Gets bounding box for given triangle.
     */
    public static void getTriangleBox(final Tuple3d p1, final Tuple3d p2, final Tuple3d p3,
                                      final Tuple3d min, final Tuple3d max) {
        // min is written before p3 is read. For that reason min and max must not be the same
        // object as any input point.
        min.x = Math.min(p1.x, p2.x);
        min.y = Math.min(p1.y, p2.y);
        min.z = Math.min(p1.z, p2.z);
        min.x = Math.min(min.x, p3.x);
        min.y = Math.min(min.y, p3.y);
        min.z = Math.min(min.z, p3.z);
        max.x = Math.max(p1.x, p2.x);
        max.y = Math.max(p1.y, p2.y);
        max.z = Math.max(p1.z, p2.z);
        max.x = Math.max(max.x, p3.x);
        max.y = Math.max(max.y, p3.y);
        max.z = Math.max(max.z, p3.z);
    }

    private static TriangleBounds[] buildTriangleBoxes(final TriangleIterator iter) {
        // The array is sized by size(), so the iterator must yield exactly size() triangles. One
        // more overflows the array; fewer leaves null entries that later loops dereference.
        final TriangleBounds[] trianglesBoxes = new TriangleBounds[iter.size()];
        int index = 0;
        // The iterator is rewound first, so one that was already consumed still yields every
        // triangle.
        iter.reset();
        while (iter.hasNext()) {
            // New points are needed for each triangle because TriangleBounds keeps references to
            // them. Reusing points would make all boxes share the last triangle's corners.
            final Point v1 = new Point();
            final Point v2 = new Point();
            final Point v3 = new Point();
            iter.next(v1, v2, v3);
            final TriangleBounds box = new TriangleBounds(v1, v2, v3);
            trianglesBoxes[index++] = box;
        }

        return trianglesBoxes;
    }

    /**
     * Calculates the distance between the triangles of the two iterators. The closest
     * points found are stored in p1 and p2.
     */
    public static double distance(final TriangleIterator iter1,
                                  final TriangleIterator iter2,
                                  final Tuple3d p1,
                                  final Tuple3d p2) {
        final Vector3d normal = new Vector3d();
        final Vector3d normal2 = new Vector3d();

        final TriangleBounds[] boxes1 = buildTriangleBoxes(iter1);
        final TriangleBounds[] boxes2 = buildTriangleBoxes(iter2);

        // minDist holds a squared distance throughout; the box, segment and corner helpers all
        // return squared values.
        double minDist = Double.MAX_VALUE;
        // First calculate bounding box distances of all triangle pairs of entities, prune them down
        // to reasonable size...
        final double[] boxes = new double[iter1.size() * iter2.size()];
        int k = 0;
        for (int i = 0; i < boxes1.length; i++) {
            for (int j = 0; j < boxes2.length; j++) {
                final double boxMinDist =
                        getBoundingBoxMinDistanceSqr(boxes1[i].min, boxes1[i].max,
                                                     boxes2[j].min, boxes2[j].max);

                // Pairs whose lower bound equals the current bound are still kept.
                if (boxMinDist <= minDist) {
                    boxes[k++] = boxMinDist;
                    // Any pair's true distance is at most its box max distance, so the smallest
                    // max distance is an upper bound on the answer. Pairs whose min box distance
                    // exceeds that bound are marked MAX_VALUE and skipped below.
                    minDist = Math.min(minDist,
                                       getBoundingBoxMaxDistanceSqr(boxes1[i].min, boxes1[i].max,
                                                                    boxes2[j].min, boxes2[j].max));
                } else {
                    boxes[k++] = Double.MAX_VALUE;
                }
            }
        }

        // ... and then run through triangle pairs whose box distance does not exceed
        // the current minimum.
        final Point hit = new Point();
        final Point hit2 = new Point();

        k = 0;
        // Once an intersection sets minDist to 0 nothing can be closer, so both loops stop.
        for (int i = 0; i < boxes1.length && minDist > 0.0; i++) {
            // The normal of the first triangle is computed only when first needed.
            boolean needNormal = true;
            final Point v1 = boxes1[i].vertex1;
            final Point v2 = boxes1[i].vertex2;
            final Point v3 = boxes1[i].vertex3;

            for (int j = 0; j < boxes2.length && minDist > 0.0; j++) {
                // k advances even for skipped pairs, so it stays equal to i * boxes2.length + j.
                // Breaking out mid-row happens only when minDist is 0, which also ends the outer
                // loop, so k is never read after such a break.
                if (boxes[k++] > minDist) {
                    continue;
                }

                if (needNormal) {
                    // Triangle i's normal is computed at most once, and only when some pair with
                    // it survives pruning.
                    triangleCrossProduct(v1, v2, v3, normal);
                    needNormal = false;
                }

                final Point w1 = boxes2[j].vertex1;
                final Point w2 = boxes2[j].vertex2;
                final Point w3 = boxes2[j].vertex3;

                // normal2 is recomputed for every pair. It is the direction used to drop triangle
                // i's corners onto triangle j.
                triangleCrossProduct(w1, w2, w3, normal2);

                // The break inside a switch only leaves the switch. The following if exits the j
                // loop, and the loop conditions then stop the i loop as well.
                switch (segmentTriangleIntersection(v1, v2, w1, w2, w3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v2, v3, w1, w2, w3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v3, v1, w1, w2, w3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w1, w2, v1, v2, v3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w2, w3, v1, v2, v3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w3, w1, v1, v2, v3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                double segDist;

                // All nine edge pairs are tried. hit lies on the first edge and hit2 on the
                // second, so p1 stays on the first triangle set for these.
                segDist = segmentSegmentDistanceSqr(v1, v2, w1, w2, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v1, v2, w2, w3, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v1, v2, w3, w1, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v2, v3, w1, w2, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v2, v3, w2, w3, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v2, v3, w3, w1, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v3, v1, w1, w2, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v3, v1, w2, w3, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v3, v1, w3, w1, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                // Single corners vs other triangle, along the other triangle's normal.
                double dist;
                // A reported hit lies on the other triangle along its normal, which covers a
                // corner hovering over a face's interior that no edge pair reaches.
                if (rayTriangleIntersection(v1, normal2, w1, w2, w3, hit, false) == 'i') {
                    dist = distanceSquared(v1, hit);
                    // The test uses <=, so a corner that ties an earlier candidate replaces its
                    // points.
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(v1);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v2, normal2, w1, w2, w3, hit, false) == 'i') {
                    dist = distanceSquared(v2, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(v2);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v3, normal2, w1, w2, w3, hit, false) == 'i') {
                    dist = distanceSquared(v3, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(v3);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w1, normal, v1, v2, v3, hit, false) == 'i') {
                    dist = distanceSquared(w1, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(w1);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w2, normal, v1, v2, v3, hit, false) == 'i') {
                    dist = distanceSquared(w2, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(w2);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w3, normal, v1, v2, v3, hit, false) == 'i') {
                    dist = distanceSquared(w3, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(w3);
                        p2.set(hit);
                    }
                }
            }
        }

        // Every candidate is a squared distance, so one root is taken at the end. With no
        // triangles on either side the result is sqrt(Double.MAX_VALUE) and p1, p2 are left
        // unchanged.
        return (Math.sqrt(minDist));
    }

    /**
     * Intersects two line segments in the xy-plane. When both output points are given,
     * hit gets the intersection on the first segment and hitZ the same xy at the height
     * of the second segment.
     */
    private static boolean intersectSegmentsXY(final Tuple3d a1, final Tuple3d a2,
                                               final Tuple3d b1, final Tuple3d b2, final Tuple3d hit,
                                               final Tuple3d hitZ) {

        // det is the negated xy cross product of the two segment directions. It is zero for
        // parallel segments or a zero-length segment. Example: a1=(0,0), a2=(2,0), b1=(1,-1),
        // b2=(1,1) gives det=-4, t=0.5, u=0.5 and a crossing at (1,0).
        final double det = a1.x * (b2.y - b1.y) + a2.x * (b1.y - b2.y)
                + b2.x * (a2.y - a1.y) + b1.x * (a1.y - a2.y);

        // The threshold is absolute, not scaled by length. Two perpendicular segments of length
        // 0.01 have |det|=0.0001 and count as parallel. Collinear overlapping segments also return
        // false.
        if (det > -0.001 && det < 0.001) {
            return false;
        }

        final double t = (a1.x * (b2.y - b1.y) + b1.x * (a1.y - b2.y)
                + b2.x * (b1.y - a1.y)) / det;

        // t and u are fractions along each segment. The 0.001 slack accepts crossings just past an
        // endpoint, for example t=1.0005.
        if (t < -0.001 || t > 1.001) {
            return false;
        }

        final double u = -(a1.x * (b1.y - a2.y) + a2.x * (a1.y - b1.y)
                + b1.x * (a2.y - a1.y)) / det;

        if (u < -0.001 || u > 1.001) {
            return false;
        }

        // With either output null, this only tests for a crossing. True is returned without
        // writing anything.
        if (hit != null && hitZ != null) {
            hit.x = a1.x + t * (a2.x - a1.x);
            hit.y = a1.y + t * (a2.y - a1.y);
            hit.z = a1.z + t * (a2.z - a1.z);

            hitZ.x = hit.x;
            hitZ.y = hit.y;
            // hitZ has the crossing's xy at the height of the second segment, so hit.z - hitZ.z is
            // the vertical gap there.
            hitZ.z = b1.z + u * (b2.z - b1.z);
        }

        return true;
    }

    public static double verticalDistance(final TriangleIterator iter1,
                                          final TriangleIterator iter2,
                                          final Tuple3d p1, final Tuple3d p2) {
        final TriangleBounds[] triangles1 = buildTriangleBoxes(iter1);
        final TriangleBounds[] triangles2 = buildTriangleBoxes(iter2);

        // Vertical gap of the bounding boxes for each triangle pair, or MAX_VALUE when
        // the boxes do not overlap in the xy-plane.
        final double[] boxes = new double[iter1.size() * iter2.size()];
        int k = 0;
        for (int i = 0; i < triangles1.length; i++) {
            final Point boxMin = triangles1[i].min;
            final Point boxMax = triangles1[i].max;

            for (int j = 0; j < triangles2.length; j++) {
                final Point otherMin = triangles2[j].min;
                final Point otherMax = triangles2[j].max;

                if (GeomUtils2D.rectanglesIntersects(boxMin, boxMax, otherMin, otherMax)) {
                    // Gap between the z ranges, clamped at 0 when they overlap. Example: z in
                    // [0,1] and [3,4] gives max(3,0)-min(1,4)=2. This is a lower bound on the
                    // vertical distance of the pair.
                    boxes[k++] = Math.max(0, Math.max(boxMin.z, otherMin.z)
                            - Math.min(boxMax.z, otherMax.z));
                } else {
                    boxes[k++] = Double.MAX_VALUE;
                }
            }
        }

        final Point hit = new Point();
        final Point hit2 = new Point();
        final Vector3d up = new Vector3d(0, 0, 1);
        boolean ok = false;
        double minVert = Double.MAX_VALUE;
        k = 0;
        for (int i = 0; i < triangles1.length && minVert > 0; i++) {
            final Point v1 = triangles1[i].vertex1;
            final Point v2 = triangles1[i].vertex2;
            final Point v3 = triangles1[i].vertex3;

            for (int j = 0; j < triangles2.length && minVert > 0; j++) {
                // Same indexing rule as in distance(): k must advance for every pair, including
                // skipped ones.
                if (boxes[k++] > minVert) {
                    continue;
                }

                final Point w1 = triangles2[j].vertex1;
                final Point w2 = triangles2[j].vertex2;
                final Point w3 = triangles2[j].vertex3;

                switch (segmentTriangleIntersection(v1, v2, w1, w2, w3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v2, v3, w1, w2, w3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v3, v1, w1, w2, w3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w1, w2, v1, v2, v3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w2, w3, v1, v2, v3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w3, w1, v1, v2, v3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                // Edges crossing in the xy-plane: height difference at the crossing point.
                if (intersectSegmentsXY(v1, v2, w1, w2, hit, hit2)) {
                    // Unlike distance(), minVert holds a plain height difference, not a squared
                    // value.
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v1, v2, w2, w3, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v1, v2, w3, w1, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v2, v3, w1, w2, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v2, v3, w2, w3, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v2, v3, w3, w1, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v3, v1, w1, w2, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v3, v1, w2, w3, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v3, v1, w3, w1, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                // Corner and opposite triangle crossing?
                if (rayTriangleIntersection(v1, up, w1, w2, w3, hit, false) == 'i') {
                    // The ray runs along +z, so the gap is the height difference between the
                    // corner and the point on the other triangle above or below it.
                    final double abs = Math.abs(v1.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(v1);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v2, up, w1, w2, w3, hit, false) == 'i') {
                    final double abs = Math.abs(v2.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(v2);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v3, up, w1, w2, w3, hit, false) == 'i') {
                    final double abs = Math.abs(v3.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(v3);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w1, up, v1, v2, v3, hit, false) == 'i') {
                    final double abs = Math.abs(w1.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        // p1 stays on the first triangle set and p2 on the second, so the corner
                        // of the second triangle goes to p2.
                        p1.set(hit);
                        p2.set(w1);
                    }
                }

                if (rayTriangleIntersection(w2, up, v1, v2, v3, hit, false) == 'i') {
                    final double abs = Math.abs(w2.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(w2);
                    }
                }

                if (rayTriangleIntersection(w3, up, v1, v2, v3, hit, false) == 'i') {
                    final double abs = Math.abs(w3.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(w3);
                    }
                }
            }
        }
        // MAX_VALUE is returned when no crossing, edge crossing or vertical corner hit was found.
        return ok || minVert == 0.0 ? minVert : Double.MAX_VALUE;
    }

    private static int classifyTriangleGap(
            Point pointA, Point pointB, Point pointC, Point pointD, Point pointE,
            Point pointF, Point pointG, Point pointH) {

        // This is positive when A is above B.
        final double heightDiff = pointA.z - pointB.z;
        // Both normals are written into shared static buffers, which are overwritten on every
        // call.
        final boolean firstOk = polygonNormal(new Tuple3d[]{pointC, pointD, pointE}, true, firstNormal);
        final boolean secondOk = polygonNormal(new Tuple3d[]{pointF, pointG, pointH}, true, secondNormal);

        // First normal points down, second up, and the height difference is not clearly negative.
        if (firstOk && secondOk && firstNormal.z < -0.05 && secondNormal.z > 0.05 && heightDiff > -0.1) {
            return 1;
        }

        // A large enough height difference counts regardless of the normals.
        if (heightDiff > 5.0) {
            return 1;
        }

        return 0;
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
		// The 3D crossing branch sets absDist to 0 without setting intersection. With neither such
		// a crossing nor an XY or ray hit, the result is Unclear at Double.MAX_VALUE.
		if (!intersection && absDist != 0)
		{
			return new VerticalDistanceInfo(retp1, retp2, VerticalDistanceOrder.Unclear, Double.MAX_VALUE);
		}

		// Reached when a hit was recorded but the scores were mixed or zero, or after a 3D
		// crossing, with the extent order.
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

    /**
     * Finds the smallest distance between two triangle sets, trying every triangle pair. Crossing
     * edges, edge pairs and vertex-to-triangle projections along +Z are the candidates. Returns
     * the distance, not its square, and fills the two closest points.
     */
    public static double horizontalDistance(TriangleIterator iter1, TriangleIterator iter2,
                                            Tuple3d clossestPoint1, Tuple3d clossestPoint2) {
        TriangleBounds fromTriangles[] = buildTriangleBoxes(iter1);
        TriangleBounds toTriangles[] = buildTriangleBoxes(iter2);

        Point pClosest1 = new Point();
        Point pClosest2 = new Point();
        Vector3d up = new Vector3d(0, 0, 1);

        // Squared distance; the square root is taken only once, on return.
        double minDist2 = Double.MAX_VALUE;

        for (int i = 0; i < fromTriangles.length && minDist2 > 0; i++) {
            TriangleBounds tFrom = fromTriangles[i];

            // Early reject with bounding box
            final Point aMin = tFrom.min;
            final Point aMax = tFrom.max;
            final Point a1 = tFrom.vertex1;
            final Point a2 = tFrom.vertex2;
            final Point a3 = tFrom.vertex3;

            for (int j = 0; j < toTriangles.length && minDist2 > 0; j++) {
                TriangleBounds tTo = toTriangles[j];

                final Point bMin = tTo.min;
                final Point bMax = tTo.max;

                // Pairs whose height ranges are more than 0.1 apart are skipped before any
                // triangle test. This can leave every pair skipped, and then nothing is measured
                // at all.
                if (aMin.z > bMax.z + 0.1 || bMin.z > aMax.z + 0.1) {
                    continue;
                }

                final Point b1 = tTo.vertex1;
                final Point b2 = tTo.vertex2;
                final Point b3 = tTo.vertex3;

                // Early rejects passed, do the triangle tests now.

                if (segmentTriangleIntersection(a1, a2, b1, b2, b3, pClosest1) == 'i') {
                    // A crossing makes the distance 0, and both output points get the crossing
                    // point. The break leaves only the inner loop; the outer loop then stops
                    // through its minDist2 > 0 condition.
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(a2, a3, b1, b2, b3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(a3, a1, b1, b2, b3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(b1, b2, a1, a2, a3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(b2, b3, a1, a2, a3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentTriangleIntersection(b3, b1, a1, a2, a3, pClosest1) == 'i') {
                    minDist2 = 0;
                    clossestPoint1.set(pClosest1);
                    clossestPoint2.set(pClosest1);
                    break;
                }

                if (segmentSegmentHorizontalDistance(a1, a2, b1, b2, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a1, a2, b2, b3, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a1, a2, b3, b1, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }

                if (segmentSegmentHorizontalDistance(a2, a3, b1, b2, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a2, a3, b2, b3, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a2, a3, b3, b1, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }

                if (segmentSegmentHorizontalDistance(a3, a1, b1, b2, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a3, a1, b2, b3, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }
                if (segmentSegmentHorizontalDistance(a3, a1, b3, b1, pClosest1, pClosest2)) {
                    double dist = GeomUtils2D.lengthSquared(pClosest1, pClosest2);
                    if (dist < minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(pClosest1);
                        clossestPoint2.set(pClosest2);
                    }
                }

                // The vertex checks use <= where the edge checks use <. On a tie, the later vertex
                // result wins.
                if (pointTriangleOnPlaneDistance(a1, up, b1, b2, b3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(a1, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(a1);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(a2, up, b1, b2, b3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(a2, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(a2);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(a3, up, b1, b2, b3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(a3, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(a3);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(b1, up, a1, a2, a3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(b1, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(b1);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(b2, up, a1, a2, a3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(b2, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(b2);
                        clossestPoint2.set(pClosest1);
                    }
                }
                if (pointTriangleOnPlaneDistance(b3, up, a1, a2, a3, pClosest1)) {
                    double dist = GeomUtils2D.lengthSquared(b3, pClosest1);
                    if (dist <= minDist2) {
                        minDist2 = dist;
                        clossestPoint1.set(b3);
                        clossestPoint2.set(pClosest1);
                    }
                }
            }
        }

        // MAX_VALUE means no pair got past the height check, or an iterator gave no triangles. In
        // that case clossestPoint1 and clossestPoint2 are left as the caller passed them.
        if (minDist2 < Double.MAX_VALUE) {
            return Math.sqrt(minDist2);
        } else {
            return Double.MAX_VALUE;
        }
    }

    private static class WeightedVector {
        private double weight = 0.0;
        private final Vector3d vector;

        private WeightedVector(Vector3d vector) {
            this.vector = new Vector3d(vector);
        }
    }

    /**
     * Only polygons with more than 3 points are touched. The list of Point3d is rotated in place,
     * so it must support set. Returns the convex vertex's old index. The return is 0 if vertex 0
     * is already convex, if none is found, or if no normal is available.
     */
    public static int rotatePolygonToConvexPoint(List polygon) {
        int cpidx = 0;

        if (polygon.size() > 3) {
            Vector3d vec = new Vector3d();
            Vector3d cvec = new Vector3d();

            // Check if we have a convex point
            int size = polygon.size();
            if (polygonNormal(polygon, 0, size, false, vec)) {
                for (int i = 0; i < size; i++) {
                    // Adding size before the modulo keeps the index non-negative: for i = 0 and
                    // size 5, i1 = 4.
                    int i1 = (i + size - 1) % size;
                    int i2 = (i + size + 1) % size;
                    triangleCrossProduct((Point3d) polygon.get(i1),
                                         (Point3d) polygon.get(i),
                                         (Point3d) polygon.get(i2),
                                         cvec);
                    // A corner is convex when its turn points the same way as the polygon normal.
                    if (vec.dot(cvec) > 0) {
                        if (i > 0) {
                            cpidx = i;
                        }
                        break;
                    }
                }
            }
            // Rotate points to make the convex point the first one (if available)
            if (cpidx > 0) {
                // With cpidx 2, [p0, p1, p2, p3, p4] becomes [p2, p3, p4, p0, p1].
                Collections.rotate(polygon, -cpidx);
            }
        }

        return cpidx;
    }

    /**
     * Area of a planar polygon given in 3D. The vertices are projected onto the axis plane most
     * facing the normal. Fewer than 3 vertices, after dropping a closing repeat, give 0.
     */
    public static double polygonArea3D(Tuple3d[] xbVertex) {
        double area = 0;

        int i, an, ai, x, y;

        int vCount = xbVertex.length;
        // Ignore a closing vertex that repeats the first one
        if ((vCount > 2) && xbVertex[0].epsilonEquals(xbVertex[vCount - 1], 1.0)) {
            // The tolerance is 1.0 in every coordinate. A last vertex that near the first is
            // treated as the closing repeat and dropped.
            vCount--;
        }
        if (vCount > 2) {
            Vector3d vNormal = new Vector3d();

            polygonNormal(xbVertex, true, vNormal);

            double nlen = vNormal.length();
            vNormal.scale(1 / nlen);

            double ax = vNormal.x > 0 ? vNormal.x : -vNormal.x;
            double ay = vNormal.y > 0 ? vNormal.y : -vNormal.y;
            double az = vNormal.z > 0 ? vNormal.z : -vNormal.z;

            // Drops the axis with the largest normal component, keeping the projection from
            // collapsing. 1 keeps y,z, 2 keeps x,z, 3 keeps x,y. Ties fall to the later axis.
            int coord = (ax > ay && ax > az) ? 1 : (ay > az) ? 2 : 3;
            x = 0;
            y = 0;

            // Each term is x[i+1] * (y[i+2] - y[i]), and the sum is twice the signed projected
            // area. For the unit square (0,0),(1,0),(1,1),(0,1), the terms are 1, 1, 0, 0, for a
            // sum of 2.
            for (i = 0; i < vCount; i++) {
                an = (i + 1) % vCount;
                ai = (i + 2) % vCount; // Compute area of each component
                switch (coord) {
                    case 1:
                        area += xbVertex[an].y * (xbVertex[ai].z - xbVertex[i].z);
                        break;
                    case 2:
                        area += xbVertex[an].x * (xbVertex[ai].z - xbVertex[i].z);
                        break;
                    case 3:
                        area += xbVertex[an].x * (xbVertex[ai].y - xbVertex[i].y);
                        break;
                }
            }
            // Scale to get area before projection
            switch (coord) {
                case 1:
                    area *= nlen / (2 * ax);
                    break;
                case 2:
                    area *= nlen / (2 * ay);
                    break;
                case 3:
                    area *= nlen / (2 * az);
                    break;
            }
        }
        // The sign depends on winding, so it is dropped.
        return Math.abs(area);
    }

    /**
     * Grows the box in place by tol on every side; a negative tol shrinks it.
     */
    public static void addToleranceToBox(Point3d lowPnt, Point3d highPnt, double tol) {
        lowPnt.x -= tol;
        lowPnt.y -= tol;
        lowPnt.z -= tol;
        highPnt.x += tol;
        highPnt.y += tol;
        highPnt.z += tol;
    }

    /**
     * Returns the 12 box edges as 24 new points, paired as (0,1), (2,3) and so on. The first 8
     * give edges along x, the next 8 along y, the last 8 along z.
     */
    public static Point3d[] getBoundingBoxSegments(Tuple3d lowPnt, Tuple3d highPnt) {
        return new Point3d[]{
                new Point3d(lowPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(highPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, lowPnt.y, highPnt.z),
                new Point3d(highPnt.x, lowPnt.y, highPnt.z),
                new Point3d(lowPnt.x, highPnt.y, lowPnt.z),
                new Point3d(highPnt.x, highPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, highPnt.y, highPnt.z),
                new Point3d(highPnt.x, highPnt.y, highPnt.z),

                new Point3d(lowPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, highPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, lowPnt.y, highPnt.z),
                new Point3d(lowPnt.x, highPnt.y, highPnt.z),
                new Point3d(highPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(highPnt.x, highPnt.y, lowPnt.z),
                new Point3d(highPnt.x, lowPnt.y, highPnt.z),
                new Point3d(highPnt.x, highPnt.y, highPnt.z),

                new Point3d(lowPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, lowPnt.y, highPnt.z),
                new Point3d(lowPnt.x, highPnt.y, lowPnt.z),
                new Point3d(lowPnt.x, highPnt.y, highPnt.z),
                new Point3d(highPnt.x, lowPnt.y, lowPnt.z),
                new Point3d(highPnt.x, lowPnt.y, highPnt.z),
                new Point3d(highPnt.x, highPnt.y, lowPnt.z),
                new Point3d(highPnt.x, highPnt.y, highPnt.z)
        };
    }

    /**
     * Touching boxes count as intersecting. Each low must not exceed its high.
     */
    public static boolean boundingBoxIntersects(
            Tuple3d lowPnt1, Tuple3d highPnt1,
            Tuple3d lowPnt2, Tuple3d highPnt2) {
        if ((lowPnt1.x > highPnt2.x)
                || (lowPnt2.x > highPnt1.x)
                || (lowPnt1.y > highPnt2.y)
                || (lowPnt2.y > highPnt1.y)
                || (lowPnt1.z > highPnt2.z)
                || (lowPnt2.z > highPnt1.z)) {
            return false;
        }
        return true;
    }

    /**
     * The box is widened by tolerance on each side, and points on the widened boundary count as
     * inside.
     */
    public static boolean pointBoxIntersects(
            Tuple3d point, Tuple3d low, Tuple3d high, double tolerance) {
        if ((point.x > (high.x + tolerance)) || ((low.x - tolerance) > point.x)) {
            return false;
        }
        if ((point.y > (high.y + tolerance)) || ((low.y - tolerance) > point.y)) {
            return false;
        }
        if ((point.z > (high.z + tolerance)) || ((low.z - tolerance) > point.z)) {
            return false;
        }

        return true;
    }

    public static double getBoundingBoxMinDistanceSqr(
            Tuple3d lowPnt1, Tuple3d highPnt1, Tuple3d lowPnt2, Tuple3d highPnt2) {
        if (boundingBoxIntersects(lowPnt1, highPnt1, lowPnt2, highPnt2)) {
            return 0;
        }

        // Gap per axis, 0 where the ranges overlap. For x ranges [0,1] and [3,5] the gap is 3 - 1
        // = 2.
        double distx = Math.max(0, Math.max(lowPnt1.x, lowPnt2.x) - Math.min(highPnt1.x, highPnt2.x));
        double disty = Math.max(0, Math.max(lowPnt1.y, lowPnt2.y) - Math.min(highPnt1.y, highPnt2.y));
        double distz = Math.max(0, Math.max(lowPnt1.z, lowPnt2.z) - Math.min(highPnt1.z, highPnt2.z));
        return (distx * distx) + (disty * disty) + (distz * distz);
    }

    /**
     * Any point within 1.0 of the box returns 0, while farther points return the full gap.
     * Example: 0.9 from a face gives 0, but 1.5 gives 2.25. parallelVector gets the unsigned gap
     * on each axis.
     */
    public static double getBoundingBoxPointDistSqr(Tuple3d point, Tuple3d lowPnt, Tuple3d highPnt, Tuple3d parallelVector) {
        double dist;

        if (pointBoxIntersects(point, lowPnt, highPnt, 1.0)) {
            // Bounding boxes is considered as intersecting if the point is inside
            // the bounding box or on its sides. Therefore, by default parallel vector
            // is not needed and thus assigned to (0,0,0) if one is provided by inputs.
            if (parallelVector != null) {
                parallelVector.set(0.0, 0.0, 0.0);
            }
            dist = 0;
        } else {
            // Point (5,1,1) against box [0,2] on every axis: distx = 5 - 2 = 3, the others 0. That
            // yields parallelVector (3,0,0) and a result of 9.
            double distx = Math.max(0, Math.max(point.x, lowPnt.x) - Math.min(point.x, highPnt.x));
            double disty = Math.max(0, Math.max(point.y, lowPnt.y) - Math.min(point.y, highPnt.y));
            double distz = Math.max(0, Math.max(point.z, lowPnt.z) - Math.min(point.z, highPnt.z));

            if (parallelVector != null) {
                parallelVector.x = distx;
                parallelVector.y = disty;
                parallelVector.z = distz;
            }

            dist = (distx * distx) + (disty * disty) + (distz * distz);
        }
        return dist;
    }

    /**
     * Farthest span per axis. For x ranges [0,1] and [3,5] it is max(1 - 3, 5 - 0) = 5.
     */
    public static double getBoundingBoxMaxDistanceSqr(
            Tuple3d lowPnt1, Tuple3d highPnt1, Tuple3d lowPnt2, Tuple3d highPnt2) {
        double distx = Math.max(highPnt1.x - lowPnt2.x, highPnt2.x - lowPnt1.x);
        double disty = Math.max(highPnt1.y - lowPnt2.y, highPnt2.y - lowPnt1.y);
        double distz = Math.max(highPnt1.z - lowPnt2.z, highPnt2.z - lowPnt1.z);
        return (distx * distx) + (disty * disty) + (distz * distz);
    }

    // Some static objects to minimize garbage generation
    private static final Vector3d scratchVector = new Vector3d();

    private static final Point3d scratchPoint = new Point3d();

    /**
     * Returns the squared distance and writes the nearest triangle point into outPoint. It reuses
     * the shared scratchVector and scratchPoint, so calls must not overlap across threads.
     */
    public static double trianglePointDistanceSqr(
            Point3d vertex1, Point3d vertex2, Point3d vertex3, Point3d inPoint, Point3d outPoint) {
        // Test if point is inside
        triangleCrossProduct(vertex1, vertex2, vertex3, scratchVector);

        double lenSqr = scratchVector.lengthSquared();

        // A zero-area triangle has no normal, so only its edges and vertices are tried.
        if (lenSqr > 0) {
            scratchVector.scale(1 / Math.sqrt(lenSqr));
            if (rayTriangleIntersection(inPoint, scratchVector, vertex1, vertex2, vertex3, outPoint, false)
                    == 'i') {
                return inPoint.distanceSquared(outPoint);
            }
        }

        // The vertex checks below always lower this, so the result is finite.
        double distance = Double.MAX_VALUE;

        if (projectPointOnLine(inPoint, vertex1, vertex2, scratchPoint, false)) {
            double dist = inPoint.distanceSquared(scratchPoint);
            if (dist < distance) {
                distance = dist;
                outPoint.set(scratchPoint);
            }
        }

        if (projectPointOnLine(inPoint, vertex2, vertex3, scratchPoint, false)) {
            double dist = inPoint.distanceSquared(scratchPoint);
            if (dist < distance) {
                distance = dist;
                outPoint.set(scratchPoint);
            }
        }

        if (projectPointOnLine(inPoint, vertex3, vertex1, scratchPoint, false)) {
            double dist = inPoint.distanceSquared(scratchPoint);
            if (dist < distance) {
                distance = dist;
                outPoint.set(scratchPoint);
            }
        }

        // And finally check the three vertices
        double dist = inPoint.distanceSquared(vertex1);
        if (dist < distance) {
            distance = dist;
            outPoint.set(vertex1);
        }

        dist = inPoint.distanceSquared(vertex2);
        if (dist < distance) {
            distance = dist;
            outPoint.set(vertex2);
        }

        dist = inPoint.distanceSquared(vertex3);
        if (dist < distance) {
            distance = dist;
            outPoint.set(vertex3);
        }

        return distance;
    }

    /**
     * Points are changed in place; a null array or transform does nothing.
     */
    public static void transform(Point3d[] pts, Transform3D trf) {
        if ((pts != null) && (trf != null)) {
            for (Point3d pt : pts) {
                trf.transform(pt);
            }
        }
    }

    /**
     * A zero vector gives 1/0 = Infinity, and 0 * Infinity leaves NaN in every component.
     */
    public static void normalize(Tuple3d vec) {
        double d =
                1.0 / Math.sqrt((vec.x * vec.x) + (vec.y * vec.y) + (vec.z * vec.z));

        vec.scale(d);
    }

    /**
     * Sums the angles each edge spans as seen from p. The sum reaches 2π, within 0.001 rad, only
     * when p lies in the polygon's plane and inside it. Fewer than 3 vertices always give false.
     */
    public static boolean pointInsidePolygon3d(Tuple3d p, Tuple3d[] polyg) {
        if (polyg.length > 2) {
            Vector3d v1 = new Vector3d();
            Vector3d v2 = new Vector3d();
            double entirePolyAngle = 0;

            for (int i = 0; i < polyg.length; i++) {
                int nv = (i + 1) % polyg.length;

                v1.sub(p, polyg[i]);
                v2.sub(p, polyg[nv]);

                double l1 = v1.length();
                double l2 = v2.length();

                // Points within 0.001 of a vertex count as inside and skip the angle sum.
                if ((l1 < 0.001) || (l2 < 0.001)) {
                    return true;
                }

                // acos gives unsigned angles from 0 to π. The total is 2π only where every edge
                // turns the same way around p, as for a convex polygon.
                entirePolyAngle += Math.acos(v1.dot(v2) / (l1 * l2));
            }

            return (Math.abs((2 * Math.PI) - entirePolyAngle) < 0.001);
        } else {
            return false;
        }
    }

    public static boolean pointInsidePolygon3d(Tuple3d p, List<Point> polyg) {
        int polygSize = polyg.size();
        if (polygSize > 2) {
            Vector3d v1 = new Vector3d();
            Vector3d v2 = new Vector3d();
            double entirePolyAngle = 0;

            for (int i = 0; i < polygSize; i++) {
                int nv = (i + 1) % polygSize;

                v1.sub(p, polyg.get(i));
                v2.sub(p, polyg.get(nv));

                double l1 = v1.length();
                double l2 = v2.length();

                if ((l1 < 0.001) || (l2 < 0.001)) {
                    return true;
                }

                entirePolyAngle += Math.acos(v1.dot(v2) / (l1 * l2));
            }
            return (Math.abs((2 * Math.PI) - entirePolyAngle) < 0.001);
        } else {
            return false;
        }
    }

    /**
     * Checks only the vertices of p1. An empty p1 gives true, and a p2 with fewer than 3 points
     * rejects every non-empty p1.
     */
    public static boolean polygonInPolygon(List<Point> p1, List<Point> p2) {
        for (Point3d point : p1) {
            if (!pointInsidePolygon3d(point, p2)) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Calculates the thickness of a layer by shooting horizontal rays from the centers of the
	 * triangles of the first pyramid and measuring the hits on all three pyramids.
	 *
	 * @param pyramid1
	 * 		First pyramid, whose triangles are used as ray origins
	 * @param pyramid2
	 * 		Second pyramid
	 * @param pyramid3
	 * 		Third pyramid
	 * @return The thickness of the layer, or -1 if it could not be determined
	 */
	public static double calculateIntersectionThickness(
		PolygonBrep pyramid1,
		PolygonBrep pyramid2,
		PolygonBrep pyramid3 )
	{
		if ( pyramid1.getNumberOfPolygons() < 4 )
		{
			return -1.0;
		}

		// Use a TreeSet for analyzing the thicknesses,
		// as I will be interested in the min and max values.
		SortedSet<Double> T = new TreeSet<Double>();

		Point3d[] verts = new Point3d[3];
		Point3d center = new Point3d();
		Vector3d direction = new Vector3d();
		Point3d triangleIntersection = new Point3d();
		Vector3d crossProduct = new Vector3d();
		double averageThickness = 0.0;
		double totalWeight = 0.0;

		// Estimate the thickness by shooting rays in the horizontal direction of the normal of each triangle.
		for ( int triangleIndex = 0; triangleIndex < pyramid1.getNumberOfPolygons();
			triangleIndex++ )
		{
			pyramid1.getPolygon( triangleIndex, verts );
			triangleCrossProduct( verts[0], verts[1], verts[2], crossProduct );
			direction.set( crossProduct );
			direction.z = 0.0; // Rays are shot horizontally.

			// De-generate triangles in XY projection do not help here
			// -> probably they are sloping anyway.
			if ( direction.lengthSquared() < 1.0 )
			{
				continue;
			}

			// This is only reached when the horizontal part of the unnormalized cross product has
			// squared length of at least 1. Near-horizontal or tiny triangles cast no ray, and
			// normalize never sees a zero vector.
			direction.normalize();

			center.set(
				( verts[0].x + verts[1].x + verts[2].x ) / 3.0,
				( verts[0].y + verts[1].y + verts[2].y ) / 3.0,
				( verts[0].z + verts[1].z + verts[2].z ) / 3.0 );

			Collection<PolygonBrep.Polygon> hits = new ArrayList<>();
			double minT1 = -1.0;
			double minT2 = -1.0;
			double currentT = 0.0;
			pyramid1.getPolygonBintree().searchRay( center, direction, false, hits );
			for ( PolygonBrep.Polygon polygon : hits )
			{
				if ( rayTriangleIntersection( center, direction,
					polygon.getPoints()[0], polygon.getPoints()[1], polygon.getPoints()[2],
					triangleIntersection, false )
					== 'i' )
				{
					// Distances stay squared until the final square root; the ordering is the same
					// either way.
					currentT = triangleIntersection.distanceSquared( center );
					if ( currentT >= 0.0 && ( minT1 < 0.0 || currentT < minT1 ) )
					{
						// Keeps the two smallest squared distances along the ray. minT2 is the
						// second nearest hit on pyramid1, so the nearest one is never taken as the
						// thickness.
						minT2 = minT1;
						minT1 = currentT;
						continue;
					}

					if ( currentT >= minT1 && ( currentT < minT2 || minT2 < 0.0 ) )
					{
						minT2 = currentT;
					}
				}
			}

			double minT3 = -1.0;
			hits = new ArrayList<>();
			pyramid2.getPolygonBintree().searchRay( center, direction, false, hits );
			for ( PolygonBrep.Polygon polygon : hits )
			{
				currentT = 0.0;
				if ( rayTriangleIntersection( center, direction,
					polygon.getPoints()[0], polygon.getPoints()[1], polygon.getPoints()[2],
					triangleIntersection, false )
					== 'i' )
				{
					currentT = triangleIntersection.distanceSquared( center );
					if ( currentT >= 0.0 && ( minT3 < 0.0 || currentT < minT3 ) )
					{
						minT3 = currentT;
					}
				}
			}

			double minT4 = -1.0;
			hits = new ArrayList<>();
			pyramid3.getPolygonBintree().searchRay( center, direction, false, hits );
			for ( PolygonBrep.Polygon polygon : hits )
			{
				currentT = 0.0;
				if ( rayTriangleIntersection( center, direction,
					polygon.getPoints()[0], polygon.getPoints()[1], polygon.getPoints()[2],
					triangleIntersection, false )
					== 'i' )
				{
					currentT = triangleIntersection.distanceSquared( center );
					if ( currentT >= 0.0 && ( minT4 < 0.0 || currentT < minT4 ) )
					{
						minT4 = currentT;
					}
				}
			}

			// -1 marks "no hit", so the max picks the farthest of the nearest hits from the three
			// pyramids. The result is negative only if none of them was hit.
			currentT = Math.max( minT3, minT4 );
			currentT = Math.max( currentT, minT2 );

			if ( currentT >= 0.0 )
			{
				T.add( currentT );
				// The cross product length is twice the triangle area, so this weights each ray by
				// area. A length of 8 gives a weight of 4.
				double weight = crossProduct.length() / 2.0;
				averageThickness += currentT * weight;
				totalWeight += weight;
			}
		}

		// The SortedSet is a view of the container, holding the values below the weighted average.
		SortedSet<Double> subset = T.subSet( 0.0, averageThickness / totalWeight );

		// Values here are squared distances. The subset holds those strictly below the
		// area-weighted average, and the largest of them is returned after a square root. With
		// squared values 4 (weight 1) and 16 (weight 3), the average is (4 + 48) / 4 = 13, so the
		// subset is {4} and the result is 2. With two or more distinct values the smallest is
		// always below the average, so the subset is never empty.
		double resultT = -1;
		if ( subset.size() > 0 )
		{
			resultT = Math.sqrt( subset.last() );
		}
		else if ( T.size() == 1 )
		{
			resultT = Math.sqrt( T.first() );
		}

		return resultT;
	}

	/**
	 * Estimates the thickness of the given pyramid by shooting horizontal rays from the centers
	 * of its triangles. The largest squared thickness below the weighted average is selected.
	 *
	 * @param pyramid Pyramid
	 * @return T Thickness, or -1 if it could not be determined
	 */
	public static double calculateThicknessEstimate( PolygonBrep pyramid )
	{
		if ( pyramid.getNumberOfPolygons() < 4 )
		{
			return -1.0;
		}

		// Use a TreeSet for analyzing the thicknesses,
		// as I will be interested in the min and max values.
		SortedSet<Double> T = new TreeSet<Double>();

		Point3d[] verts = new Point3d[3];
		Point3d center = new Point3d();
		Vector3d direction = new Vector3d();
		Point3d thirdTriangleIntersection = new Point3d();
		Vector3d crossProduct = new Vector3d();
		double averageThickness = 0.0;
		double totalWeight = 0.0;

		// Estimate the thickness by shooting rays in the horizontal direction of the normal of each triangle.
		for ( int triangleIndex = 0; triangleIndex < pyramid.getNumberOfPolygons();
			  triangleIndex++ )
		{
			pyramid.getPolygon( triangleIndex, verts );
			triangleCrossProduct( verts[0], verts[1], verts[2], crossProduct );
			direction.set( crossProduct );
			direction.z = 0.0; // Rays are shot horizontally.

			// De-generate triangles in XY projection do not help here
			// -> probably they are sloping anyway.
			if ( direction.lengthSquared() < 1.0 )
			{
				continue;
			}

			// The squared-length check above keeps this normalize off a zero vector.
			direction.normalize();
			center.set(
				( verts[0].x + verts[1].x + verts[2].x ) / 3.0,
				( verts[0].y + verts[1].y + verts[2].y ) / 3.0, ( verts[0].z + verts[1].z + verts[2].z ) / 3.0 );
			double minT1 = -1.0;
			double minT2 = -1.0;
			double currentT = 0.0;
			Collection<PolygonBrep.Polygon> hits = new ArrayList<>();
			pyramid.getPolygonBintree().searchRay( center, direction, false, hits );
			for ( PolygonBrep.Polygon polygon : hits )
			{
				if ( rayTriangleIntersection( center, direction,
						polygon.getPoints()[0], polygon.getPoints()[1], polygon.getPoints()[2],
						thirdTriangleIntersection, false )
						== 'i' )
				{
					currentT = thirdTriangleIntersection.distanceSquared( center );
					if ( currentT >= 0.0 && ( minT1 < 0.0 || currentT < minT1 ) )
					{
						minT2 = minT1;
						minT1 = currentT;
						continue;
					}

					if ( currentT >= minT1 && ( currentT < minT2 || minT2 < 0.0 ) )
					{
						minT2 = currentT;
					}
				}
			}

			if ( minT2 >= 0.0 )
			{
				// minT2 is the second nearest hit on the same pyramid; the nearest one is skipped
				// as in calculateIntersectionThickness.
				T.add( minT2 );
				double weight = crossProduct.length() / 2.0;
				averageThickness += minT2 * weight;
				totalWeight += weight;
			}
		}

		// The SortedSet is a view of the container, holding the values below the weighted average.
		SortedSet<Double> subset = T.subSet( 0.0, averageThickness / totalWeight );

		// Same selection as in calculateIntersectionThickness: the largest squared value below the
		// area-weighted average, then a square root, with the single-value fallback and -1 when
		// nothing was hit.
		double resultT = -1;
		if ( subset.size() > 0 )
		{
			resultT = Math.sqrt( subset.last() );
		}
		else if ( T.size() == 1 )
		{
			resultT = Math.sqrt( T.first() );
		}

		return resultT;
	}

	/**
	 * Computes two axes that form an orthonormal coordinate system together with the given
	 * axis. The given axis is normalized in place.
	 *
	 * @param normal The original axis
	 * @param x The computed first axis
	 * @param y The computed second axis
	 */
	public static void getOrthonormalCoordinates(
		Vector3d normal,
		Vector3d x,
		Vector3d y )
	{
		normal.normalize();
		// Are we pointing more in the direction of x, y or z?
		double x_vec = Math.abs( Y_VEC.dot( normal ) );
		double y_vec = Math.abs( Z_VEC.dot( normal ) );
		double z_vec = Math.abs( X_VEC.dot( normal ) );
		if ( z_vec >= x_vec && z_vec >= y_vec )
		{
			x.cross( Z_VEC, normal ); // Use better direction.
		}
		else if ( x_vec >= y_vec && x_vec >= z_vec )
		{
			x.cross( X_VEC, normal ); // Use better direction.
		}
		else
		{
			x.cross( Y_VEC, normal ); // Use better direction.
		}
		x.normalize();
		// normal and x are unit length and perpendicular, so y is unit length without normalizing.
		y.cross( normal, x );
	}

	/**
	 * Gets a transformation matrix whose columns are the local axes and the given point.
	 * <p>
	 * Assuming that globalNormal is not a near-zero vector.
	 *
	 * @param globalNormal	Global normal vector.
	 * @param globalPoint	The specified point in global coordinates.
	 * @return				The resulting transformation matrix.
	 */
	public static Matrix4d getOrthonormalCoordinates(
		Vector3d globalNormal,
		Tuple3d globalPoint )
	{
		Vector3d xAxis = new Vector3d();
		Vector3d yAxis = new Vector3d();
		// This call normalizes the caller's globalNormal in place, so column 2 is unit length and
		// the caller's vector is changed.
		getOrthonormalCoordinates( globalNormal, xAxis, yAxis );

		// Columns are x, y, normal and the point, so the matrix maps local coordinates to global
		// ones.
		Matrix4d global2Local = new Matrix4d();
		global2Local.setColumn( 0, xAxis.x, xAxis.y, xAxis.z, 0.0 );
		global2Local.setColumn( 1, yAxis.x, yAxis.y, yAxis.z, 0.0 );
		global2Local.setColumn( 2, globalNormal.x, globalNormal.y, globalNormal.z, 0.0 );
		global2Local.setColumn( 3, globalPoint.x, globalPoint.y, globalPoint.z, 1.0 );

		return global2Local;
	}

	/**
	 * Gets polygon as a list of segments defined by coordinates of their endpoints.
	 * <p>
	 * The last point of the returned segments is the first point
	 * of the immediately succeeding segment.
	 *
	 * @param polygon	The list of points specifying the polygon.
	 * @return			The list of segments, where each segment consists
	 * 					of two coordinates defining its endpoints.
	 */
	@SuppressFBWarnings(value = "UVA_USE_VAR_ARGS", justification = "Vararg is not suitable here.")
	public static List<Point[]> getPolyAsSegments( Point[] polygon )
	{
		List<Point[]> segments = new ArrayList<>( polygon.length );

		for ( int p = 0; p < polygon.length; p++ )
		{
			// The modulo wraps the last point back to the first, so the closing segment is always
			// included. An empty array gives an empty list.
			segments.add( new Point[] {
				polygon[p],
				polygon[( p + 1 ) % polygon.length] } );
		}

		return segments;
	}

	/**
	 * Gets polygon as a list of segments defined by coordinates of their endpoints.
	 * If closed is true and the first and last points do not coincide,
	 * the returned list also contains a segment connecting the last and the first points.
	 * Otherwise no such closing segment is added.
	 * <p>
	 * The last point of the returned segments is the first point
	 * of the immediately succeeding segment.
	 *
	 * @param polygon	The list of points specifying the polygon.
	 * @param closed	A flag specifying if the given polygon is closed.
	 * @return			The list of segments, where each segment consists
	 * 					of two coordinates defining its endpoints.
	 */
	public static List<Point[]> getPolyAsSegments(
		Point[] polygon,
		boolean closed )
	{
		List<Point[]> segments = new ArrayList<>( polygon.length );

		int endPolygon;
		// A tolerance of 1.0 counts first and last points this close as the same. When closed is
		// true, the array must hold at least one point.
		if ( closed && !polygon[0].epsilonEquals( polygon[polygon.length - 1], 1.0 ) )
		{
			endPolygon = polygon.length;
		}
		else
		{
			// No closing segment; the last point only ends the previous segment.
			endPolygon = polygon.length - 1;
		}

		for ( int p = 0; p < endPolygon; p++ )
		{
			segments.add( new Point[] {
				polygon[p],
				polygon[( p + 1 ) % polygon.length] } );
		}

		return segments;
	}

	/**
	 * Calculates minimum squared distance between two polygons,
	 * at which each polygon is decomposed to a list of edge segments.
	 * This decomposition is done using the getPolyAsSegments method.
	 *
	 * @param poly1Segments	List of segments forming the first polygon.
	 * @param poly2Segments	List of segments forming the second polygon.
	 * @param point1		The closest point on the first polygon.
	 * @param point2		The closest point on the second polygon.
	 * @return				The minimum squared distance.
	 */
	public static double segmentsSegmentsDistanceSqr(
		List<Point[]> poly1Segments,
		List<Point[]> poly2Segments,
		Point point1,
		Point point2 )
	{
		// Prerequisites:
		// poly1 and poly2 are simple non-holed polygons with no coinciding vertices

		Point currPoint1 = new Point();
		Point currPoint2 = new Point();
		double minDistanceSqr = Double.MAX_VALUE;

		for ( int i = 0; i < poly1Segments.size(); i++ )
		{
			Point[] s1 = poly1Segments.get( i );
			for ( int j = 0; j < poly2Segments.size(); j++ )
			{
				Point[] s2 = poly2Segments.get( j );
				double d = segmentSegmentDistanceSqr( s1[0], s1[1], s2[0], s2[1],
					currPoint1, currPoint2 );
				// Strict comparison keeps the first pair found on ties. If either list is empty,
				// the result is Double.MAX_VALUE and point1 and point2 are left unchanged.
				if ( d < minDistanceSqr )
				{
					minDistanceSqr = d;
					point1.set( currPoint1 );
					point2.set( currPoint2 );
				}
			}
		}

		return minDistanceSqr;
	}

	/**
	 * Splits the edges of the polygon by inserting additional points.
	 * Edges at least twice as long as distanceTo are divided into equal pieces
	 * no shorter than distanceTo and shorter than twice distanceTo; shorter edges are kept.
	 *
	 * @param coords The original polygon.
	 * @param distanceTo The required distance.
	 * @return The array of original points in the polygon plus newly additional ones.
	 *         They form final polygon after the "split".
	 */
	public static Point[] subdividePolygon( Point[] coords, double distanceTo )
	{
		ArrayList<Point> result = new ArrayList<Point>();
		for ( int i = 0; i < coords.length; ++i )
		{
			Point c1 = coords[i];
			Point c2 = coords[( i + 1 ) % coords.length];
			Vector3d v = new Vector3d( c2 );
			v.sub( c1 );

			// insert edge start into result
			result.add( c1 );

			// Piece length is distance / floor(distance / distanceTo), which lies in [distanceTo,
			// 2 * distanceTo). For an edge of 10 and distanceTo 3, substeps is 3, two points are
			// added at 1/3 and 2/3, and each piece is about 3.33. The edge end is not added here
			// because it is the start of the next edge, or the first point for the last edge.
			double distance = c1.distance( c2 );
			// s is substep size
			double s = 1.0;
			// pointsNum is amount of extra points to insert
			int pointsNum = 0;
			if ( distance / distanceTo >= 2.0 )
			{
				double substeps = Math.floor( distance / distanceTo );
				pointsNum = (int) substeps - 1;
				s = 1.0 / substeps;
			}

			// insert additional points
			for ( int j = 1; j <= pointsNum; ++j )
			{
				Point newPoint = new Point( v );
				newPoint.scale( s * j );
				newPoint.add( c1 );
				result.add( newPoint );
			}
		}
		return result.toArray( new Point[result.size()] );
	}

	/**
	 * Lifts the polygons onto the given polygons using the default distance of 5.0.
	 *
	 * @param polygons The polygons to lift.
	 * @param bintree The polygons to lift onto.
	 * @return The lifted polygons.
	 */
	public static ArrayList<Point[]> liftPolygons( ArrayList<Point[]> polygons, Bintree<PolygonBrep.Polygon> bintree )
	{
		return liftPolygons( polygons, bintree, 5.0 );
	}

	/**
	 * Lifts the point onto the given polygons using the default distance of 5.0.
	 *
	 * @param bintree The polygons to lift onto.
	 * @param point The point to lift.
	 * @return The lifted point.
	 */
	public static Point liftPoint( Bintree<PolygonBrep.Polygon> bintree, Point point )
	{
		return liftPoint( bintree, point, 5.0 );
	}

	/**
	 * Creates a brep of the entity. If the entity has no geometry of its own,
	 * the breps of the entities it decomposes into are combined.
	 *
	 * @param entity The entity.
	 * @return The brep.
	 */
	public static PolygonBrep createPolygonBrep( SEntity entity )
	{
		PolygonBrep brep;
		// An entity without its own geometry gets an empty brep filled with the polygons of its
		// related SDecomposes parts. If it has no such parts, the brep stays empty.
		if ( QtoUtils.getGeometry( entity ) == null )
		{
			brep = new PolygonBrep();
			for ( SEntity part : entity.getRelated( SDecomposes.class, true, SEntity.class ) )
			{
				brep.addPolygons( new PolygonBrep( part ) );
			}
		}
		else
		{
			brep = new PolygonBrep( entity );
		}
		return brep;
	}

	/**
	 * Moves every point of the polygon by the given vector scaled by the given factor.
	 *
	 * @param polygon The points to move in place.
	 * @param scale The scale factor.
	 * @param direction The direction of the movement.
	 */
	public static void movePolygon( Point[] polygon, double scale, Vector3d direction )
	{
		for ( Point point : polygon )
		{
			// In place: point = scale * direction + point. A scale of 2 with direction (0, 0, 1)
			// raises z by 2.
			point.scaleAdd( scale, direction, point );
		}
	}

	/**
	 * Gets the points where the edges of the brep polygons intersect the given plane.
	 *
	 * @param brep The brep.
	 * @param planePoint A point on the plane.
	 * @param planeNormal The normal of the plane.
	 * @return The intersection points.
	 */
	public static List<Point> getBrepPlaneIntersectionPoints( PolygonBrep brep, Point3d planePoint, Vector3d planeNormal )
	{
		int numberOfPolygons = brep.getNumberOfPolygons();
		List<Point> intersections = new ArrayList<>();
		Point3d boxMin = new Point3d();
		Point3d boxMax = new Point3d();
		for ( int i = 0; i < numberOfPolygons; i++ )
		{
			brep.getBox( i, boxMin, boxMax );
			// Only polygons whose bounding box touches the plane can intersect it.
			if ( pointPlaneDistanceSigned( boxMin, planePoint, planeNormal )
				* pointPlaneDistanceSigned( boxMax, planePoint, planeNormal ) <= 0.0 )
			{
				Point3d[] polygon = brep.getPolygon( i );
				for ( int j = 0; j < polygon.length; j++ )
				{
					// The modulo includes the edge from the last vertex back to the first. A null
					// result means no intersection point for that edge.
					Point intersection = linePlaneIntersect3d( planePoint, planeNormal, polygon[j],
						polygon[( j + 1 ) % polygon.length] );
					if ( intersection != null )
					{
						intersections.add( intersection );
					}
				}
			}
		}
		return intersections;
	}

	public static MVector3d[] toVec3Array( Tuple3d[] tuples )
	{
		MVector3d[] vectors = new MVector3d[tuples.length];
		for ( int i = 0; i < vectors.length; i++ )
		{
			Tuple3d tuple = tuples[i];
			vectors[i] = MVector3d.create( tuple.x, tuple.y, tuple.z );
		}
		return vectors;
	}

	public static MVector2d[] toVec2Array( Tuple3d[] tuples )
	{
		MVector2d[] vectors = new MVector2d[tuples.length];
		for ( int i = 0; i < vectors.length; i++ )
		{
			Tuple3d tuple = tuples[i];
			vectors[i] = MVector2d.create( tuple.x, tuple.y );
		}
		return vectors;
	}

	public static List<MVector3d> toVec3List( List<Tuple3d> tuples )
	{
		return tuples.stream().map( tuple -> MVector3d.create( tuple.x, tuple.y, tuple.z ) )
			.collect( Collectors.toList() );
	}

	public static List<MVector3d> toVec3ListF( List<Tuple3f> tuples )
	{
		return tuples.stream().map( tuple -> MVector3d.create( tuple.x, tuple.y, tuple.z ) )
			.collect( Collectors.toList() );
	}

	/**
	 * @param first The first area.
	 * @param second The second area.
	 * @return True if the areas intersect.
	 */
	public static boolean areaIntersect( Area first, Area second )
	{
		// The intersection works on a copy, so first is not modified.
		Area intersection = new Area( first );
		intersection.intersect( second );
		return !intersection.isEmpty();
	}

	public static Point3d[] getPointArray( float[] values )
	{
		// Values past the last full triple are ignored; 7 values give 2 points.
		Point3d[] points = new Point3d[values.length / 3];
		int i = 0;
		for ( int pointIndex = 0; pointIndex < points.length; ++pointIndex )
		{
			float x = values[i++];
			float y = values[i++];
			float z = values[i++];
			points[pointIndex] = new Point3d( x, y, z );
		}
		return points;
	}

	public static float[] getFloatArray( Tuple3d[] points )
	{
		float[] pointFloats = new float[points.length * 3];
		int stride = 0;
		for ( int i = 0; i < points.length; i++ )
		{
			Tuple3d point = points[i];
			// Doubles are narrowed to float, so precision is lost.
			pointFloats[stride++] = (float) ( point.getX() );
			pointFloats[stride++] = (float) ( point.getY() );
			pointFloats[stride++] = (float) ( point.getZ() );
		}
		return pointFloats;
	}

	public static double[] get4x3TransformAsArray( Transform3D transform )
	{
		double[] multiLevelTransformDouble = new double[16];
		// Transform3D fills 16 values row by row. The first 12 are the top three rows, and the
		// bottom row is dropped.
		transform.get( multiLevelTransformDouble );
		double[] transformDouble = new double[4 * 3];
		for ( int i = 0; i < transformDouble.length; i++ )
		{
			transformDouble[i] = multiLevelTransformDouble[i];
		}
		return transformDouble;
	}

	public static double[] getDoubleArray( Transform3D transform )
	{
		double[] transformDouble = new double[16];
		transform.get( transformDouble );
		return transformDouble;
	}

	public static float[] getFloatArrayFromTriangles( List<MTriangle3d> triangles )
	{
		// Nine floats per triangle, in first, second and third point order.
		float[] triangleFloats = new float[9 * triangles.size()];
		int stride = 0;
		for( MTriangle3d triangle : triangles )
		{
			com.renlerex.geometry.linearalgebra.Vector3d firstPoint = triangle.getFirstPoint();
			triangleFloats[stride++] = (float) firstPoint.getX();
			triangleFloats[stride++] = (float) firstPoint.getY();
			triangleFloats[stride++] = (float) firstPoint.getZ();

			com.renlerex.geometry.linearalgebra.Vector3d secondPoint = triangle.getSecondPoint();
			triangleFloats[stride++] = (float) secondPoint.getX();
			triangleFloats[stride++] = (float) secondPoint.getY();
			triangleFloats[stride++] = (float) secondPoint.getZ();

			com.renlerex.geometry.linearalgebra.Vector3d thirdPoint = triangle.getThirdPoint();
			triangleFloats[stride++] = (float) thirdPoint.getX();
			triangleFloats[stride++] = (float) thirdPoint.getY();
			triangleFloats[stride++] = (float) thirdPoint.getZ();
		}

		return triangleFloats;
	}

	public static com.renlerex.geometry.brep.PolygonBrep createPolygonBrep(
		com.renlerex.geometry.brep.TriangleIterator iterator )
	{
		MVector3d p1;
		MVector3d p2;
		MVector3d p3;

		com.renlerex.geometry.brep.PolygonBrep brep = new com.renlerex.geometry.brep.PolygonBrep();
		// Reset so the brep holds every triangle, even if the iterator was already advanced.
		iterator.reset();

		while ( iterator.hasNext() )
		{
			// The iterator must yield MTriangle3d, otherwise the cast throws.
			MTriangle3d triangle3d = iterator.next();
			p1 = MVector3d.create( triangle3d.getFirstPoint() );
			p2 = MVector3d.create( triangle3d.getSecondPoint() );
			p3 = MVector3d.create( triangle3d.getThirdPoint() );

			MVector3d[] triangle = new MVector3d[] { p1, p2, p3 };
			brep.addPolygon( triangle, null, null, null );
		}

		return brep;
	}

}
