package com.renlerex.sae.geometry;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.List;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Vector operations for segments, points etc
 */
@ExtensionInterface
public final class GeomUtils
{
    private static Vector3d scratchVector2 = new Vector3d();

    private static final Vector3d zAxis = new Vector3d(0, 0, 1);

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

    private static Vector3d[] scratchVectors = new Vector3d[20];

    /**
     * Scratch vectors used only inside the synchronized segmentTriangleIntersection.
     */
    private static Vector3d edge1 = new Vector3d();

    private static Vector3d edge2 = new Vector3d();

    private static Vector3d triP = new Vector3d();

    private static Vector3d offset = new Vector3d();

    private static Vector3d crossTemp = new Vector3d();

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
        return distanceSquared2(closestPointSegment1, closestPointSegment2);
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
            // A third crossing edge occurs when a vertex lies on the plane. It replaces min2. A
            // vertex touching the plane with the rest on one side yields min1 = min2 at that
            // vertex and still returns true.
            if (min1 == null)
            {
                min1 = min_tmp;
            }
            else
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
}
