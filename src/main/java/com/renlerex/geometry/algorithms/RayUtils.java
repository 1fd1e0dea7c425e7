package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.vectorcalculus.Vec3;

/**
 * Ray tests against boxes and triangles, plus a 2D ray-ray intersection. EPSILON2D treats
 * direction components and determinants as zero.
 */
public class RayUtils
{
   private static final double EPSILON = 1e-5;
   private static final double EPSILON2D = 1e-6;

   /**
     * Calculates the intersection of two rays in the xy plane
     *
     * http://mathworld.wolfram.com/Line-LineIntersection.html, formula (4)
     *
     * @param p1 starting point on the first ray
     * @param dir1 direction of the first ray (normalized vector)
     * @param p2 starting point on the second ray
     * @param dir2 direction of the second ray (normalized vector)
     * @param r [out] intersection point
     * @return true if rays intersect, false if rays are (almost) parallel
     */
   public static boolean rayRayIntersection(Vec3 p1, Vec3 dir1, Vec3 p2, Vec3 dir2, Vec3 r)
   {
      // With unit directions this is the sine of the angle between them. 0.001 is about 0.057
      // degrees.
      double perp = dir1.x * dir2.y - dir1.y * dir2.x;

      if(Math.abs(perp) < 0.001)
         return false;

      double cx = p2.x - p1.x;
      double cy = p2.y - p1.y;
      // t may be negative, so intersections behind p1 are also returned. For p1=(0,0), dir1=(1,0),
      // p2=(2,-1), dir2=(0,1): t = 2 and r = (2,0). r.z is never written.
      double t = (cx * dir2.y - cy * dir2.x)/perp;

      r.x = p1.x + t * dir1.x;
      r.y = p1.y + t * dir1.y;

      return true;
   }

   /**
     * Determines whether a ray intersect an axis-Aligned Bounding Box.
     *
     * The box is considered infinitely thin if the coordinate value along any axis is
     * same for both corner points supplied.
     *
     * @param rayOrigin     point of origin of this ray
     * @param rayDir        direction vector of this ray
     * @param boxMin        minimum point of box
     * @param boxMax        maximum point of box
     * @param dirCheck      determines whether hits behind the ray origin are valid
     */
   public static boolean rayBoxIntersection(Vec3 rayOrigin, Vec3 rayDir, Vec3 boxMin, Vec3 boxMax, boolean dirCheck)
   {
      // Slab method: maxS is the latest entry and minT the earliest exit over all axes.
      double maxS = -Double.MAX_VALUE;
      double minT = Double.MAX_VALUE;

      // A near-zero component means the ray runs along the slab. The origin must then lie inside
      // it, bounds inclusive.
      if(rayDir.x > -EPSILON2D && rayDir.x < EPSILON2D)
      {
         if(rayOrigin.x < boxMin.x || rayOrigin.x > boxMax.x)
         {
            return false;
         }
      }
      else
      {
         double s = (boxMin.x - rayOrigin.x)/rayDir.x;
         double t = (boxMax.x - rayOrigin.x)/rayDir.x;

         // A negative direction enters through the max face, so the parameters are swapped.
         if(s > t)
         {
            double temp = s;

            s = t;
            t = temp;
         }

         if(s > maxS)
         {
            maxS = s;
         }

         if(t < minT)
         {
            minT = t;
         }

         // The intervals no longer overlap, or with dirCheck the whole box lies behind the origin.
         // An origin inside the box has maxS < 0 < minT and passes.
         if(maxS > minT || (dirCheck && minT < 0))
         {
            return false;
         }
      }

      if(rayDir.y > -EPSILON2D && rayDir.y < EPSILON2D)
      {
         if(rayOrigin.y < boxMin.y || rayOrigin.y > boxMax.y)
         {
            return false;
         }
      }
      else
      {
         double s = (boxMin.y - rayOrigin.y)/rayDir.y;
         double t = (boxMax.y - rayOrigin.y)/rayDir.y;

         if(s > t)
         {
            double temp = s;

            s = t;
            t = temp;
         }

         if(s > maxS)
         {
            maxS = s;
         }

         if(t < minT)
         {
            minT = t;
         }

         if(maxS > minT || (dirCheck && minT < 0))
         {
            return false;
         }
      }

      if(rayDir.z > -EPSILON2D && rayDir.z < EPSILON2D)
      {
         if(rayOrigin.z < boxMin.z || rayOrigin.z > boxMax.z)
         {
            return false;
         }
      }
      else
      {
         double s = (boxMin.z - rayOrigin.z)/rayDir.z;
         double t = (boxMax.z - rayOrigin.z)/rayDir.z;

         if(s > t)
         {
            double temp = s;

            s = t;
            t = temp;
         }

         if(s > maxS)
         {
            maxS = s;
         }

         if(t < minT)
         {
            minT = t;
         }

         if(maxS > minT || (dirCheck && minT < 0))
         {
            return false;
         }
      }

      return true;
   }


   /**
     * Calculate interection of ray and triangle using
     * the gems3 algorithm (Moller and Trumbore)
     *
     * @param point              point in space
     * @param rayDir             direction of ray from 'point' in direction 'rayDir'
     * @param p0        vertex p0 of intersection triangle
     * @param p1        vertex p1 of intersection triangle
     * @param p2        vertex p2 of intersection triangle
     * @param result             Intersection point on triangle
     * @param dirCheck           determines whether hits behind the ray origin are valid
     * @return 'i' if intersecting triangle, 'o' if not, and 'p' if ray is parallel to the plane of triangle
     */
   public static char rayTriangleIntersection
   (
         Vec3 point, Vec3 rayDir,
         Vec3 p0, Vec3 p1, Vec3 p2,
         Vec3 result,
         boolean dirCheck)
   {
      // uses Moller,Trumbore method

      // find vectors for two edges sharing p0
      final Vec3 triangleEdge1 = new Vec3();
      final Vec3 triangleEdge2 = new Vec3();

      triangleEdge1.sub(p1, p0);
      triangleEdge2.sub(p2, p0);

      // begin calculating determinant - also used to calulate U parameter

      final Vec3 pVector = new Vec3();

      pVector.cross(rayDir, triangleEdge2);

      // if determinant is near zero, ray lies in plane of triangle
      double det = triangleEdge1.dot(pVector);


      // A near-zero determinant returns 'p' before any bounds test, even when the ray would miss.
      // The threshold is absolute, so it scales with edge and ray lengths.
      if(det > -EPSILON2D && det < EPSILON2D)
         return 'p';

      double invDet = 1d/det;

      // calculate vector from p0 to ray origin
      final Vec3 tVector = new Vec3();

      tVector.sub(point, p0);

      // calculate U parameter and test bound
      double u = tVector.dot(pVector)*invDet;

      // u and v are the barycentric weights of p1 and p2. The bounds are inclusive, so hits on
      // edges and vertices count.
      if(u < 0 || u > 1)
         return 'o';

      // prepare to test V parameter.
      final Vec3 qVector = new Vec3();

      qVector.cross(tVector, triangleEdge1);

      // calculate V parameter and test bounds
      double v = rayDir.dot(qVector)*invDet;

      if(v < 0 || u+v > 1)
         return 'o';

      // intersecting infinite line

      result.x = p0.x+triangleEdge1.x*u+triangleEdge2.x*v;
      result.y = p0.y+triangleEdge1.y*u+triangleEdge2.y*v;
      result.z = p0.z+triangleEdge1.z*u+triangleEdge2.z*v;

      // The hit lies at least EPSILON ahead along rayDir, and hits behind or at the origin are
      // rejected. result has already been written even when 'o' is returned here.
      if(dirCheck)
      {
         tVector.sub(result, point);

         if(rayDir.dot(tVector) < EPSILON)
            return 'o';
      }

      return 'i';
   }
}
