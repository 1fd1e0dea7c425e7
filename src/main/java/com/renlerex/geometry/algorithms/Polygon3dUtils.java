package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.vectorcalculus.Mat4;
import com.renlerex.geometry.vectorcalculus.Vec3;
import com.renlerex.geometry.vectorcalculus.Vec3Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Static helpers for 3D polygons given as Vec3 arrays or lists. A polygon may repeat its first
 * vertex at the end, and most methods drop that duplicate within EPSILON before working.
 */
public class Polygon3dUtils
{
   /**
    * A point closer than this to a vertex counts as inside. This also keeps the cosine below from
    * dividing by a near-zero length.
    */
   private static final double POL_INSIDE_POL_MIN_EDGE_LEN = 0.000001;

   /**
     * general comparisson epsilon
     */
   public final static double EPSILON = 0.001;

   /**
     * general area comparisson epsilon
     */
   public final static double AREA_EPSILON = 0.001;

   public static boolean pointInsidePolygon3d(Vec3 point, Vec3[] polygon)
   {
      return pointInsidePolygon3d(point, Arrays.asList(polygon));
   }

   /**
     * Tests if a point lies inside a polygon<br>
     *
     * @param point a 3D point
     * @param polygon a polygon
     * @return true if the point lies inside the polygon, false if not
     */
   public static boolean pointInsidePolygon3d(Vec3 point, List<Vec3> polygon)
   {
       Vec3 currentNormal = new Vec3();
       Vec3 polyNormal = new Vec3();

       // Only the direction of this normal matters, as the sign reference for each edge's angle,
       // so it is left unnormalized.
       polygonNormal(polygon, false, polyNormal);

       if( polygon.size()>2 )
       {
           Vec3 a = new Vec3();
           Vec3 b = new Vec3();
           double angleSum = 0;
           for (int i = 0; i < polygon.size(); i++)
           {
               int j = (i+1)%polygon.size();

               a.sub( point, polygon.get(i) );
               b.sub( point, polygon.get(j) );

               double aLen = a.length();
               double bLen = b.length();
               // A point on a vertex is reported as inside before the division by aLen*bLen can
               // blow up.
               if( aLen < POL_INSIDE_POL_MIN_EDGE_LEN || bLen < POL_INSIDE_POL_MIN_EDGE_LEN )
                   return true; // point coincides with a polygon vertex

               double costheta = a.dot( b ) / (aLen*bLen);

               // Rounding can push the cosine slightly past +-1, and acos would then return NaN.
               if( costheta > 1 ) costheta = 1;
               else if( costheta < -1 ) costheta = -1;

               TriangleUtils.triangleCrossProduct( point, polygon.get(i), polygon.get(j), currentNormal );

               // angle is signed by its orientation relative to the polygon normal,
               // so the total sum is 2*pi for a point inside the polygon

               double sign = currentNormal.dot( polyNormal ) > 0 ? 1 : -1;
               angleSum += sign * Math.acos( costheta );
           }
           // A point inside winds 2*pi and an outside point winds 0. A point off the polygon's
           // plane sees smaller angles, so it fails unless it is within the 0.001 rad tolerance.
           return Math.abs(2*Math.PI - angleSum) < EPSILON;
       }
       // polygon with two or less points

       return false;
   }

   /**
     * Calculates polygon's area
     *
     * @param polygon a polygon
     * @return area
     */
   public static double polygonArea3D(Vec3[] polygon)
   {
      double area = 0;
      int n = polygon.length;

      if(n > 2)
      {
         // A closed polygon repeats its first vertex. Dropping it lets the modulo indexing below
         // see each vertex once.
         if (polygon[0].epsilonEquals(polygon[n-1], EPSILON))
             --n;
      }

      if(n > 2)
      {
          Vec3 normal = new Vec3();
          polygonNormal(polygon, true, normal);
          double normalLength = normal.length();
          normal.scale(1d/normalLength);
          double ax = normal.x > 0 ? normal.x : -normal.x;
          double ay = normal.y > 0 ? normal.y : -normal.y;
          double az = normal.z > 0 ? normal.z : -normal.z;

          // determine dominant coordinate axis
          int axis = (ax > ay && ax > az) ? 1 : (ay > az) ? 2 : 3;
          int j = 0, k = 0;
          for( int i = 0; i < n; i++ )
          {
              j = (i+1)%n; k = (i+2)%n;
              switch( axis )
              {
              case 1:
                  // Summing x_j*(y_k - y_i) over consecutive triples gives twice the signed
                  // projected area. For the unit square (0,0),(1,0),(1,1),(0,1) the terms are
                  // 1,1,0,0, so the sum is 2 and the area is 1.
                  area += polygon[j].y * (polygon[k].z - polygon[i].z);
                  break;
              case 2:
                  area += polygon[j].x * (polygon[k].z - polygon[i].z);
                  break;
              case 3:
              default:
                  area += polygon[j].x * (polygon[k].y - polygon[i].y);
                  break;
              }
          }
          switch( axis )
          {
          case 1:
              // The projected area equals the true area times |n_axis|, and the sum is twice that.
              // For a unit normal (0.6,0,0.8) the z axis is used and the result is divided by
              // 2*0.8.
              area *= normalLength/(2*ax);
              break;
          case 2:
              area *= normalLength/(2*ay);
              break;
          case 3:
          default:
              area *= normalLength/(2*az);
              break;
          }
      }

      // The sign depends on vertex order and on which axis was dropped, so only the magnitude is
      // returned.
      return Math.abs(area);
   }

   /**
     * Calculates polygon's normal. If polygon cannot be determined or is degenerate
     * length of normal is zero and code returns false
     */
   public static boolean polygonNormal(Vec3[] points, boolean normalize, Vec3 n)
   {
      return polygonNormal(points, 0, points.length, normalize, n);
   }

   /**
     * Calculates polygon's normal. If polygon cannot be determined or is degenerate
     * length of normal is zero and code returns false
     */
   public static boolean polygonNormal(List<Vec3> points, boolean normalize, Vec3 n)
   {
      return polygonNormal(points, 0, points.size(), normalize, n);
   }

   /**
     * Calculates polygon's normal. If polygon cannot be determined or is degenerate
     * length of normal is zero and code returns false
     */
   public static boolean polygonNormal(Vec3[] points, int start, int length, boolean normalize, Vec3 n)
   {
      return polygonNormal(Arrays.asList(points), start, length, normalize, n);
   }

   /**
     * Calculates polygon's normal. If polygon cannot be determined or is degenerate
     * length of normal is zero and code returns false
     */
   public static boolean polygonNormal(List<Vec3> points, int start, int length, boolean normalize, Vec3 n)
   {
      // The range [start, start+length) must lie inside the list and hold at least 3 points. n is
      // only written when this holds.
      boolean okPolygon = start < points.size() && start+length <= points.size() && length > 2;

      if(okPolygon)
      {
          n.set(0,0,0);

          // Newell's method
          for( int i = 0; i < length; i++ )
          {
              Vec3 p1 = points.get(start + i);
              // The modulo wraps the last point back to start, not to index 0 of the list.
              Vec3 p2 = points.get(start + (i + 1)%length);

              // Newell's sums give a vector whose length is twice the area, pointing by the
              // right-hand rule of the vertex order. The unit square in xy yields n = (0,0,2).
              n.x += (p1.y - p2.y) * (p1.z + p2.z);
              n.y += (p1.z - p2.z) * (p1.x + p2.x);
              n.z += (p1.x - p2.x) * (p1.y + p2.y);
          }

          // Without normalize, a collinear polygon still returns true with a zero vector. Only
          // this branch reports degeneracy.
          if(normalize)
          {
            double lengthSqr = n.x * n.x + n.y * n.y + n.z * n.z;

            if(lengthSqr > 0)
            {
              double invLength = 1/Math.sqrt(lengthSqr);
              n.scale(invLength);
            }
            else
              okPolygon = false; // all points on the same line
          }
      }

      return okPolygon;
   }

   /**
     * linePolygonIntersect3d - return intersect point lp1-lp2 passes through v[]
     * returns  null if polygon does not meet line
     */
   public static Vec3 linePolygonIntersect3d(Vec3 lp1, Vec3 lp2, Vec3[] v)
   {
      // Returns the point where segment lp1-lp2 crosses the plane of v, or null. v needs at least
      // 3 vertices, and its plane is taken from the first three only.
      Vec3 normal = new Vec3();
      Vec3[] pa = new Vec3[v.length];
      double			angle = 0, arg,  total, mu, dx,d;
      Vec3 p = new Vec3();

      // Determine normal to plane and constant of plane

      Vec3 n = normal;
      n.x = ((v[1].y - v[0].y) * (v[2].z - v[0].z)- (v[1].z - v[0].z) * (v[2].y - v[0].y));
      n.y = ((v[1].z - v[0].z) * (v[2].x - v[0].x)- (v[1].x - v[0].x) * (v[2].z - v[0].z));
      n.z = ((v[1].x - v[0].x) * (v[2].y - v[0].y)- (v[1].y - v[0].y) * (v[2].x - v[0].x));		// cross product of two plane lines
      // Collinear first three vertices give no plane, even if later vertices are off that line.
      if (n.x == 0 && n.y == 0 && n.z == 0)
         return null;
      n.normalize();
      d =- n.x * v[0].x - n.y * v[0].y - n.z * v[0].z;			// plane constant (ax+by+cz+d=0)
      //
      // compute point of intersection of normal with plane
      //
      dx = n.x * (lp2.x - lp1.x) + n.y * (lp2.y - lp1.y) + n.z * (lp2.z - lp1.z);								// direction of normal or zero if plane & line are parallel
      // dx is the unit normal dotted with the unnormalized segment, so this parallel threshold
      // scales with segment length.
      if(Math.abs(dx) < 0.0001)
         return null;							// plane and line parallel, no intersection
      mu =- (d + n.x * lp1.x + n.y * lp1.y + n.z * lp1.z) / dx;
      // The bounds are strict: a segment that only touches the plane at an endpoint is not
      // counted.
      if (mu <= 0 || mu >= 1)					// line segment does not intersect plane
         return null;

      p.x = lp1.x + mu * (lp2.x - lp1.x);
      p.y = lp1.y + mu * (lp2.y - lp1.y);
      p.z = lp1.z + mu * (lp2.z - lp1.z);

      // The intersection point is now found.
      // Now find out if that point lies inside polygon by finding sum of angles subtended to vertices of polygon.
      for(int i = 0; i < v.length;++i)
      {
         pa[i] = new Vec3();
         pa[i].x = v[i].x - p.x;
         pa[i].y = v[i].y - p.y;
         pa[i].z = v[i].z - p.z;
         pa[i].normalize();
      }
      // The angles are taken unsigned. The point is accepted only when they total 360 degrees
      // within 0.0001.
      angle = 0;
      for (int i = 0; i < pa.length-1; ++i)
      {
         arg = pa[i].x * pa[i + 1].x + pa[i].y * pa[i + 1].y + pa[i].z * pa[i + 1].z;
         if(arg>1)
            arg = 1;
         if(arg<-1)
            arg = -1;
         angle += Math.acos(arg);
      }
      // The closing edge from the last vertex back to the first.
      arg = pa[pa.length-1].x * pa[0].x + pa[pa.length-1].y * pa[0].y + pa[pa.length-1].z * pa[0].z;
      if(arg>1)
         arg = 1;
      if(arg<-1)
         arg = -1;
      angle += Math.acos(arg);
      // convert angle radians to degrees
      total = Math.toDegrees(angle);
      if (Math.abs(total-360)>0.0001)
         return null;
      return new Vec3(p);
   }


   /**
    * result is added to, not cleared, so it must start at zero. It is left untouched for 0 or 2
    * points. The closing duplicate is dropped so it is not counted twice: a closed triangle of 4
    * points averages 3.
    */
   public static void mean(Vec3[] polygon, Vec3 result)
   {
      int n = polygon.length;

      if(n > 2)
      {
         if (polygon[0].epsilonEquals(polygon[n-1], EPSILON))
             --n;

         for(int i = 0; i < n; i++)
             result.add(polygon[i]);
         result.scale(1d/n);
      }
      else if(n == 1)
         result.set(polygon[0]);
   }

   /**
     * Checks whether polyIn lies inside polyOut: all vertices of polyIn must be
     * inside polyOut and no vertex of polyOut may be inside polyIn.
     */
   public static boolean polygonInPolygon(List<Vec3> polyIn, List<Vec3> polyOut)
   {
      // A vertex coinciding with a vertex of the other polygon counts as inside. So two identical
      // polygons give false, because every polyOut vertex is then inside polyIn.
      boolean r = true;


      for(Vec3 p : polyIn)
         if(!pointInsidePolygon3d(p, polyOut))
         {
            r = false;
            break;
         }

      if(r)
         for(Vec3 p : polyOut)
            if(pointInsidePolygon3d(p, polyIn))
            {
               r = false;
               break;
            }

      return r;
   }

   /**
    * Scratch lists are kept per thread so concurrent calls do not overwrite each other's result.
    * Weak keys let an entry go once its thread is collected.
    */
   private final static WeakHashMap<Thread, ArrayList<Vec3>> ARMAP = new WeakHashMap<Thread, ArrayList<Vec3>>();
   private final static WeakHashMap<Thread, ArrayList<Vec3>> AR2MAP = new WeakHashMap<Thread, ArrayList<Vec3>>();

   /**
     * Removes duplicates and almost straight angles (up to 0.05 rad) and returns new polyline
     * Caution: doesn't work properly with polylines with sharp angles.
     *
     * @param  polyline polyline to filter
     * @param  eps      epsilon
     * @param  doAngles remove almost straight angles ?
     * @return filtered polyline (or original if no statrght corners)
     */
   public static Vec3[] filterPolyline(Vec3[] polyline, double eps, boolean doAngles)
   {
      // 0.05 rad is the straight-angle tolerance. The result is copied out of the per-thread list,
      // which the next call on this thread will overwrite.
      if(filterPolyline(polyline, eps, 0.05, doAngles))
      {
         ArrayList<?> ar;
         synchronized(Polygon3dUtils.class)
         {
            ar = ARMAP.get(Thread.currentThread());
         }

         if(ar == null)
            return polyline;

         return (Vec3[])ar.toArray(new Vec3[ar.size()]);
      }

      return polyline;
   }

   /**
     * Removes duplicates and almost straight angles and stores the new polyline in a per-thread list
     *
     * @param  polyline polyline to filer - an array with last point having same coordinates as first
     * @param  eps      epsilon
     * @param  angleEps angle epsilon
     * @param  doAngles remove almost straight angles ?
     * @return true if the polyline was modified
     */
   private synchronized static boolean filterPolyline(Vec3[] polyline, double eps, double angleEps, boolean doAngles)
   {
      // Polylines of fewer than 5 points are never modified.
      if(polyline.length < 5)
         return false;

      boolean modified1 = false;
      boolean modified2 = false;

      ArrayList<Vec3> ar = ARMAP.get(Thread.currentThread());

      if(ar == null)
      {
         ar = new ArrayList<Vec3>(polyline.length);
         ARMAP.put(Thread.currentThread(), ar);
      }

      ar.clear();
      ar.add(polyline[0]);

      int j = 0;

      // j is the last kept point. A run of near-equal points therefore collapses onto its first
      // point instead of drifting step by step.
      for(int i = 1; i < polyline.length; i++)
      {
         if(polyline[i].epsilonEquals(polyline[j], eps))
            modified1 = true;
         else
         {
            ar.add(polyline[i]);
            j = i;
         }
      }

      if(doAngles && ar.size() > 2)
      {
         ArrayList<Vec3> ar2 = AR2MAP.get(Thread.currentThread());

         if(ar2 == null)
         {
            ar2 = new ArrayList<Vec3>(polyline.length);
            AR2MAP.put(Thread.currentThread(), ar2);
         }

         ar2.clear();
         ar2.add(ar.get(0));

         Vec3 a1 = new Vec3();
         Vec3 a2 = new Vec3();

         a1.set(ar.get(1));
         a1.sub(ar.get(0));

         // a1 only advances when a point is kept. Each segment is compared with the direction
         // before any removed run, so a slow curve is thinned until the turn exceeds angleEps.
         for(int i = 1; i < ar.size()-1; i++)
         {
            a2.set(ar.get(i+1));
            a2.sub(ar.get(i));

            double angle = a1.angle(a2);

            // Angles near pi are removed too, so a point where the path doubles straight back is
            // also dropped.
            if((Math.abs(angle) < angleEps) || (Math.abs(angle-Math.PI) < angleEps))
            {
               modified2 = true;
            }
            else
            {
               ar2.add(ar.get(i));
               a1.set(a2);
            }
         }

         // The first and last points are always kept.
         ar2.add(ar.get(ar.size()-1));

         if(modified2)
         {
            ar.clear();
            ar.addAll(ar2);
         }
      }

      // With fewer than 4 points left, false is returned and callers keep the original. The
      // per-thread list still holds the filtered points.
      if(ar.size() < 4)
         return false;

      return modified1 || modified2;
   }

   /**
     * Find first convex point and rotate polygon so that this point is at the beginning
     *
     * @param points input polygon
     * @return index of the convex point, 0 if not rotated
     */
   public static int rotatePolygonToConvexPoint(List<Vec3> points)
   {
      // The list is rotated in place, so it must support set(). Only polygons of more than 3
      // points are considered.
      int rotate = 0;

      if( points.size() > 3 )
      {
          Vec3 n1 = new Vec3();
          Vec3 n2 = new Vec3();
          int size = points.size();

          if(polygonNormal(points, 0, size, false, n1))
          {
              for(int i = 0; i < size; i++)
              {
                  int prev = (i + size - 1) % size;
                  int next = (i + size + 1) % size;
                  Vec3 p0 = points.get(prev);
                  Vec3 p1 = points.get(i);
                  Vec3 p2 = points.get(next);

                  TriangleUtils.triangleCrossProduct( p0, p1, p2, n2 );
                  // A vertex is convex when its corner's cross product points along the polygon
                  // normal. With a zero normal no vertex passes, and 0 is returned.
                  if( n1.dot( n2 ) > 0 )
                  {
                      if(i > 0)
                          rotate = i;
                      break;
                  }
              }
          }

          if(rotate > 0)
              Collections.rotate(points,-rotate);
      }

      return rotate;
   }


   /**
    * The input is deep-copied because the z values are written into x for the second pass.
    */
   public static void polygonCentroid( Vec3[] polygon, Vec3 result )
   {
      Vec3 [] copy = Vec3Utils.deepCopy( polygon );
      Vec3 xy = new Vec3();
      Polygon2dUtils.polygonCentroid( copy, xy );
      // project onto the zy plane
      for( int i = 0; i<copy.length; ++i )
         copy[i].x = copy[i].z;
      Vec3 zy = new Vec3();
      // This pass sees (z, y) pairs, so its x is the centroid's z.
      Polygon2dUtils.polygonCentroid( copy, zy );
      result.set( xy.x, xy.y, zy.x );
   }

   /**
     * Checks if a polygon is closed (first point == last point)
     *
     * @param polygon a polygon
     * @return return true if the polygon is closed
     */
   public static boolean isClosedPolygon(Vec3[] polygon)
   {
      // Each axis is tested separately within EPSILON. An empty array throws.
      return (Math.abs(polygon[0].x - polygon[polygon.length-1].x) < EPSILON) &&
             (Math.abs(polygon[0].y - polygon[polygon.length-1].y) < EPSILON) &&
             (Math.abs(polygon[0].z - polygon[polygon.length-1].z) < EPSILON);
   }

   public static boolean isClosedPolygon(List<Vec3> polygon)
   {
      return (Math.abs(polygon.get(0).x - polygon.get( polygon.size()-1).x) < EPSILON) &&
             (Math.abs(polygon.get(0).y - polygon.get( polygon.size()-1).y) < EPSILON) &&
             (Math.abs(polygon.get(0).z - polygon.get( polygon.size()-1).z) < EPSILON);
   }

   /**
     * Gets polygon as list of segments
     *
     * @param polygon input polygon
     * @param segments output list of segments (pairs of points of start and end segment)
     */
   public static void getSegments( Vec3[] polygon, ArrayList<Vec3> segments)
   {
      getSegments( Arrays.asList(polygon), segments, true );
   }

   public static void getSegments( Vec3[] polygon, ArrayList<Vec3> segments, boolean closedPolygon)
   {
       getSegments( Arrays.asList(polygon), segments, closedPolygon );
   }

   /**
    * Segments are appended as flat start/end pairs: a closed square of 5 points gives 4 segments,
    * or 8 entries. closedPolygon adds the edge from the last vertex back to the first.
    */
   public static void getSegments( List<Vec3> polygon, ArrayList<Vec3> segments, boolean closedPolygon)
   {
      int n = polygon.size();

      if( n > 1 )
      {
         if( polygon.get(0).epsilonEquals(polygon.get(n-1), EPSILON) )
            n--;
         for( int i = 0; i < (closedPolygon ? n : n-1); i++ )
         {
            segments.add( polygon.get(i) );
            segments.add( polygon.get((i+1)%n) );
         }
      }
   }

   public static double openPolygonLength( List<Vec3> poly )
   {
       double len = 0;
       // Empty or single-point input gives 0.
       for( int i = 0; i<poly.size()-1; ++i )
       {
           Vec3 p1 = poly.get(i);
           Vec3 p2 = poly.get(i+1);
           len += p1.distance( p2 );
       }
       return len;
   }

   public static double openPolygonLength( Vec3[] poly )
   {
       return openPolygonLength( Arrays.asList(poly) );
   }

   public static double closedPolygonLength( Vec3[] poly )
   {
       double len = 0;
       int n = poly.length;
       // Includes the edge back to the first point. For an already closed polygon that edge has
       // zero length, so the result is unchanged.
       for( int i = 0; i<n; ++i )
       {
           Vec3 p1 = poly[i];
           Vec3 p2 = poly[(i+1)%n];
           len += p1.distance( p2 );
       }
       return len;
   }

   /**
     * close a polygon, if not already closed
     */
   public static Vec3[] closePolygon(Vec3[] poly)
   {
      // The same array is returned when already closed, so callers must use the return value.
      if(!isClosedPolygon(poly))
      {
         Vec3[] poly2 = new Vec3[poly.length+1];
         System.arraycopy(poly, 0, poly2, 0, poly.length);
         poly2[poly.length] = new Vec3(poly[0]);
         poly = poly2;
      }
      return poly;
   }

   /**
     * Transforms a polygon (transforms polygon point by polygon)
     * Using double precision
     *
     * @param matrix                Transformation matrix
     * @param polygons         The polygon which is transformed by the matrix (x,y,z)
     */
   public static void transform(Mat4 matrix, Vec3[] polygons)
   {
       for (Vec3 polyPoint : polygons)
       {
           // Points are transformed in place.
           matrix.transform(polyPoint);
       }

   }

   /**
     * return true if the polygon is convex
     */
   public static boolean isConvex(List<Vec3> poly)
   {
      if(poly.size() < 3)
         return false;

      if(poly.size() == 3)
          return true;

      Vec3 baseDir = new Vec3();

      int baseIndex = 0;
   
      // get a line from polygon
      for(int i = 0; i < poly.size()-1 && baseDir.lengthSquared() < CONVEXITY_EPSILON_SQR; ++i)
      {
         Vec3Utils.cross(poly.get((i+poly.size()-1)%poly.size()), poly.get(i),
                         poly.get(i), poly.get(i+1), baseDir);
         baseIndex = i;
      }

      for(int i = 0; i < poly.size(); ++i)
      {
         if(i != baseIndex)
         {
            double dotProduct =
               Vec3Utils.crossDot(poly.get((i+poly.size()-1)%poly.size()), poly.get(i),
                                  poly.get(i), poly.get((i+1)%poly.size()),
                                  baseDir);
            // Any corner turning against the reference makes the polygon non-convex. Collinear
            // corners give 0 and pass.
            if(dotProduct < 0)
               return false;
         }
      }

      return true;
   }
   private static final double CONVEXITY_EPSILON_SQR = 1e-12;

   public static boolean polygonEdgeIntersectsPolygonEdges( List<Vec3> polygon, List<List<Vec3>> polygons, double tolerance )
   {
       for( List<Vec3> polygon2 : polygons )
       {
           // If polygons contains polygon itself, this returns true for any positive tolerance.
           if( polygonEdgePolygonIntersect( polygon, polygon2, tolerance ) )
               return true;
       }

       return false;
   }

   /**
    * Checks if two polygon edges intersect, i.e. come closer than the tolerance.
    */
   public static boolean polygonEdgePolygonIntersect( List<Vec3> polygon1, List<Vec3> polygon2, double tolerance )
   {
       Vec3 tmp1 = new Vec3();
       Vec3 tmp2 = new Vec3();

       Vec3 a1 = new Vec3();
       Vec3 a2 = new Vec3();
       Vec3 b1 = new Vec3();
       Vec3 b2 = new Vec3();

       // Squared distances are compared to avoid a square root. The strict < means a tolerance of
       // 0 never reports an intersection.
       double toleranceSqr = tolerance * tolerance;
       for( int i = 0; i < polygon2.size(); i++ )
       {
           a1.set( polygon2.get( i ) );
           // Both polygons are treated as closed: the last vertex connects back to the first.
           a2.set( polygon2.get( ( i + 1 ) % polygon2.size() ) );

           for( int j = 0; j < polygon1.size(); j++ )
           {
               b1.set( polygon1.get( j ) );
               b2.set( polygon1.get( ( j + 1 ) % polygon1.size() ) );
               double distSqr = Segment3dUtils.segmentSegmentDistanceSqr( a1, a2, b1, b2, tmp1, tmp2 );
               if( distSqr < toleranceSqr )
                   return true;
           }
       }
       return false;
   }

   /**
     * Checks if a set of polygons edges intersect.
     * Only checks intersections between different polygons.
     */
   public static boolean polygonsEdgesIntersect( List<List<Vec3>> polygons, double tolerance )
   {
       // Each unordered pair is tested once, and no polygon is tested against itself.
       for( int i = 0; i < polygons.size(); i++ )
       {
           List<Vec3> poly1 = polygons.get( i );
           for( int j = i + 1; j < polygons.size(); j++ )
           {
               List<Vec3> poly2 = polygons.get( j );
               if( polygonEdgePolygonIntersect( poly1, poly2, tolerance ) )
                   return true;
           }
       }
       return false;
   }
}
