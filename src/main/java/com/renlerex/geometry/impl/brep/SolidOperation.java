package com.renlerex.geometry.impl.brep;

import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.impl.primitive3d.AABB3dUtils;
import com.renlerex.geometry.impl.primitive3d.Ray3dUtils;
import com.renlerex.geometry.impl.primitive3d.Triangle3dUtils;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Set operations on closed polygon meshes.
 */
@ExtensionInterface
public final class SolidOperation
{
    /**
     * Distance below which points count as lying on a plane.
     */
    private static final double TOLERANCE = 1e-7;

    /**
     * Directions for the inside tests; skewed, so that they rarely run along the faces or edges of
     * ordinary building geometry.
     */
    private static final Vector3d[] RAY_DIRECTIONS = {
        MVector3d.create(0.5773, 0.5774, 0.5775).getNormalized(),
        MVector3d.create(-0.3127, 0.8313, 0.4597).getNormalized(),
        MVector3d.create(0.7211, -0.2398, -0.6499).getNormalized() };

    private SolidOperation()
    {
    }

    /**
     * Calculates the union of closed meshes. Meshes whose bounding boxes do not overlap are
     * appended as they are; overlapping ones are merged: their faces are split where they cross,
     * and the pieces inside another mesh are dropped.
     *
     * @param objects The meshes to merge. Unmodified.
     * @return The union; the single mesh itself when only one is given
     */
    public static PolygonBrep union(Collection<PolygonBrep> objects)
    {
        if (objects.size() == 1)
        {
            return objects.iterator().next();
        }
        PolygonBrep result = new PolygonBrep();
        for (PolygonBrep object : objects)
        {
            result = union(result, object);
        }
        return result;
    }

    private static PolygonBrep union(PolygonBrep first, PolygonBrep second)
    {
        PolygonBrep result = new PolygonBrep(first.getNumberOfPolygons() + second.getNumberOfPolygons());
        if (first.getNumberOfPolygons() == 0 || second.getNumberOfPolygons() == 0
            || !first.getBoundingBox().intersects(second.getBoundingBox()))
        {
            result.addPolygons(first);
            result.addPolygons(second);
            return result;
        }
        addOutsidePieces(first, second, result, true);
        addOutsidePieces(second, first, result, false);
        return result;
    }

    /**
     * Splits the faces of source by the faces of other that they cross, and adds the pieces that
     * lie outside other to result. A piece on a face of other that points the same way is added
     * only if keepOnSurface is set, so that shared faces appear once.
     */
    private static void addOutsidePieces(PolygonBrep source, PolygonBrep other, PolygonBrep result,
                                         boolean keepOnSurface)
    {
        AABB3d otherBox = other.getBoundingBox();
        for (int i = 0; i < source.getNumberOfPolygons(); i++)
        {
            MVector3d[] polygon = source.getPolygon(i);
            if (!AABB3dUtils.intersects(source.getBoxMin(i), source.getBoxMax(i), otherBox.getLowerBound(),
                otherBox.getUpperBound()))
            {
                result.addPolygon(polygon, null, null, null);
                continue;
            }
            List<MVector3d[]> pieces = new ArrayList<>();
            for (int k = 1; k < polygon.length - 1; k++)
            {
                pieces.add(new MVector3d[] { polygon[0], polygon[k], polygon[k + 1] });
            }
            for (int j = 0; j < other.getNumberOfPolygons(); j++)
            {
                pieces = splitByPlane(pieces, other, j);
            }
            for (MVector3d[] piece : pieces)
            {
                int location = locate(piece, other);
                if (location > 0 || (location == 0 && keepOnSurface))
                {
                    result.addPolygon(piece, null, null, null);
                }
            }
        }
    }

    /**
     * Splits the triangles that touch the box of face j of other by the plane of that face.
     */
    private static List<MVector3d[]> splitByPlane(List<MVector3d[]> triangles, PolygonBrep other, int j)
    {
        Vector3d planePoint = other.getPolygon(j)[0];
        Vector3d normal = other.getNormal(j);
        Vector3d boxMin = other.getBoxMin(j);
        Vector3d boxMax = other.getBoxMax(j);
        List<MVector3d[]> result = new ArrayList<>(triangles.size());
        for (MVector3d[] triangle : triangles)
        {
            MVector3d min = MVector3d.create(triangle[0]);
            MVector3d max = MVector3d.create(triangle[0]);
            AABB3dUtils.extendBounds(min, max, triangle[1]);
            AABB3dUtils.extendBounds(min, max, triangle[2]);
            if (!AABB3dUtils.intersects(min, max, boxMin, boxMax))
            {
                result.add(triangle);
                continue;
            }
            double[] distance = new double[3];
            for (int k = 0; k < 3; k++)
            {
                distance[k] = normal.getDotProduct(triangle[k].getDifference(planePoint));
                if (Math.abs(distance[k]) < TOLERANCE)
                {
                    distance[k] = 0.0;
                }
            }
            // The vertex alone on its side of the plane: its sign differs from both others.
            int lone = -1;
            for (int k = 0; k < 3; k++)
            {
                double a = distance[(k + 1) % 3];
                double b = distance[(k + 2) % 3];
                if (distance[k] * a < 0 && distance[k] * b < 0)
                {
                    lone = k;
                }
                else if (a == 0.0 && distance[k] * b < 0)
                {
                    // The plane runs through a vertex: split in two at the crossed opposite edge.
                    MVector3d cut = crossing(triangle[k], triangle[(k + 2) % 3], distance[k], b);
                    result.add(new MVector3d[] { triangle[k], triangle[(k + 1) % 3], cut });
                    result.add(new MVector3d[] { cut, triangle[(k + 1) % 3], triangle[(k + 2) % 3] });
                    lone = -2;
                    break;
                }
            }
            if (lone < 0)
            {
                if (lone == -1)
                {
                    result.add(triangle);
                }
                continue;
            }
            MVector3d p = triangle[lone];
            MVector3d q = triangle[(lone + 1) % 3];
            MVector3d r = triangle[(lone + 2) % 3];
            MVector3d pq = crossing(p, q, distance[lone], distance[(lone + 1) % 3]);
            MVector3d pr = crossing(p, r, distance[lone], distance[(lone + 2) % 3]);
            result.add(new MVector3d[] { p, pq, pr });
            result.add(new MVector3d[] { pq, q, r });
            result.add(new MVector3d[] { pq, r, pr });
        }
        return result;
    }

    private static MVector3d crossing(Vector3d from, Vector3d to, double fromDistance, double toDistance)
    {
        MVector3d point = MVector3d.create(from);
        point.interpolate(to, fromDistance / (fromDistance - toDistance));
        return point;
    }

    /**
     * Locates a triangle against a closed mesh by its centre point.
     *
     * @return 1 if outside, -1 if inside, 0 if on a face of the mesh that points the same way as
     * the triangle; a triangle on a face pointing the opposite way counts as inside
     */
    private static int locate(MVector3d[] triangle, PolygonBrep mesh)
    {
        MVector3d centre = MVector3d.create(triangle[0]);
        centre.add(triangle[1]);
        centre.add(triangle[2]);
        centre.scale(1.0 / 3.0);
        MVector3d normal = triangle[1].getDifference(triangle[0]).getCrossProduct(triangle[2].getDifference(triangle[0]));
        for (int j = 0; j < mesh.getNumberOfPolygons(); j++)
        {
            MVector3d[] face = mesh.getPolygon(j);
            Vector3d faceNormal = mesh.getNormal(j);
            if (Math.abs(faceNormal.getDotProduct(centre.getDifference(face[0]))) < TOLERANCE
                && Math.abs(faceNormal.getDotProduct(normal.getNormalized())) > 0.999
                && containsOnFace(face, centre))
            {
                return faceNormal.getDotProduct(normal) > 0 ? 0 : -1;
            }
        }
        // Odd number of faces ahead along the ray means inside; the first direction that hits no
        // edge decides.
        int crossings = 0;
        for (Vector3d direction : RAY_DIRECTIONS)
        {
            crossings = 0;
            boolean clean = true;
            MVector3d hit = MVector3d.create();
            for (int j = 0; j < mesh.getNumberOfPolygons() && clean; j++)
            {
                MVector3d[] face = mesh.getPolygon(j);
                for (int k = 1; k < face.length - 1; k++)
                {
                    char intersection = Ray3dUtils.rayTriangleIntersection(centre, direction, face[0], face[k],
                        face[k + 1], hit, true);
                    if (intersection == 'i')
                    {
                        crossings++;
                        clean &= !onEdge(hit, face[0], face[k], face[k + 1]);
                    }
                }
            }
            if (clean)
            {
                break;
            }
        }
        return crossings % 2 == 1 ? -1 : 1;
    }

    private static boolean containsOnFace(MVector3d[] face, Vector3d point)
    {
        for (int k = 1; k < face.length - 1; k++)
        {
            if (Triangle3dUtils.contains(face[0], face[k], face[k + 1], point))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean onEdge(Vector3d point, Vector3d a, Vector3d b, Vector3d c)
    {
        return nearSegment(point, a, b) || nearSegment(point, b, c) || nearSegment(point, c, a);
    }

    private static boolean nearSegment(Vector3d point, Vector3d start, Vector3d end)
    {
        MVector3d direction = end.getDifference(start);
        double t = Math.max(0.0, Math.min(1.0,
            point.getDifference(start).getDotProduct(direction) / direction.getLengthSquared()));
        MVector3d closest = MVector3d.create(start);
        closest.add(direction.getScaled(t));
        return closest.getDistanceSquared(point) < TOLERANCE;
    }
}
