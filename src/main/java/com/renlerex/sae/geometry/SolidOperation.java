package com.renlerex.sae.geometry;

import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Utility for doing set operations on solid PolygonBrep shapes.
 * Supports union, intersection and difference operations.
 */
@ExtensionInterface
public class SolidOperation
{

  /**
   * Array of random directions
   */
  static private final Vector3d[] randomDirections = new Vector3d[100];
  static
  {
    // A fixed seed gives the same directions on every run, so point classification is
    // reproducible.
    Random random = new Random(613973267);
    for (int i = 0; i < randomDirections.length; i++)
    {
      // Subtracting 0.5 centres each coordinate on zero so directions can point any way.
      // Normalizing then makes each direction a unit vector.
      double x = random.nextDouble() - 0.5;
      double y = random.nextDouble() - 0.5;
      double z = random.nextDouble() - 0.5;
      Vector3d vector = new Vector3d(x, y, z);
      vector.normalize();
      randomDirections[i] = vector;
    }
  }

  /**
   * Default tolerance used for all set operations
   */
  public static final double DEFAULT_TOLERANCE = 5;

  /**
   * The Tolerance
   */
  private double tolerance = DEFAULT_TOLERANCE;

  /**
   * Smallest side of triangles in processing. Smaller triangles are not included.
   */
  private double smallestTriangle = 0.01;

  /**
   * Object 1
   */
  private PolygonBrep solid1;

  /**
   * Object 2
   */
  private PolygonBrep solid2;

  /**
   * The operation
   */
  private Type type;

  /**
   * Inside point location result
   */
  public static final int Inside = 1;

  /**
   * Outside point location result
   */
  public static final int Outside = 1 << 1;

  /**
   * OnSurface point location result
   */
  public static final int OnSurface = 1 << 2;

  /**
   * These are scratch values reused between calls, so one instance must not run two operations at
   * once.
   */
  private final Point3d boxMinTemp = new Point3d();
  private final Point3d boxMaxTemp = new Point3d();
  private final Point3d lowerTemp = new Point3d();
  private final Point3d upperTemp = new Point3d();
  private final Point3d intersectionPoint = new Point3d();
  private final Vector3d crossTemp = new Vector3d();
  private Point3d boundsMin = new Point3d();
  private Point3d boundsMax = new Point3d();
  private final ArrayList<PolygonBrep.Polygon> rayCandidates = new ArrayList<>();

  /**
   * These buffers start at 64 entries and are enlarged in splitPolygonByPlane when a polygon needs
   * more.
   */
  private Point3d[] frontPoints = new Point3d[64];
  private Point3d[] backPoints = new Point3d[64];
  private double[] signedDistances = new double[64];

  /**
   * Defines the type of the operation.
   */
  public enum Type
  {
    Difference,
    Intersection,
    Union,
    FastUnion,
    DifferenceUp,
    DifferenceDown,
    DifferenceOutside
  }

  /**
   * Subtracts the given objects from object1.
   * Calculates the union of all given PolygonBrep objects before performing
   * the operation.
   * @param object1 the shape from which the other object is subtracted
   * @param unionObjects zero or more objects that make a total subtracted object
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep difference(PolygonBrep object1, PolygonBrep... unionObjects)
  {
    return difference(object1, Arrays.asList(unionObjects));
  }

  /**
   * Subtracts the given objects from object1.
   * Calculates the union of all given PolygonBrep objects before performing
   * the operation.
   * @param tolerance the tolerance to use in the operation
   * @param object1 the shape from which the other object is subtracted
   * @param unionObjects zero or more objects that make a total subtracted object
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep difference(double tolerance, PolygonBrep object1, PolygonBrep... unionObjects)
  {
    return difference(object1, Arrays.asList(unionObjects), tolerance);
  }

  /**
   * Subtracts the given objects from object1.
   * Calculates the union of all given PolygonBrep objects before performing
   * the operation.
   * @param object1 the shape from which the other object is subtracted
   * @param unionObjects Set of PolygonBreps to be subtracted from the first one.
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep difference(PolygonBrep object1, Collection<PolygonBrep> unionObjects)
  {
    return difference(object1, unionObjects, null);
  }

  /**
   * Subtracts the given objects from object1.
   * Calculates the union of all given PolygonBrep objects whose bounding box
   * intersects the bounding box of object1 before performing the operation.
   * @param object1 the shape from which the other object is subtracted
   * @param unionObjects Set of PolygonBreps to be subtracted from the first one.
   * @param tolerance the tolerance to use in the operation (null for default tolerance)
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep difference(PolygonBrep object1, Collection<PolygonBrep> unionObjects,
      Double tolerance)
  {
    // With nothing to subtract, object1 itself is returned.
    if (unionObjects.isEmpty())
    {
      return object1;
    }

    ArrayList<PolygonBrep> nearPolygonBreps = new ArrayList<PolygonBrep>();
    for (PolygonBrep polygonBrep2 : unionObjects)
    {
      // only objects whose bounding box touches object1 can affect the result
      if (polygonBrep2.getBoundingBox().intersect(object1.getBoundingBox()))
      {
        nearPolygonBreps.add(polygonBrep2);
      }
    }
    if (nearPolygonBreps.isEmpty())
    {
      return object1;
    }

    PolygonBrep object2 = union(nearPolygonBreps);
    SolidOperation operation = new SolidOperation(object1, object2, Type.Difference);
    // A null tolerance keeps DEFAULT_TOLERANCE.
    if (tolerance != null)
    {
      operation.setTolerance(tolerance);
    }
    return operation.operate();
  }

  /**
   * Calculates the union of the given objects.
   * @param objects Objects to be merged
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep union(PolygonBrep... objects)
  {
    return union(Arrays.asList(objects));
  }

  /**
   * Short check of whether any two boxes in the set overlap
   * @param objects Objects to be merged
   * @param tolerance tolerance added to each box
   * @return any two boxes in the set overlap
   */
  private static boolean boxesOverlap(PolygonBrep[] objects, double tolerance)
  {
    Point3d b1min = new Point3d();
    Point3d b2min = new Point3d();
    Point3d b1max = new Point3d();
    Point3d b2max = new Point3d();
    for (int i = 0; i < objects.length; i++)
    {
      objects[i].getBoundingBox().getLower(b1min);
      objects[i].getBoundingBox().getUpper(b1max);
      GeomUtils.addToleranceToBox(b1min, b1max, tolerance);
      for (int i2 = i + 1; i2 < objects.length; i2++)
      {
        objects[i2].getBoundingBox().getLower(b2min);
        objects[i2].getBoundingBox().getUpper(b2max);
        GeomUtils.addToleranceToBox(b2min, b2max, tolerance);
        if (GeomUtils.boxBoxIntersection(b1min, b1max, b2min, b2max))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Calculates the union of the given objects.
   * If any bounding boxes overlap, the objects are merged with set operations,
   * otherwise the polygons are just appended.
   * @param objects Zero or more objects to be processed
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep union(Collection<PolygonBrep> objects)
  {
    if (objects.size() == 1)
    {
      // A single object is returned as the same instance, not a copy.
      return objects.iterator().next();
    }
    else if (objects.size() > 0)
    {
      PolygonBrep[] brepArray = objects.toArray(new PolygonBrep[objects.size()]);
      // The margin of 5 equals DEFAULT_TOLERANCE, so objects closer than that are merged with set
      // operations instead of appended.
      if (boxesOverlap(brepArray, 5))
      {
        return unionBalanced(brepArray);
      }
      else
      {
        // fast union of non-overlapping objects
        return fastUnion(objects);
      }
    }
    return new PolygonBrep();
  }

  /**
   * Merges objects by appending the polygons in order of the collection.
   * Cannot handle overlapping objects.
   * @param objects Zero or more objects to be processed
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep fastUnion(PolygonBrep... objects)
  {
    return fastUnion(Arrays.asList(objects));
  }

  /**
   * Merges objects by appending the polygons in order of the collection.
   * Cannot handle overlapping objects.
   * @param objects a Collection of PolygonBrep objects to be processed
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep fastUnion(Collection<PolygonBrep> objects)
  {
    if (objects.size() == 1)
    {
      return objects.iterator().next();
    }
    else if (objects.size() > 1)
    {
      int polygonCount = 0;
      for (PolygonBrep pb : objects)
      {
        polygonCount += pb.getNumberOfPolygons();
      }
      // The result is sized for all polygons up front, and polygons are appended in collection
      // order.
      PolygonBrep result = new PolygonBrep(polygonCount);
      for (PolygonBrep pb : objects)
      {
        result.addPolygons(pb);
      }
      return result;
    }
    return new PolygonBrep();
  }

  /**
   * Calculates the intersection of object1 and the union of the given objects.
   * @param object1 First object to be intersected
   * @param objects Objects whose union is intersected with object1
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep intersection(PolygonBrep object1, PolygonBrep... objects)
  {
    return intersection(object1, Arrays.asList(objects));
  }

  /**
   * Calculates the intersection of object1 and the union of the given objects.
   * @param object1 First object to be intersected
   * @param objects Objects whose union is intersected with object1
   * @return a PolygonBrep for the result
   */
  public static PolygonBrep intersection(PolygonBrep object1, Collection<PolygonBrep> objects)
  {
    // An empty collection returns object1 itself, not an empty shape.
    if (objects.isEmpty())
    {
      return object1;
    }
    PolygonBrep object2 = union(objects);
    return new SolidOperation(object1, object2, Type.Intersection).operate();
  }

  /**
   * Unions all objects pairwise as a balanced tree.
   * @param objects All objects to be merged
   * @return a PolygonBrep merged tree
   */
  private static PolygonBrep unionBalanced(PolygonBrep[] objects)
  {
    if (objects.length > 2)
    {
      // Sorting places spatially close objects next to each other, so each pairwise union works on
      // nearby shapes. This sorts the given array in place.
      Arrays.sort(objects, new LowerCornerComparator());
    }
    if (objects.length > 1)
    {
      // Pairs are merged with a doubling stride, and the result ends in slot 0. For example, with
      // 5 objects: stride 1 merges (0,1) and (2,3), stride 2 merges (0,2), and stride 4 merges
      // (0,4).
      for (int stride = 1; stride < objects.length; stride *= 2)
      {
        for (int i = 0; i < objects.length; i += 2 * stride)
        {
          if (i + stride < objects.length)
          {
            objects[i] = new SolidOperation(objects[i], objects[i + stride], Type.Union).operate();
            // Clearing the merged slot lets its shape be released.
            objects[i + stride] = null;
          }
        }
      }
    }
    return (objects.length > 0) ? objects[0] : new PolygonBrep();
  }

  /**
   * Setup a new set operation.
   * @param object1 the first object
   * @param object2 the second object
   * @param type the operation type
   */
  public SolidOperation(PolygonBrep object1, PolygonBrep object2, Type type)
  {
    this.solid1 = object1;
    this.solid2 = object2;
    this.type = type;
  }

  /**
   * Defines the smallest triangle that will be processed.
   * Smaller triangles / polygons are not included in the result.
   * @param smallestTriangle The triangle side
   */
  public void setSmallestTriangle(double smallestTriangle)
  {
    this.smallestTriangle = smallestTriangle;
  }

  /**
   * Defines the tolerance for this set operation.
   *
   * @param tolerance the tolerance
   */
  public void setTolerance(double tolerance)
  {
    this.tolerance = tolerance;
  }

  /**
   * Sets the first object.
   * @param solid1 the first object.
   */
  public void setSolid1(PolygonBrep solid1)
  {
    this.solid1 = solid1;
  }

  /**
   * Sets the second object.
   * @param solid2 the second object.
   */
  public void setSolid2(PolygonBrep solid2)
  {
    this.solid2 = solid2;
  }

  /**
   * Sets the operation type.
   * @param type the operation type.
   */
  public void setType(Type type)
  {
    this.type = type;
  }

  /**
   * Performs the set operation.
   *
   * @return the resultant brep of the operation.
   */
  public PolygonBrep operate()
  {
    // No overlap test is made, so overlapping inputs keep their interior faces.
    if (type == Type.FastUnion)
    {
      // Just add triangles regardless of possible overlap
      int polygonCount = solid1.getNumberOfPolygons() + solid2.getNumberOfPolygons();
      PolygonBrep result = new PolygonBrep(polygonCount);
      result.addPolygons(solid1);
      result.addPolygons(solid2);
      return result;
    }
    else if (type == Type.DifferenceUp)
    {
      double extrusionMaxLength = 100000;
      // solid1 is replaced before partitioning, so every later step works on the extruded shape.
      solid1 = createPolygonBrepExtrusion(solid1, new Vector3d(0, 0, 1), extrusionMaxLength);
    }
    else if (type == Type.DifferenceDown)
    {
      double extrusionMaxLength = 100000;
      solid1 = createPolygonBrepExtrusion(solid1, new Vector3d(0, 0, -1), extrusionMaxLength);
    }

    // There are 2 piles of polygons: ones that are inside the other object's bounding box and those
    // that are outside of it.
    // Those are called object1Inside and so forth.
    PolygonBrep object1Inside = new PolygonBrep(solid1.getNumberOfPolygons());
    PolygonBrep s1Outside = new PolygonBrep(solid1.getNumberOfPolygons());
    partitionByBox(solid1, solid2, object1Inside, s1Outside);
    PolygonBrep s2Inside = new PolygonBrep(solid2.getNumberOfPolygons());
    PolygonBrep s2Outside = new PolygonBrep(solid2.getNumberOfPolygons());
    partitionByBox(solid2, solid1, s2Inside, s2Outside);
    // Split the polygons that are easy to split to 2 polygons if one side intersects another polygon.
    // The order of operations matters: ideally s2 might need to be split multiple times
    // or in a different order with respect to s1.
    PolygonBrep object1InsideOrg = new PolygonBrep(object1Inside);
    splitOverlappingPolygons(object1Inside, s2Inside); // Modifies object1Inside
    splitOverlappingPolygons(s2Inside, object1InsideOrg); // Modifies s2Inside
    // Triangulate after splitting, because classification samples the average of three points and
    // isDegenerate only tests triangles.
    triangulatePolygons(object1Inside);
    triangulatePolygons(s2Inside);
    PolygonBrep result = new PolygonBrep();
    // There are rules for different operations for when a polygon of object1 is inside object2 etc.
    // Location value 8 marks a point on a coplanar surface facing the opposite way.
    switch (type)
    {
      case Union:
        // Union only results in polygons from each object that are outside the other object.
        // Coplanar polygons facing the same way are taken from object1 only.
        result.addPolygons(s1Outside);
        result.addPolygons(s2Outside);
        // Same-facing shared faces are kept only from object1, so they appear once in the union.
        classifyPolygons(object1Inside, solid2, result, Outside | OnSurface, false);
        classifyPolygons(s2Inside, solid1, result, Outside, false);
        break;
      case DifferenceUp:
      case DifferenceDown:
        // solid1 was extruded above; the rest is a plain difference.
      case Difference:
        // Difference has to include all polygons in object2 which are inside object1.
        result.addPolygons(s1Outside);
        // Faces of object1 lying on an opposite-facing face of object2 (location 8) are kept as
        // well.
        classifyPolygons(object1Inside, solid2, result, Outside | 8, false);
        // Polygons of object2 inside object1 are added with reversed sides
        classifyPolygons(s2Inside, solid1, result, Inside, true);
        break;
      case Intersection:
        // Intersection keeps polygons inside the other object to the end result.
        classifyPolygons(object1Inside, solid2, result, Inside | OnSurface, false);
        classifyPolygons(s2Inside, solid1, result, Inside, false);
        break;
      case DifferenceOutside:
        // DifferenceOutside includes the polygons of object1 that are outside object2.
        result.addPolygons(s1Outside);
        classifyPolygons(object1Inside, solid2, result, Outside, false);
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Splits polygons in object that intersect polygons in object2 to 2 smaller polygons.
   * Does not modify object2.
   * @param object if there are intersecting polygons in object2, these are split
   * @param object2 object whose polygon planes are used for splitting
   */
  private void splitOverlappingPolygons(PolygonBrep object, PolygonBrep object2)
  {
    for (int j = 0; j < object2.getNumberOfPolygons(); j++)
    {
      object2.getBox(j, boxMinTemp, boxMaxTemp);
      GeomUtils.addToleranceToBox(boxMinTemp, boxMaxTemp, tolerance);
      // Walking from the last index down means that removing polygon k leaves the lower indices,
      // which are still to be visited, unchanged.
      for (int k = object.getNumberOfPolygons() - 1; k >= 0; k--)
      {
        boolean boxIntersect = GeomUtils.boxBoxIntersection(boxMinTemp, boxMaxTemp,
            object.getBoxMin(k), object.getBoxMax(k));
        if (boxIntersect)
        {
          Vector3d normal = object2.getNormal(j);
          crossTemp.cross(object.getNormal(k), normal);
          // Near-parallel planes are skipped as splitters, since they cannot cut the polygon
          // usefully. For unit normals, a squared cross length of 1e-3 is an angle of about 1.8
          // degrees.
          if (crossTemp.lengthSquared() > 1e-3)
          {
            Point3d[] poly = object2.getPolygon(j);
            splitPolygonByPlane(object, k, poly[0], normal);
          }
        }
      }
    }
  }

  /**
   * Classifies and adds polygons to an existing PolygonBrep if location is matching
   * Does not modify source or classifier
   * @param source If a polygon location of source matches the condition, it is added to result
   * @param classifier Object inside which the location of the polygon is searched to match with the condition
   * @param result If location test succeeds, the polygons are added to this PolygonBrep
   * @param condition location bitwise condition to match
   * @param reverse whether to reverse the normal of the polygons being added
   */
  private void classifyPolygons(PolygonBrep source, PolygonBrep classifier, PolygonBrep result, int condition,
      boolean reverse)
  {
    Point3d average = new Point3d();
    // One ray index is shared by all polygons of this call, so a direction that worked for one
    // polygon is tried first for the next.
    AtomicInteger rayIndex = new AtomicInteger(0);
    for (int k = 0; k < source.getNumberOfPolygons(); k++)
    {
      Point3d[] p = source.getPolygon(k);
      // Skip degenerate triangles
      if (isDegenerate(p, smallestTriangle))
      {
        continue;
      }
      triangleAveragePoint(p, average);
      Vector3d normal = source.getNormal(k);
      // Check whether the triangle is outside, inside or on the surface of the brep
      int number = getPointLocation(average, normal, classifier, rayIndex);
      // A polygon is kept when any bit of its location is in the condition.
      if ((condition & number) != 0)
      {
        // add triangle to results
        if (reverse)
        {
          // reverse the normal as well as it is used in some operations
          Vector3d normalReversed = new Vector3d(normal);
          normalReversed.negate();
          result.addPolygonReversed(p, normalReversed);
        }
        else
        {
          result.addPolygon(p, normal, null, null);
        }
      }
    }
  }

  /**
   * Checks whether the polygon is a triangle with two points closer than the given distance.
   */
  private static boolean isDegenerate(Point3d[] p, double smallestTriangle)
  {
    // Only triangles are tested. epsilonEquals compares each coordinate separately. For example,
    // (0, 0, 0) and (0.005, 0.009, 0) count as equal for a distance of 0.01.
    boolean ignore = p.length == 3
        && (p[0].epsilonEquals(p[1], smallestTriangle)
        || p[1].epsilonEquals(p[2], smallestTriangle)
        || p[2].epsilonEquals(p[0], smallestTriangle));
    return ignore;
  }

  /**
   * Returns the bitwise location status of aPoint with a triangle normal.
   * Location is bit-encoded using Inside, Outside and OnSurface values;
   * 8 is used for a point on a coplanar surface facing the opposite way.
   * Does not modify the objects
   * @param aPoint the point to locate
   * @param surfaceNormal normal of the polygon where the location is measured
   * @param polygonBrep object against which the location is measured
   * @param startIndex Raycast start index. Will be set when a reasonable result is calculated. Use 0 for first calculation.
   * @return bitwise location of the point (Inside (1), Outside (2), OnSurface (4), 8), or 0 if unresolved
   */
  public int getPointLocation(Point3d aPoint,
      Vector3d surfaceNormal,
      PolygonBrep polygonBrep, AtomicInteger startIndex)
  {
    polygonBrep.getBoundingBox(boundsMin, boundsMax);
    // A point outside the tolerance-enlarged bounding box is Outside without casting any rays.
    if (!GeomUtils.pointBoxIntersects(aPoint, boundsMin, boundsMax, tolerance))
    {
      return Outside;
    }
    // Cast rays in random directions until the crossing counts in both ray directions agree.
    for (int randomIndex = startIndex.get(); randomIndex < 100; randomIndex++)
    {
      Vector3d randomVector = randomDirections[randomIndex];
      int inside = 0;
      int outside = 0;
      int result = 0;
      Bintree bintree = polygonBrep.getPolygonBintree();
      rayCandidates.clear();
      bintree.searchRay(aPoint, randomVector, false, rayCandidates);
      // consider the nearby polygons
      for (int j = 0; j < rayCandidates.size(); j++)
      {
        PolygonBrep.Polygon poly = rayCandidates.get(j);
        Point3d[] otherTriangle = poly.getPoints();
        // ray-triangle intersection check
        char result2 = GeomUtils.rayTriangleIntersection(aPoint, randomVector,
            otherTriangle[0], otherTriangle[1], otherTriangle[2], intersectionPoint, false);
        if (result2 == 'i')
        {
          Vector3d normal2 = poly.getNormal();
          // check whether point is inside polygon plane of polygon2
          double normalDot = surfaceNormal.dot(normal2);
          // The faces count as coplanar when the absolute dot product of their normals is above
          // 0.95, which is within about 18 degrees of parallel for unit normals.
          boolean coplanar = normalDot < -0.95 || normalDot > 0.95;
          if (coplanar && GeomUtils.pointPlaneDistance(aPoint, otherTriangle[0], normal2) < tolerance)
          {
            // A negative dot product means the hit face points the opposite way to the sampled
            // polygon, which is recorded as 8 instead of OnSurface.
            result |= (normalDot < 0) ? 8 : OnSurface;
          }
          else
          {
            // measure the point location using the ray and the intersection point
            double sign = GeomUtils.dot(randomVector, intersectionPoint, aPoint);
            // don't count super-small intersections.
            if (sign >= 1e-2)
            {
              outside++;
            }
            else if (sign <= -1e-2)
            {
              inside++;
            }
          }
        }
      }
      // Any coplanar hit within tolerance decides the result before parity is counted. The result
      // may carry both OnSurface and 8 if faces of both orientations were hit.
      if (result != 0)
      {
        return result;
      }
      // Crossings ahead of the point and behind it must have the same parity on a closed solid.
      // For example, a point inside a box has one hit ahead and one behind, so both are odd and
      // the point is Inside. A mismatch usually means the ray grazed an edge or vertex, so the
      // next direction is tried.
      int inside2 = inside % 2;
      int outside2 = outside % 2;
      if (inside2 == outside2)
      {
        // The direction that gave a consistent answer is remembered. The next polygon in the same
        // classifyPolygons call starts with it.
        startIndex.set(randomIndex);
        return (inside2 == 1) ? Inside : Outside;
      }
      // A failed ray at a nonzero start index restarts the walk at index 0, because the loop's
      // increment turns -1 into 0. The earlier directions are then tried in turn.
      if (randomIndex == startIndex.get() && randomIndex != 0)
      {
        randomIndex = -1;
      }
      else if (randomIndex == startIndex.get() - 1)
      {
        // Reaching the index just before the start skips the start index, which has already been
        // tried. For example, with start 5 the order is 5, 0, 1, 2, 3, 4, 6, 7 and so on up to 99.
        randomIndex++;
      }
    }
    // 0 means no direction out of 100 gave agreeing parities. 0 matches no condition in
    // classifyPolygons, so such a polygon is left out of the result.
    return 0;
  }

  /**
   * Sets the average point in the given triangle. Used as an example point in a triangle (sampling).
   * @param points 3 points defining a triangle
   * @param result the average point
   */
  public static void triangleAveragePoint(Point3d[] points, Point3d result)
  {
    // Only the first three points are used.
    result.set(points[0]);
    result.add(points[1]);
    result.add(points[2]);
    result.scale(1. / 3.);
  }

  /**
   * Populates dest1 and dest2 with polygons from "source".
   * Polygons whose box intersects the bounding box of boundingObject (with tolerance)
   * are added to dest1, the others to dest2.
   * Does not modify source or boundingObject
   * @param source Polygons to be searched from
   * @param boundingObject Bounding object
   * @param dest1 receives the polygons near the bounding object
   * @param dest2 receives the polygons away from the bounding object
   */
  private void partitionByBox(PolygonBrep source, PolygonBrep boundingObject, PolygonBrep dest1, PolygonBrep dest2)
  {
    source.getBoundingBox().getLower(boxMinTemp);
    source.getBoundingBox().getUpper(boxMaxTemp);
    boundingObject.getBoundingBox().getLower(lowerTemp);
    boundingObject.getBoundingBox().getUpper(upperTemp);
    // Only the bounding object's box is enlarged by the tolerance.
    GeomUtils.addToleranceToBox(lowerTemp, upperTemp, tolerance);
    // get intersection
    boolean boxIntersect = GeomUtils.boxBoxIntersection(boxMinTemp, boxMaxTemp, lowerTemp, upperTemp);
    if (!boxIntersect)
    {
      // no polygon is near the bounding object
      dest2.addPolygons(source);
      return;
    }
    // Both corners of the source box lying within the enlarged box means every polygon is near it,
    // so the per-polygon tests are skipped.
    boolean obj1AllInsideObj2 = GeomUtils.boxBoxIntersection(boxMinTemp, boxMinTemp, lowerTemp, upperTemp) && GeomUtils.boxBoxIntersection(boxMaxTemp, boxMaxTemp, lowerTemp, upperTemp);
    if (obj1AllInsideObj2)
    {
      // bounds of source inside bounds of boundingObject
      dest1.addPolygons(source);
      return;
    }
    // check each polygon
    for (int j = 0; j < source.getNumberOfPolygons(); j++)
    {
      Point3d[] p = source.getPolygon(j);
      Vector3d n = source.getNormal(j);
      // boxMinTemp and boxMaxTemp now hold each polygon's own box, because the whole-box values
      // are no longer needed.
      source.getBox(j, boxMinTemp, boxMaxTemp);
      boolean keepInField = GeomUtils.boxBoxIntersection(lowerTemp, upperTemp, boxMinTemp, boxMaxTemp);
      if (keepInField)
      {
        dest1.addPolygon(p, n, boxMinTemp, boxMaxTemp);
      }
      else
      {
        dest2.addPolygon(p, n, boxMinTemp, boxMaxTemp);
      }
    }
  }

  /**
   * Checks whether polygon (points) pass on both sides of the plane.
   * Stores the signed distances of the points to signedDistances.
   * @param points Polygon to check from
   * @param planePoint Plane Point
   * @param normal Plane normal
   * @param eps Precision tolerance treated as being in plane
   * @return boolean Whether the polygon crosses the plane border
   */
  private boolean straddlesPlane(Point3d[] points, Point3d planePoint, Vector3d normal,
      double eps)
  {
    int front = 0;
    int back = 0;
    for (int i = 0; i < points.length; i++)
    {
      double val = GeomUtils.pointPlaneDistanceSigned(points[i], planePoint, normal);
      if (val < -eps)
      {
        back++;
      }
      else if (val > eps)
      {
        front++;
      }
      // The raw distance is stored whatever eps is, and splitPolygonByPlane reads it back.
      signedDistances[i] = val;
    }
    return (front > 0 && back > 0);
  }

  /**
   * Tries to split the polygon of the provided PolygonBrep by a plane into 2 polygons.
   * Does nothing if the polygon does not cross the plane.
   * Modifies the given PolygonBrep to include both new pieces of polygon instead of the old one.
   * @param object PolygonBrep in which the polygon will be split
   * @param polygonIndex Index of the polygon to be split
   * @param pointOnPlane Point in plane
   * @param normal Normal of the plane
   */
  private void splitPolygonByPlane(PolygonBrep object, int polygonIndex, Point3d pointOnPlane, Vector3d normal)
  {
    Point3d[] poly = object.getPolygon(polygonIndex);
    // Each vertex can add itself and at most one crossing point to each side, so twice the vertex
    // count always fits in the buffers.
    if (backPoints.length < poly.length * 2)
    {
      backPoints = new Point3d[poly.length * 2];
      frontPoints = new Point3d[poly.length * 2];
      signedDistances = new double[poly.length * 2];
    }
    // Vertices within 0.1 of the plane do not count as front or back when deciding whether to
    // split. The stored distances stay exact, so the loop below sorts such vertices by their raw
    // sign.
    boolean cross = straddlesPlane(poly, pointOnPlane, normal, 1e-1);
    if (!cross)
    {
      return;
    }
    // can be done, delete the old one
    Vector3d normal2 = object.getNormal(polygonIndex);
    object.removePolygon(polygonIndex);

    int backCounter = 0;
    int frontCounter = 0;
    // Start from the last vertex so that the closing edge, from the last vertex to the first, is
    // also tested for a crossing.
    Point3d lastPoint = poly[poly.length - 1];
    double lastValue = signedDistances[poly.length - 1];
    for (int i = 0; i < poly.length; i++)
    {
      Point3d currentPoint = poly[i];
      double currentValue = signedDistances[i];

      if (currentValue > 0)
      {
        if (lastValue < 0)
        {
          Point3d intersect = new Point3d();
          // t is the fraction of the way from lastPoint to currentPoint. For example, with
          // distances -2 and 3, t = 2 / 5 = 0.4.
          double t = lastValue / (lastValue - currentValue);
          intersect.interpolate(lastPoint, currentPoint, t);
          backPoints[backCounter++] = intersect;
          frontPoints[frontCounter++] = intersect;
        }
        frontPoints[frontCounter++] = currentPoint;
      }
      else if (currentValue < 0)
      {
        if (lastValue > 0)
        {
          Point3d intersect = new Point3d();
          double t = lastValue / (lastValue - currentValue);
          intersect.interpolate(lastPoint, currentPoint, t);
          backPoints[backCounter++] = intersect;
          frontPoints[frontCounter++] = intersect;
        }
        backPoints[backCounter++] = currentPoint;
      }
      else
      {
        // on plane
        backPoints[backCounter++] = currentPoint;
        frontPoints[frontCounter++] = currentPoint;
      }
      lastValue = currentValue;
      lastPoint = currentPoint;
    }
    // copy both pieces from the temporary arrays to new arrays
    if (backCounter > 2 && frontCounter > 2)
    {
      Point3d[] back = new Point3d[backCounter];
      System.arraycopy(backPoints, 0, back, 0, backCounter);
      object.addPolygon(back, normal2, null, null);
      Point3d[] front = new Point3d[frontCounter];
      System.arraycopy(frontPoints, 0, front, 0, frontCounter);
      object.addPolygon(front, normal2, null, null);
    }
  }

  /**
   * Replaces all polygons with more than 3 points with a fan of triangles.
   * Degenerate triangles are left out.
   * @param object Object to be triangulated
   */
  private void triangulatePolygons(PolygonBrep object)
  {
    // The whole walk is skipped when the object already holds only triangles.
    if (object.getNumberOfPolygons() > 0 && !object.hasOnlyTriangles())
    {
      // Walking backwards keeps the lower indices still to be visited valid after removal.
      // Triangles added by the fan are not revisited.
      for (int polyIdx = object.getNumberOfPolygons() - 1; polyIdx >= 0; polyIdx--)
      {
        Point3d[] oldPoly = object.getPolygon(polyIdx);
        if (oldPoly.length > 3)
        {
          Vector3d oldNormal = object.getNormal(polyIdx);
          object.removePolygon(polyIdx);
          Point3d point1 = oldPoly[0];
          int i = 1;
          // A fan over n points gives n - 2 triangles. For example, a pentagon gives three
          // triangles, all sharing point 0.
          int j = 2;
          // Try making a fan of triangles
          while (j < oldPoly.length)
          {
            Point3d[] newPoly = new Point3d[3];
            newPoly[0] = new Point(point1);
            newPoly[1] = new Point(oldPoly[i]);
            newPoly[2] = new Point(oldPoly[j]);
            boolean ignore = isDegenerate(newPoly, smallestTriangle);
            if (!ignore)
            {
              object.addPolygon(newPoly, oldNormal, null, null);
            }
            // prepare next
            j++;
            i++;
          }
        }
      }
    }
  }

  /**
   * Creates and returns a PolygonBrep for a triangle extrusion.
   * Does not modify the input arguments.
   * @param point0 First point of triangle
   * @param point1 Second point of triangle
   * @param point2 Third point of triangle
   * @param direction Unit vector for extrusion direction
   * @param length Distance for extrusion end planes
   * @return PolygonBrep
   */
  public static PolygonBrep createTriangleExtrusion(Point3d point0, Point3d point1, Point3d point2,
      Vector3d direction, double length)
  {
    Point3d point0b = new Point3d(point0);
    Point3d point1b = new Point3d(point1);
    Point3d point2b = new Point3d(point2);
    point0b.scaleAdd(length, direction, point0b);
    point1b.scaleAdd(length, direction, point1b);
    point2b.scaleAdd(length, direction, point2b);
    PolygonBrep pb = new PolygonBrep();
    pb.addPolygon(new Point3d[]{point0, point1, point2}, null, null, null); // bottom
    // The top points are listed in reverse order so that this face points the opposite way to the
    // bottom.
    pb.addPolygon(new Point3d[]{point2b, point1b, point0b}, null, null, null); // top
    // Each side quad is stored as two triangles.
    pb.addPolygon(new Point3d[]{point1, point0, point0b}, null, null, null);
    pb.addPolygon(new Point3d[]{point1, point0b, point1b}, null, null, null);
    pb.addPolygon(new Point3d[]{point2, point1, point1b}, null, null, null);
    pb.addPolygon(new Point3d[]{point2, point1b, point2b}, null, null, null);
    pb.addPolygon(new Point3d[]{point0, point2, point2b}, null, null, null);
    pb.addPolygon(new Point3d[]{point0, point2b, point0b}, null, null, null);
    return pb;
  }

  /**
   * Creates and returns a new PolygonBrep extruded to a given length in a given direction.
   * Each polygon facing against the direction is extruded as the triangle of its first three points.
   * @param source the shape to be extruded
   * @param directionNormalized Unit vector for extrusion direction
   * @param length Distance for extrusion end planes
   * @return the new extruded object
   */
  public static PolygonBrep createPolygonBrepExtrusion(PolygonBrep source,
      Vector3d directionNormalized, double length)
  {
    Vector3d vector1 = new Vector3d();
    Vector3d vector2 = new Vector3d();
    Vector3d normal = new Vector3d();
    ArrayList<PolygonBrep> polygonBreps = new ArrayList<>();
    for (int i = 0; i < source.getNumberOfPolygons(); i++)
    {
      Point3d[] poly = source.getPolygon(i);
      vector1.sub(poly[1], poly[0]);
      vector2.sub(poly[2], poly[0]);
      normal.cross(vector1, vector2);
      double normalLengthSquared = normal.lengthSquared();
      // The cross length is twice the triangle area, so a squared length of 0.001 or less skips
      // triangles with an area of about 0.016 or less.
      if (normalLengthSquared <= 0.001)
      {
        continue;
      }
      else
      {
        normal.scale(1. / Math.sqrt(normalLengthSquared));
      }
      double dot = normal.dot(directionNormalized);
      // Only faces pointing against the direction are extruded. Each one uses just its first three
      // points.
      if (dot < -1e-2) // for rounding errors and mostly bad geometry
      {
        PolygonBrep pbPart = createTriangleExtrusion(poly[0], poly[1], poly[2], directionNormalized, length);
        polygonBreps.add(pbPart);
      }
    }
    // The prisms may touch or overlap, so they are merged with union rather than appended.
    return union(polygonBreps);
  }

  /**
   * Sort PolygonBreps by their lower corner coordinates (x, then y, then z).
   */
  private static final class LowerCornerComparator implements Comparator
  {
    /**
     * These points are reused on every comparison, so one comparator instance is meant for a
     * single sort at a time.
     */
    private final Point3d lower = new Point3d();
    private final Point3d lower2 = new Point3d();

    public int compareLowerCorners(PolygonBrep o1, PolygonBrep o2)
    {
      o1.getBoundingBox().getLower(lower);
      o2.getBoundingBox().getLower(lower2);

      // Ordering is by x, then by y, then by z, using Double.compare.
      int diff = Double.compare(lower.x, lower2.x);
      if (diff == 0)
      {
        diff = Double.compare(lower.y, lower2.y);
        if (diff == 0)
        {

          diff = Double.compare(lower.z, lower2.z);
        }
      }
      return diff;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareLowerCorners((PolygonBrep) o1, (PolygonBrep) o2);
    }

  }

}
