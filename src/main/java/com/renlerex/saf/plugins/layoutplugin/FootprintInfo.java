/*
 * Classifies a 2D footprint polygon by shape and derives its area, convexity, length and
 * thickness, along with the point pairs that span those measures. The constructor first builds the
 * cleaned polygon, its convex hull and its minimum-area bounding box. It then picks a type by
 * comparing their areas: LINE (tiny or forced), rectangle, trapezoid, circle, pilaster, arc, or a
 * complex fallback. Each type routine fills the same mutable length and thickness fields, and
 * applyElevation then stamps the elevation onto the result points. Both static factories and the
 * two-argument constructor end in the three-argument constructor.
 */
package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;

@ExtensionInterface
public final class FootprintInfo
{
	/**
	 * LINE and COMPLEX carry the bounding-box measures of the rectangle case, and PILASTER carries
	 * trapezoid measures.
	 */
	public static enum FootprintType
	{
		RECTANGLE,
		TRAPEZOID,
		CIRCLE,
		ARC,
		LINE,
		PILASTER,
		COMPLEX;
	}

	/**
	 * Cleaned polygon from which every other measure is computed; the getters return these arrays
	 * themselves.
	 */
	private final Point[] footprint;
	private final Point[] convexHull;
	private final Point[] mabb;
	private final Point centroid;
	private final boolean convex;
	/**
	 * Areas are stored after dividing by 1e6, and the 1e-5 and 1e-6 thresholds in the constructor
	 * compare these scaled values.
	 */
	private final double area;
	private final double convexArea;
	private final double rectangleArea;
	private final double elevation;

	/**
	 * Written only by the compute and detect routines; every branch of the constructor sets all
	 * four point arrays, which applyElevation relies on.
	 */
	private FootprintType type;
	private Point[] minLengthPoints;
	private Point[] maxLengthPoints;
	private Point[] minThicknessPoints;
	private Point[] maxThicknessPoints;
	private double minThickness;
	private double maxThickness;
	private double minLength;
	private double maxLength;

	public static FootprintInfo createFootprintInfo( IComponent component )
	{
		Point p = new Point();
		// The elevation is the z of the point that getBounds fills for the component.
		Java3dPlugin.getInstance().getSceneModel().getBounds( component, p, null );
		// Curtain walls are forced to LINE, so they skip all shape detection.
		final FootprintType type = (component instanceof SCurtainWall) ? FootprintType.LINE : null;
		return new FootprintInfo( LayoutPlugin.getFootprint( component ), p.z, type );
	}

	public static FootprintInfo createFootprintInfo( Point[] footprint, double elevation )
	{
		return new FootprintInfo( footprint, elevation, null );
	}

	public FootprintInfo( Point[] footprint, double elevation )
	{
		this( footprint, elevation, null );
	}

	public FootprintInfo( Point[] footprint, double elevation, FootprintType preComputedType )
	{
		this.footprint = GeomUtils2D.cleanPolygon( GeomUtils.deepCopy( footprint ), 1 );
		convexHull = GeomUtils.convexHull2d( this.footprint );
		// Minimum-area rectangle around the hull; its four corners become the result points in the
		// rectangle, line and complex cases.
		mabb = RotatingCalipers.minimumAreaBoundingBox2DConvexHull( convexHull );

		centroid = new Point();
		GeomUtils2D.polygonCentroid( this.footprint, centroid );
		area = GeomUtils2D.polygonArea( this.footprint ) / 1e6;
		convexArea = GeomUtils2D.polygonArea( convexHull ) / 1e6;
		rectangleArea = GeomUtils2D.polygonArea( mabb ) / 1e6;
		// The polygon counts as convex when its area matches its hull's within 1e-5; for example,
		// an L shape of area 3 whose hull has area 4 is concave.
		convex = Math.abs( area - convexArea ) < 1e-5;
		this.elevation = elevation;

		// Footprints under 1e-6 scaled area take the LINE path, which also guarantees a positive
		// area when detectPilaster later divides by it.
		if( preComputedType == FootprintType.LINE //
			|| (area < 1e-6) )
		{
			computeLine();
		}
		else if( convex )
		{
			// A convex polygon whose area equals its bounding rectangle's fills that rectangle,
			// for example area 2.0 in a 1 by 2 box.
			if( Math.abs( area - rectangleArea ) < 1e-5 )
			{
				computeRectangle();
			}
			else if( convexHull.length == 4 )
			{
				computeTrapezoid( convexHull );
			}
			else if( GeomUtils.isCircle( convexHull, centroid ) )
			{
				computeCircle();
			}
			else if( !detectPilaster() )
			{
				computeComplex();
			}
		}
		else // concave
		{
			// Concave shapes try the concentric-arc test first, and detectPilaster runs only if no
			// arc was found.
			if( !detectArc() && !detectPilaster() )
			{
				computeComplex();
			}
		}
		// Must run last, after a type routine has filled all four point arrays.
		applyElevation();
	}

	private void applyElevation()
	{
		// In the rectangle, line and complex cases these arrays hold the bounding-box corners
		// themselves, so this also sets z on the points returned by getMabb.
		for( Point p : minLengthPoints )
		{
			p.z = elevation;
		}
		for( Point p : maxLengthPoints )
		{
			p.z = elevation;
		}
		for( Point p : minThicknessPoints )
		{
			p.z = elevation;
		}
		for( Point p : maxThicknessPoints )
		{
			p.z = elevation;
		}
		centroid.z = elevation;
	}

	public double getElevation()
	{
		return elevation;
	}

	public Point[] getFootprint()
	{
		return footprint;
	}

	public Point[] getConvexHull()
	{
		return convexHull;
	}

	public Point[] getMabb()
	{
		return mabb;
	}

	public double getMinThickness()
	{
		return minThickness;
	}

	public double getMaxThickness()
	{
		return maxThickness;
	}

	public double getMinLength()
	{
		return minLength;
	}

	public double getMaxLength()
	{
		return maxLength;
	}

	public Point[] getMaxLengthPoints()
	{
		return maxLengthPoints;
	}

	public Point[] getMinLengthPoints()
	{
		return minLengthPoints;
	}

	public Point[] getMaxThicknessPoints()
	{
		return maxThicknessPoints;
	}

	public Point[] getMinThicknessPoints()
	{
		return minThicknessPoints;
	}

	public boolean isConvex()
	{
		return convex;
	}

	public double getArea()
	{
		return area;
	}

	public double getConvexArea()
	{
		return convexArea;
	}

	public double getRectangleArea()
	{
		return rectangleArea;
	}

	public FootprintInfo.FootprintType getType()
	{
		return type;
	}

	private void computeRectangle()
	{
		type = FootprintType.RECTANGLE;

		// mabb[0]-mabb[1] and mabb[1]-mabb[2] are adjacent sides. The longer one is the length and
		// the shorter the thickness: sides 4 and 2 give length 4 and thickness 2, with equal min
		// and max values. Each point pair is a pair of opposite sides of the box.
		final double sideA = GeomUtils2D.length( mabb[0], mabb[1] );
		final double sideB = GeomUtils2D.length( mabb[1], mabb[2] );
		if( sideA > sideB )
		{
			maxLength = minLength = sideA;
			maxThickness = minThickness = sideB;
			minLengthPoints = new Point[]{ mabb[0], mabb[1] };
			maxLengthPoints = new Point[]{ mabb[2], mabb[3] };
			minThicknessPoints = new Point[]{ mabb[1], mabb[2] };
			maxThicknessPoints = new Point[]{ mabb[0], mabb[3] };
		}
		else
		{
			maxLength = minLength = sideB;
			maxThickness = minThickness = sideA;
			minLengthPoints = new Point[]{ mabb[1], mabb[2] };
			maxLengthPoints = new Point[]{ mabb[0], mabb[3] };
			minThicknessPoints = new Point[]{ mabb[0], mabb[1] };
			maxThicknessPoints = new Point[]{ mabb[2], mabb[3] };
		}
	}

	private void computeTrapezoid( final Point[] trapezoid )
	{
		type = FootprintType.TRAPEZOID;

		// A (0-1) with B (3-2), and C (1-2) with D (0-3), are the two pairs of opposite edges. The
		// pair with the larger total becomes the length edges; for example, A 10 plus B 6 beats C
		// 3 plus D 3. B runs from 3 to 2, so both length edges start at the ends joined by edge D.
		final Point[] edgeA = {trapezoid[0], trapezoid[1]};
		final Point[] edgeB = {trapezoid[3], trapezoid[2]};
		final double edgeLengthA = GeomUtils2D.length( edgeA[0], edgeA[1] );
		final double edgeLengthB = GeomUtils2D.length( edgeB[0], edgeB[1] );

		final Point[] edgeC = {trapezoid[1], trapezoid[2]};
		final Point[] edgeD = {trapezoid[0], trapezoid[3]};

		if( edgeLengthA + edgeLengthB > GeomUtils2D.length( edgeC[0], edgeC[1] ) + GeomUtils2D.length( edgeD[0], edgeD[1] ) )
		{
			maxLengthPoints = edgeA;
			minLengthPoints = edgeB;
		}
		else
		{
			maxLengthPoints = edgeC;
			minLengthPoints = edgeD;
		}

		// Compute length and thickness of trapezoid
		Point p1 = new Point();
		Point p2 = new Point();
		// Drops the start point of each length edge perpendicularly onto the other edge's line.
		// The drop whose parameter lies closer to the segment's 0..1 range is kept, so the
		// thickness foot lands on an edge where possible.
		double r1 = GeomUtils2D.projectPointOnLine( minLengthPoints[0], maxLengthPoints[0], maxLengthPoints[1], p1 );
		double r2 = GeomUtils2D.projectPointOnLine( maxLengthPoints[0], minLengthPoints[0], minLengthPoints[1], p2 );
		if( distanceFromUnitInterval( r1 ) < distanceFromUnitInterval( r2 ) )
		{
			minThicknessPoints = new Point[]{ p1, minLengthPoints[0] };
		}
		else
		{
			minThicknessPoints = new Point[]{ p2, maxLengthPoints[0] };
		}

		p1 = new Point();
		p2 = new Point();
		// The same test at the end points of the length edges gives the second thickness pair.
		r1 = GeomUtils2D.projectPointOnLine( minLengthPoints[1], maxLengthPoints[0], maxLengthPoints[1], p1 );
		r2 = GeomUtils2D.projectPointOnLine( maxLengthPoints[1], minLengthPoints[0], minLengthPoints[1], p2 );
		if( distanceFromUnitInterval( r1 ) < distanceFromUnitInterval( r2 ) )
		{
			maxThicknessPoints = new Point[]{ p1, minLengthPoints[1] };
		}
		else
		{
			maxThicknessPoints = new Point[]{ p2, maxLengthPoints[1] };
		}

		maxLength = maxLengthPoints[0].distance( maxLengthPoints[1] );
		minLength = minLengthPoints[0].distance( minLengthPoints[1] );
		// The edges were picked by their combined length, so the max and min labels are swapped
		// here when the edge called max is the shorter one.
		if( maxLength < minLength )
		{
			double tmp = maxLength;
			maxLength = minLength;
			minLength = tmp;
			Point[] tmpPts = maxLengthPoints;
			maxLengthPoints = minLengthPoints;
			minLengthPoints = tmpPts;
		}

		maxThickness = maxThicknessPoints[0].distance( maxThicknessPoints[1] );
		minThickness = minThicknessPoints[0].distance( minThicknessPoints[1] );
		if( maxThickness < minThickness )
		{
			double tmp = maxThickness;
			maxThickness = minThickness;
			minThickness = tmp;
			Point[] tmpPts = maxThicknessPoints;
			maxThicknessPoints = minThicknessPoints;
			minThicknessPoints = tmpPts;
		}
	}

	/**
	 * Returns 0 inside [0,1] and the distance to the nearer end outside it; for example, -0.3
	 * gives 0.3 and 1.2 gives 0.2.
	 */
	private static double distanceFromUnitInterval( double x )
	{
		if( x < 0.0 )
		{
			return -x;
		}
		if( x > 1.0 )
		{
			return x - 1.0;
		}
		return 0.0;
	}

	private void computeCircle()
	{
		type = FootprintType.CIRCLE;

		// The radius is the distance from the centroid to the first hull vertex, and both length
		// and thickness are the diameter.
		final double radius = GeomUtils2D.length( centroid, convexHull[0] );
		maxThickness = minThickness = 2 * radius;
		maxLength = minLength = 2 * radius;

		// Length points lie on a horizontal diameter and thickness points on a vertical one; min
		// and max share a single array in each case.
		maxLengthPoints = minLengthPoints = new Point[]{ new Point( centroid ), new Point( centroid ) };
		maxLengthPoints[0].x -= radius;
		maxLengthPoints[1].x += radius;

		maxThicknessPoints = minThicknessPoints = new Point[]{ new Point( centroid ), new Point( centroid ) };
		maxThicknessPoints[0].y -= radius;
		maxThicknessPoints[1].y += radius;
	}

	private void computeComplex()
	{
		// computeRectangle sets the type to RECTANGLE, so the type must be overwritten after it,
		// not before.
		computeRectangle();
		type = FootprintType.COMPLEX;
	}

	private void computeLine()
	{
		computeRectangle();
		type = FootprintType.LINE;
	}

	private boolean detectPilaster()
	{
		// Only the first two segments returned are used, and their four end points must form a
		// quadrilateral hull.
		PolygonSegment2d[] segments = PolygonSegment2d.findSegments( footprint, 100 );
		if( segments.length >= 2 )
		{
			Point[] pilaster = GeomUtils.convexHull2d( new Point[]{ segments[0].getStartPoint(), segments[0].getEndPoint(), segments[1].getStartPoint(), segments[1].getEndPoint() } );
			if( pilaster.length == 4 )
			{
				Area pilasterArea = LayoutPlugin.polygonToArea( pilaster );
				pilasterArea.intersect( LayoutPlugin.polygonToArea( footprint ) );
				double intersectionArea = LayoutPlugin.getArea( pilasterArea );
				// The quadrilateral is accepted when its overlap with the footprint differs from
				// the footprint area by less than a quarter of that area; for example, area 2.0
				// and overlap 1.6 give 0.2.
				if( Math.abs( area - intersectionArea ) / area < 0.25 ) // the difference is less than 25% of the area
				{
					// Measures the quadrilateral as a trapezoid, then relabels the type.
					computeTrapezoid( pilaster );
					type = FootprintType.PILASTER;
					return true;
				}
			}
		}
		return false;
	}

	private boolean detectArc()
	{
		// Requires more than 10 vertices and exactly two runs of at least 5 co-circular points.
		if( footprint.length > 10 )
		{
			ArrayList<Point[]> arcs = new ArrayList<>();
			collectArcs( footprint, 5, arcs );
			if( arcs.size() == 2 )
			{
				Point[] arc1 = arcs.get( 0 );
				Point[] arc2 = arcs.get( 1 );

				Point center1 = new Point();
				Point center2 = new Point();
				// Each center comes from the arc's first, middle and last points.
				GeomUtils2D.circleCenter( arc1[0], arc1[arc1.length / 2], arc1[arc1.length - 1], center1 );
				GeomUtils2D.circleCenter( arc2[0], arc2[arc2.length / 2], arc2[arc2.length - 1], center2 );

				// The arcs have the same center
				if( GeomUtils2D.epsilonEquals( center1, center2, 0.5 ) )
				{
					// The length of polyline comprised of footprint points is approximately the
					// sum of the arc lengths (we assume the lines connecting the arc ends are negligible
					// and don't consider them)
					final double arcLength1 = GeomUtils2D.polylineLength( arc1 );
					final double arcLength2 = GeomUtils2D.polylineLength( arc2 );
					// For example, arcs of 60 and 40 against a footprint polyline of 120 give 100
					// > 90, so the shape is an arc.
					if( arcLength1 + arcLength2 > (GeomUtils2D.polylineLength( footprint ) * 0.75) )
					{
						type = FootprintType.ARC;
						if( arcLength1 > arcLength2 )
						{
							maxLength = arcLength1;
							minLength = arcLength2;
							minLengthPoints = arc2;
							maxLengthPoints = arc1;
						}
						else
						{
							maxLength = arcLength2;
							minLength = arcLength1;
							minLengthPoints = arc1;
							maxLengthPoints = arc2;
						}

						final double radius1 = GeomUtils2D.length( center1, arc1[0] );
						final double radius2 = GeomUtils2D.length( center2, arc2[0] );
						// Thickness is the gap between the two radii, so min and max thickness are
						// equal.
						final double thickness = Math.abs( radius1 - radius2 );
						maxThickness = thickness;
						minThickness = thickness;

						// p12 moves from the outer arc's first point toward center1 by the
						// fraction thickness/outer radius. With radii 10 and 8 it moves 0.2 of the
						// way, 2 units, which lands it on the inner circle.
						final Point p11 = radius1 > radius2 ? arc1[0] : arc2[0];
						final Point p12 = new Point();
						p12.sub( center1, p11 );
						p12.scale( thickness / (radius1 > radius2 ? radius1 : radius2) );
						p12.add( p11 );
						maxThicknessPoints = new Point[]{ p11, p12 };

						// The same construction at the outer arc's last point fills the other
						// thickness pair.
						final Point p21 = radius1 > radius2 ? arc1[arc1.length - 1] : arc2[arc2.length - 1];
						final Point p22 = new Point();
						p22.sub( center1, p21 );
						p22.scale( thickness / (radius1 > radius2 ? radius1 : radius2) );
						p22.add( p21 );
						minThicknessPoints = new Point[]{ p21, p22 };

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Scans the vertices cyclically and appends to arcs each run of consecutive vertices whose
	 * three-point circles share a center within 0.5.
	 */
	private static void collectArcs( Point[] footprint, int minArcPoints, ArrayList<Point[]> arcs )
	{
		if( footprint.length >= 3 )
		{
			Point center = new Point();
			Point previousCenter = new Point();
			ArrayList<Point> arc = new ArrayList<>( 32 );
			for( int ix = 0; ix < footprint.length; ++ix )
			{
				// Indices wrap with modulo, so the last vertices are tested together with the
				// first ones.
				int nextIx = (ix + 1) % footprint.length;
				int nextnextIx = (ix + 2) % footprint.length;
				Point p1 = footprint[ix];
				Point p2 = footprint[nextIx];
				Point p3 = footprint[nextnextIx];

				// Check if the three consecutive points define a circle and if it's one of the previous consecutive points'
				// circle to prevent recording adjacent arcs as a single arc
				if( GeomUtils2D.circleCenter( p1, p2, p3, center ) && (arc.isEmpty() || GeomUtils2D.epsilonEquals( center, previousCenter, 0.5 )) )
				{
					arc.add( p1 );
				}
				else
				{
					// When a run breaks and reaches minArcPoints with p1 counted, it is closed by
					// adding p1 and p2; 4 collected points with a minimum of 5 become a 6-point
					// arc. Shorter runs restart from p1.
					int arcSize = arc.size();
					if( arcSize + 1 >= minArcPoints )
					{
						arc.add( p1 );
						arc.add( p2 );
						arcs.add( arc.toArray( new Point[arcSize] ) );
						arc.clear();
					}
					else
					{
						arc.clear();
						arc.add( p1 );
					}
				}

				// previousCenter is updated on every iteration, so the next triple is compared
				// with the center just computed.
				previousCenter.set( center );
			}

			// A run still open at the end is kept as its own entry and must reach minArcPoints
			// without any closing points.
			int arcSize = arc.size();
			if( arcSize >= minArcPoints )
			{
				arcs.add( arc.toArray( new Point[arcSize] ) );
			}
		}
	}
}
