/*
 * Triangulates a polygon outline with optional holes by picking a strategy per case. A triangle is
 * kept as is, a quad is split on a diagonal chosen from corner orientations, and a convex
 * hole-free polygon is fanned. Other cases go to Java3dTriangulator when there are one to nine
 * holes and to Poly2TriTriangulator otherwise, and on failure each retries the outline alone with
 * Java3dTriangulator. The Polygon3d overload converts its input to vector lists and delegates, and
 * each call fills a fresh list.
 */
package com.renlerex.geometry.impl.triangulation;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple utility class for triangulating simple polygons.
 */
@ExtensionInterface
public final class Triangulation implements com.renlerex.geometry.triangulation.Triangulation
{
    private static final Logger logger = LoggerFactory.getLogger(Triangulation.class);

    /**
     * The shared instance; the class keeps no state between calls.
     */
    public static final Triangulation INSTANCE = new Triangulation();

    /**
     * Shared empty hole list passed on the fallback attempts so only the outline is triangulated.
     */
    private static final List<List<MVector3d>> noHoles = new ArrayList<>();

    /**
     * Triangulates a polygon with optional holes.
     *
     * @param points
     * @param holes
     * @return A list of triangles
     */
    @Override
    public List<MTriangle3d> triangulate(List<MVector3d> points, List<List<MVector3d>> holes)
    {
        List<MTriangle3d> triangles = new ArrayList<>();

        // Null holes are treated as none so the isEmpty and size checks below work.
        if (holes == null) {
            holes = Collections.emptyList();
        }
        // If any two of the three points coincide, addTriangle drops the triangle and an empty
        // list is returned.
        if (holes.isEmpty() && points.size() == 3) {
            // Single triangle
            addTriangle(
                triangles,
                MVector3d.create(points.get(0)),
                MVector3d.create(points.get(1)),
                MVector3d.create(points.get(2)));
        } else if (holes.isEmpty() && points.size() == 4) {
            // Quad: split along a fitting diagonal
            splitQuad(points, triangles);
        } else if (holes.isEmpty() && Polygon3d.create(points).isConvex()) {
            // Convex polygon: fan triangulation
            fanTriangulate(points, triangles);
        } else if (usesJava3dTriangulation(points.size(), holes.size())) {
            // Reached only with one to nine holes and at least three points, as
            // usesJava3dTriangulation requires.
            try {
                Java3dTriangulator.triangulate(points, holes, triangles);
            } catch (Exception e) {
                // The retry discards all holes; if it also fails, the error is logged and whatever
                // the list holds is returned instead of throwing.
                logger.warn("Could not triangulate polygon. Trying without holes.", e);
                try {
                    Java3dTriangulator.triangulate(points, noHoles, triangles);
                } catch (Exception ex) {
                    logger.error("Polygon triangulation failed!", ex);
                    // Skip this polygon, broken geometry or unstable triangulation.
                }
            }
        } else if (points.size() >= 3) {
            try {
                Poly2TriTriangulator.triangulate(points, holes, triangles);
            } catch (Exception e) {
                logger.warn("Could not triangulate polygon. Trying without holes.", e);

                try {
                    Java3dTriangulator.triangulate(points, noHoles, triangles);
                } catch (Exception ex) {
                    logger.error("Polygon triangulation failed!", ex);
                    // Skip this polygon, broken geometry or unstable triangulation.
                }
            }
        }
        return triangles;
    }

    /**
     * Triangulates a planar polygon with optional holes.
     *
     * @param polygon The outline of the polygon. Unmodified.
     * @param holes The holes, or null. Unmodified.
     * @return A list of triangles
     */
    public List<MTriangle3d> triangulate(Polygon3d polygon, List<? extends Polygon3d> holes)
    {
        List<List<MVector3d>> holeVertices = new ArrayList<>();
        if (holes != null) {
            holes.forEach(hole -> holeVertices.add(toVectors(hole)));
        }
        // Holes become new vector lists, leaving the input polygons unmodified.
        return triangulate(toVectors(polygon), holeVertices);
    }

    private static List<MVector3d> toVectors(Polygon3d polygon)
    {
        List<MVector3d> vectors = new ArrayList<>(polygon.getVertexCount());
        polygon.forEach(vertex -> vectors.add(MVector3d.create(vertex)));
        return vectors;
    }

    private static void fanTriangulate(List<MVector3d> vertices, List<MTriangle3d> triangles)
    {
        Vector3d p0 = vertices.get(0);
        // Fanning from vertex 0 gives n - 2 triangles, e.g. a pentagon yields 0-1-2, 0-2-3 and
        // 0-3-4, which cover the polygon only because it is convex.
        for (int pVec = 1; pVec < vertices.size() - 1; pVec++) {
            addTriangle(triangles, p0, vertices.get(pVec), vertices.get(pVec + 1));
        }
    }

    private static void addTriangle(
        List<MTriangle3d> result,
        Vector3d p0,
        Vector3d p1,
        Vector3d p2)
    {
        // The threshold 1e-20 on squared distance means any edge shorter than 1e-10 makes the
        // triangle degenerate, and it is skipped.
        if (p0.getDistanceSquared(p1) > 0.000_000_000_000_000_000_01
            && p1.getDistanceSquared(p2) > 0.000_000_000_000_000_000_01
            && p2.getDistanceSquared(p0) > 0.000_000_000_000_000_000_01) {
            result.add(MTriangle3d.create(
                Vector3d.create(p0),
                Vector3d.create(p1),
                Vector3d.create(p2)));
        }
    }

    private static void splitQuad(List<MVector3d> points, List<MTriangle3d> triangles)
    {
        Vector3d p0 = points.get(0);
        Vector3d p1 = points.get(1);
        Vector3d p2 = points.get(2);
        Vector3d p3 = points.get(3);

        // The normal comes from the corner at p0; area0, area1 and area2 project the corner cross
        // products at p1, p2 and p3 onto it, so their signs show whether each corner turns the
        // same way as p0.
        MVector3d planeNormal = p3.getDifference(p0).getCrossProduct(p1.getDifference(p0));
        double planeSqArea = planeNormal.getDotProduct(planeNormal);
        double area0 = p0.getDifference(p1).getCrossProduct(p2.getDifference(p1))
            .getDotProduct(planeNormal);

        double area1 = p1.getDifference(p2).getCrossProduct(p3.getDifference(p2))
            .getDotProduct(planeNormal);

        double area2 = p2.getDifference(p3).getCrossProduct(p0.getDifference(p3))
            .getDotProduct(planeNormal);

        // planeSqArea is never negative, so this is a vote mostly decided by the three corner
        // signs, e.g. areas 2, -1, 3 give 1+1-1+1 = 2, so positive.
        boolean positive = Math.signum(planeSqArea) + Math.signum(area0) + Math.signum(area1)
            + Math.signum(area2) > 0;

        // Example: positive with area2 < 0 means the corner at p3 turns against the others, giving
        // triangles 1-2-3 and 1-3-0.
        if ((positive && area0 < 0) || (!positive && area0 > 0) ||
            (positive && area2 < 0) || (!positive && area2 > 0)) {
            // The quad is concave at point 1 or point 3, so split along the diagonal 1-3.
            addQuad(triangles, p1, p2, p3, p0);
        } else {
            // Otherwise the diagonal 0-2 is used, giving triangles 0-1-2 and 0-2-3.
            addQuad(triangles, p0, p1, p2, p3);
        }
    }

    private static void addQuad(
        List<MTriangle3d> triangles,
        Vector3d v0,
        Vector3d v1,
        Vector3d v2,
        Vector3d v3)
    {
        // Each half is checked separately, so one degenerate half can be dropped while the other
        // is kept.
        addTriangle(triangles, v0, v1, v2);
        addTriangle(triangles, v0, v2, v3);
    }

    public static boolean usesJava3dTriangulation(int vertexCount, int holeCount)
    {
        // For example, (4, 0) and (4, 10) give false, while (4, 9) gives true.
        return vertexCount >= 3 && holeCount < 10 && holeCount > 0;
    }
}
