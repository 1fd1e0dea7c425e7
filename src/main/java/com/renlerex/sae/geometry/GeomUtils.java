package com.renlerex.sae.geometry;

import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;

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

	private static Vector3d unitX = new Vector3d(1.0, 0.0, 0.0);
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
			return (Point[][]) result.toArray( new Point[ result.size() ][] );
	}

	@Deprecated
	private static boolean pointsCoincide3d( Tuple3d p1, Tuple3d p2 )
	{
		if ( p1 == null || p2 == null )
			return( false );
		// Null never coincides with anything. The squared distance is compared with the squared
		// global epsilon.
		return( distanceSquared2( p1, p2 ) < epsilon*epsilon );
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
		if ( Math.abs( denom ) < 0.0 )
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
		Tuple3d point, Tuple3d start, Tuple3d end, Tuple3d result )
	{
		return dropPointOnLine( point, start, end, result, false );
	}
	/**
	 * Drop a point to a line. Returns null if point coincides with start, or
	 * if Point lies outside (before start or after end) line.
	 */
	public static synchronized Tuple3d dropPointOnLine(
		Tuple3d point, Tuple3d start, Tuple3d end,
		Tuple3d result,	boolean ignoreRange )
	{
		// Returns null if any input is null or point lies within epsilon of start. Synchronized
		// because segmentDirection and pointOffset are shared.
		if ( point==null || start==null || end==null )
			return( null );
		if ( pointsCoincide3d( point, start ) )
			return( null );
		segmentDirection.set(start);
		segmentDirection.sub(point);

		Tuple3d offsetPoint = point;
		pointOffset.set(end);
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
		min.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		max.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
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
		for (int i=0; i<polygonPoints.length-2;i++) {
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
		// At the vertex with the greatest x the turn must be convex, so its sign gives the
		// orientation. Ties go to the later index.
		for ( i = 1; i < polygonPoints.length - 1; i++ )
		{
			if ( polygonPoints[ i ].x >= max )
			{
				max = polygonPoints[ i ].x;
				selected = i;
			}
		}

		unitX.set( polygonPoints[ selected ] );
		previous = selected == 0 ? polygonPoints.length : selected;
		unitX.sub(polygonPoints[previous - 1]);
		next = (selected + 1) % polygonPoints.length;
		angleVecB.set(polygonPoints[next]);
		angleVecB.sub(polygonPoints[selected]);
		angle = unitX.angle( angleVecB );
		crossResult.cross( unitX, angleVecB );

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

	public static boolean pointIsOnLine( Tuple3d point, Tuple3d v1, Tuple3d v2)
	{
		return( pointsCoincide3d( v2, dropPointOnLine( point, v1, v2, pointBuffer) ) );
	}

}
