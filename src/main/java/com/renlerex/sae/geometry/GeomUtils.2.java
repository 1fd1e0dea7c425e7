package com.renlerex.sae.geometry;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Provides useful geometry methods.
 */
@ExtensionInterface
public final class GeomUtils
{
  // Temporary buffers for calculations
  private static Vector3d canonDir = new Vector3d();

  // Fixed valued vectors
  private final static Vector3d zAxis = new Vector3d( 0.0, 0.0, 1.0 );

  private static Vector3d unitX = new Vector3d( 1.0, 0.0, 0.0 );

  /**
   * isPointBetweenPoints writes these while holding the class lock. Any other method writing them
   * without that lock would race with it.
   */
  private static Vector3d scratchVector1 = new Vector3d();
  private static Vector3d scratchVector2 = new Vector3d();
  private static Vector3d segment = new Vector3d();
  private static Vector3d polygonNormal = new Vector3d();
  private static final Vector3d assumedNormal = new Vector3d();
  private static final Vector3d scaleOut = new Vector3d();

  /**
   * Axis-aligned box of a triangle, computed once in the constructor. The vertices are kept by
   * reference, so moving one afterwards leaves min and max stale.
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

      getTriangleBox( vertex1, vertex2, vertex3, min, max );
    }

    @Override
    public String toString()
    {
      return min.toString() + " -> " + max.toString();
    }
  }

  /**
   * Accumulated triangle area for one rounded normal direction. The direction is copied, so the
   * caller can keep reusing its buffer.
   */
  private static class WeightedDirection
  {
    private double weight = 0.0;
    private final Vector3d vector;

    private WeightedDirection( Vector3d direction )
    {
      vector = new Vector3d( direction );
    }
  }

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
  private static double distanceSquared2( Tuple3d p1, Tuple3d p2 )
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
    for ( GEntity geometry : entity.getRelated( SHasGeometry.class, true ) )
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
    return distanceSquared2( point, closestPoint );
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
        return distanceSquared2( point, closestPoint );
      }

      double segmentsDot = dot( segmentVec, segmentVec );
      if ( segmentsDot <= dot )
      {
        // The closest point is the segment end point.
        closestPoint.set( segmentEnd );
        return distanceSquared2( point, closestPoint );
      }

      // The closest point is proportion dot/segmentsDot along the
      // segment from the segment start point.
      closestPoint.scaleAdd( dot / segmentsDot, segmentVec, segmentStart );
    }
    return distanceSquared2( point, closestPoint );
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
    int NUMBER_OF_POINTS = 31;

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

}
