package com.renlerex.geometry.triangulation;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing methods for triangulating polygons with or without holes into triangles.
 */
@ExtensionInterface
public final class Triangulation
{
    //------------------------------------------------------------------------------------------
    // Constants.
    //------------------------------------------------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger(Triangulation.class);

    /**
     * Shared empty hole list for the retries below, which triangulate the outer boundary alone.
     */
    private static final List<List<MVector3d>> noHoles = new ArrayList<List<MVector3d>>();

    //------------------------------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------------------------------

    /**
     * Triangulates the given polygon with holes into triangles.
     *
     * @param   polygon        Polygon to be triangulated.
     * @param   holes          List of holes or null.
     * @param   triangles      The list of triangles the result is stored to. Note that the
     *                         triangles are duplicates of the polygon points.
     */
    public static void triangulate(
        List<MVector3d> polygon,
        List<List<MVector3d>> holes,
        List<MVector3d[]> triangles)
    {
        //  Correct hole list
        if (holes == null)
        {
            // A null hole list is treated the same as no holes.
            holes = Collections.emptyList();
        }

        // Each shortcut below copies the points, so the result never shares vector instances with
        // the polygon.
        if (holes.isEmpty() && polygon.size() == 3)
        {
            addTriangle(
                triangles,
                MVector3d.create(polygon.get(0)),
                MVector3d.create(polygon.get(1)),
                MVector3d.create(polygon.get(2)));
        }
        else if (holes.isEmpty() && polygon.size() == 4)
        {
            // Quads are split by triangulateQuad, which handles one reflex corner; a fan from
            // vertex 0 would be wrong when that corner is p1 or p3.
            triangulateQuad(polygon, triangles);
        }
        else if (holes.isEmpty() && Polygon3d.create(polygon).isConvex())
        {
            // Fan triangulation is only valid for convex input; a pentagon gives 3 triangles.
            fanTriangulate(polygon, triangles);
        }
        else if (usesJava3dTriangulation(polygon.size(), holes.size()))
        {
            // Reached only with 1 to 9 holes. On failure the polygon is retried without holes, so
            // the holes come out filled.
            try
            {
                Java3dTriangulation.triangulate(polygon, holes, triangles);
            }
            catch (Exception e)
            {
                logger.warn("Could not triangulate polygon. Trying without holes.", e);
                try
                {
                    Java3dTriangulation.triangulate(polygon, noHoles, triangles);
                }
                catch (Exception ex)
                {
                    logger.error("Polygon triangulation failed!", ex);
                }
            }
        }
        else if (polygon.size() >= 3)
        {
            // Reached for concave hole-free polygons and for 10 or more holes. Polygons with fewer
            // than 3 points add nothing.
            try
            {
                GeneralTriangulation.triangulate(polygon, holes, triangles);
            }
            catch (Exception e)
            {
                logger.warn("Could not triangulate polygon. Trying without holes.", e);
                try
                {
                    Java3dTriangulation.triangulate(polygon, noHoles, triangles);
                }
                catch (Exception ex)
                {
                    logger.error("Polygon triangulation failed!", ex);
                }
            }
        }
    }

    /**
     * Decides whether the large polygons with holes will be triangulated with java3d algorithm.
     *
     * @param   pointCount  Number of points of polygon.
     * @param   holeCount   Number of holes in polygon.
     *
     * @return  True if java3D algorithm should be used, false otherwise.
     */
    public static boolean usesJava3dTriangulation(int pointCount, int holeCount)
    {
        // False for zero holes and for 10 or more holes, so only 1 to 9 holes qualify.
        return pointCount >= 3 && holeCount < 10 && holeCount > 0;
    }

    //------------------------------------------------------------------------------------------
    // Private methods.
    //------------------------------------------------------------------------------------------

    private static void fanTriangulate(List<MVector3d> polygon, List<MVector3d[]> triangles)
    {
        // Every triangle shares vertex 0, which gives n - 2 triangles for n points.
        Vector3d first = polygon.get(0);
        for (int i = 1; i < polygon.size() - 1; i++)
        {
            addTriangle(triangles, first, polygon.get(i), polygon.get(i + 1));
        }
    }

    /**
     * Adds copies of the points. A triangle is dropped when any edge is 1e-10 or shorter (squared
     * length 1e-20 or less). This only catches coincident vertices: three distinct collinear
     * points still pass.
     */
    private static void addTriangle(List<MVector3d[]> triangles, Vector3d p1, Vector3d p2,
                                    Vector3d p3)
    {
        // Tolerance is used for sorting out degenerate triangles, which have zero area.
        double squaredTolerance = 1e-20;
        if (p1.getDistanceSquared(p2) > squaredTolerance
            && p2.getDistanceSquared(p3) > squaredTolerance
            && p3.getDistanceSquared(p1) > squaredTolerance)
        {
            triangles.add(new MVector3d[]{MVector3d.create(p1), MVector3d.create(p2),
                                          MVector3d.create(p3)});
        }
    }

    private static void triangulateQuad(List<MVector3d> polygon, List<MVector3d[]> triangles)
    {
        Vector3d p0 = polygon.get(0);
        Vector3d p1 = polygon.get(1);
        Vector3d p2 = polygon.get(2);
        Vector3d p3 = polygon.get(3);

        // Compute the normal and its squared length.
        MVector3d bb = p3.getDifference(p0).getCrossProduct(p1.getDifference(p0));
        // aa is the squared length of the normal at corner p0, so it is never negative. It counts
        // as corner p0's vote in the sign sum below.
        double aa = bb.getDotProduct(bb);

        // Calculate the sub-areas.
        double a1 = (p0.getDifference(p1)).getCrossProduct(p2.getDifference(p1)).getDotProduct(bb);
        // a1, a2 and a3 are the corner cross products at p1, p2 and p3, projected on bb. A corner
        // whose sign differs from the others is reflex.
        double a2 = (p1.getDifference(p2)).getCrossProduct(p3.getDifference(p2)).getDotProduct(bb);
        double a3 = (p2.getDifference(p3)).getCrossProduct(p0.getDifference(p3)).getDotProduct(bb);

        // Work out the orientation of the quad from the sub-areas.
        boolean positive = false;
        // Positive when more corners turn the same way as p0 than against it. With four nonzero
        // signs, this means at least 3 of them agree.
        if (Math.signum(aa) + Math.signum(a1) + Math.signum(a2) + Math.signum(a3) > 0)
        {
            positive = true;
        }

        // A reflex corner at p1 or p3 would put diagonal p0-p2 outside the quad, so the quad is
        // split along p1-p3 instead.
        if (positive && a1 < 0 || !positive && a1 > 0
            || positive && a3 < 0 || !positive && a3 > 0)
        {
            addQuad(triangles, p1, p2, p3, p0);
        }
        else
        {
            addQuad(triangles, p0, p1, p2, p3);
        }
    }

    /**
     * Splits along diagonal p0-p2 into (p0,p1,p2) and (p0,p2,p3).
     */
    private static void addQuad(List<MVector3d[]> triangles, Vector3d p0, Vector3d p1, Vector3d p2,
                                Vector3d p3)
    {
        addTriangle(triangles, p0, p1, p2);
        addTriangle(triangles, p0, p2, p3);
    }
}
