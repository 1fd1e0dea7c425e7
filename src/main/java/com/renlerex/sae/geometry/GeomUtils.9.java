package com.renlerex.sae.geometry;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;

/**
 * Utility class to handle various geometry related operations.
 */
@SuppressWarnings({"checkstyle:designforextension", "checkstyle:hiddenfield", "checkstyle:finalparameters"})
@ExtensionInterface
public final class GeomUtils
{
	// A triangle together with its bounding box.
	private static final class TriangleBounds
	{
		private final Point min = new Point();
		private final Point max = new Point();
		private final Point p1;
		private final Point p2;
		private final Point p3;

		TriangleBounds( Point a, Point b, Point c )
		{
			p1 = a;
			p2 = b;
			p3 = c;
			// The box is computed once here from the three points.
			GeomUtils.getTriangleBox( p1, p2, p3, min, max );
		}

		@Override
		public String toString()
		{
			return min.toString() + " -> " + max.toString();
		}
	}

	// A direction with an accumulated weight.
	private static class WeightedDirection
	{
		private double weight = 0.0;
		private final Vector3d vector;

		private WeightedDirection( Vector3d aVector )
		{
			// The vector is copied, so later changes to aVector do not affect it.
			vector = new Vector3d( aVector );
		}
	}

	private static Vector3d scratchVector2 = new Vector3d();
	private static final Vector3d zAxis = new Vector3d( 0.0, 0.0, 1.0 );
	private static final Vector3d xAxis = new Vector3d( 1.0, 0.0, 0.0 );
	private static Vector3d unitX = new Vector3d( 1.0, 0.0, 0.0 );

	/** Constant value for a unit z-vector */
	public static final Vector3d Z_VEC = new Vector3d( 0, 0, 1 );
	/** Constant value for a unit y-vector */
	public static final Vector3d Y_VEC = new Vector3d( 0, 1, 0 );
	/** Constant value for a unit x-vector */
	public static final Vector3d X_VEC = new Vector3d( 1, 0, 0 );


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


	/**
	 * Holds two points, their vertical order and the absolute vertical
	 * distance between them.
	 */
	public static class VerticalDistanceInfo
	{
		private final Tuple3d p1;
		private final Tuple3d p2;
		private final VerticalDistanceOrder order;
		private final double absDist;

		/**
		 * @return First point.
		 */
		public Tuple3d getP1()
		{
			return p1;
		}

		/**
		 * @return Second point.
		 */
		public Tuple3d getP2()
		{
			return p2;
		}

		/**
		 * @return Vertical order of the two points.
		 */
		public VerticalDistanceOrder getOrder()
		{
			return order;
		}

		/**
		 * @return Absolute vertical distance between the points.
		 */
		public double getAbsDist()
		{
			return absDist;
		}

		/**
		 * @param p1 First point.
		 * @param p2 Second point.
		 * @param order Order of the points on vertical.
		 * @param absDist Absolute distance between the points.
		 */
		public VerticalDistanceInfo(
			final Tuple3d p1,
			final Tuple3d p2,
			final VerticalDistanceOrder order,
			final double absDist )
		{
			this.p1 = p1;
			this.p2 = p2;
			this.order = order;
			this.absDist = absDist;
		}
	}

	/**
	 * Vertical order of two points.
	 */
	public enum VerticalDistanceOrder
	{
		FirstAbove, SecondAbove, Unclear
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
			MTriangle3d triangle3d = (MTriangle3d) iterator.next();
			p1 = MVector3d.create( triangle3d.getFirstPoint() );
			p2 = MVector3d.create( triangle3d.getSecondPoint() );
			p3 = MVector3d.create( triangle3d.getThirdPoint() );

			MVector3d[] triangle = new MVector3d[] { p1, p2, p3 };
			brep.addPolygon( triangle, null, null, null );
		}

		return brep;
	}
}
