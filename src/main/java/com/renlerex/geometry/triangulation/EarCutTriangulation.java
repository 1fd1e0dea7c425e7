package com.renlerex.geometry.triangulation;

import com.renlerex.geometry.algorithms.Polygon3dUtils;
import com.renlerex.geometry.algorithms.Segment3dUtils;
import com.renlerex.geometry.algorithms.TriangleUtils;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for triangulating polygons. It should work with polygons that have only one "outer ring" and
 * doesn't contain any holes.
 */
class EarCutTriangulation implements SimpleTriangulation
{
    /**
     * Working copies of the input vertices. Vertices are removed from here as ears are cut, and
     * output triangles reference these copies.
     */
    private final ArrayList<Vec3> points = new ArrayList<>();

    /**
     * Each entry is the previous, current and next vertex of a reflex vertex. The list is not
     * updated when ears are removed, only on recalculation.
     */
    private final ArrayList<Vec3[]> concaves = new ArrayList<>();
    private final Vec3 normal = new Vec3();

    //Scratch results for the segment distance computation.
    private final Vec3 res1 = new Vec3();
    /**
     * Shared scratch vectors, so one instance must not triangulate on two threads at once.
     */
    private final Vec3 res2 = new Vec3();

    /**
     * Set the points and compute necessary values.
     *
     * @param pointsIn The points of the polygon.
     */
    private void init(List<Vec3> pointsIn)
    {
        this.points.clear();
        for (int i = 0; i < pointsIn.size(); i++)
        {
            //Copy the vertices:
            this.points.add(new Vec3(pointsIn.get(i)));
        }

        calculateNormal();
        calculateConcaves();
    }

    /**
     * Find the concave vertices of the polygon.
     */
    private void calculateConcaves()
    {
        concaves.clear();
        //A triangle has no concave vertices.
        if (this.points.size() <= 3)
        {
            return;
        }

        final Vec3 currentNormal = new Vec3();

        for (int i = 0; i < points.size(); i++)
        {
            final Vec3 previous = points.get(getIndex(i, -1));
            final Vec3 current = points.get(getIndex(i, 0));
            final Vec3 next = points.get(getIndex(i, 1));
            TriangleUtils.triangleCrossProduct(previous, current, next, currentNormal);

            // Reflex means the turn opposes the polygon normal. A collinear vertex has a zero
            // cross product and is not listed.
            if (normal.dot(currentNormal) < 0.0)
            {
                concaves.add(new Vec3[]{ previous, current, next });
            }
        }
    }

    /**
     * Find the normal of the polygon.
     */
    private void calculateNormal()
    {
        normal.set(0.0, 0.0, 0.0);
        if (this.points.size() < 3)
        {
            return;
        }

        Polygon3dUtils.polygonNormal(this.points.toArray(new Vec3[points.size()]),
            true, normal);

        // A degenerate polygon gives a zero normal, which would make every dot product 0 and every
        // vertex convex.
        if ((normal.x == 0.0) && (normal.y == 0.0) && (normal.z == 0.0))
        {
            //Just in case choose z component as normal:
            normal.set(0.0, 0.0, 1.0);
        }
    }

    /**
     * An ear is a convex vertex whose triangle with its two neighbours is touched by no edge of
     * another reflex vertex.
     */
    private boolean isEar(int index)
    {
        final Vec3 p1 = points.get(getIndex(index, -1));
        final Vec3 p2 = points.get(index);
        final Vec3 p3 = points.get(getIndex(index, 1));

        //If this is not a convex vertex, it could not be an ear.
        if (!isConvex(p1, p2, p3))
        {
            return false;
        }

        for (int i = 0; i < concaves.size(); i++)
        {
            final Vec3[] edges = concaves.get(i);

            final Vec3 nonConvexCandidate = edges[1];

            // Reflex entries centred on one of the ear's own corners are skipped.
            if ((nonConvexCandidate.distanceSquared(p1) > 0.0) && (nonConvexCandidate.distanceSquared(p2) > 0.0)
                && (nonConvexCandidate.distanceSquared(p3) > 0.0)
                && (segmentTouchesTriangle(p1, p2, p3, edges[0], edges[1])
                || segmentTouchesTriangle(p1, p2, p3, edges[1], edges[2])))
            {
                //At least one other concave point lies inside this potential ear's borders.
                //Not an ear.
                return false;
            }
        }

        //We couldn't find an vertex lying inside the potential ear, so it must be an ear.
        return true;
    }

    /**
     * Detect if the line segment touches the given triangle.
     * @param p1 Point 1 of the triangle.
     * @param p2 Point 2 of the triangle.
     * @param p3 Point 3 of the triangle.
     * @param s1 First end of the line segment.
     * @param s2 Second end of the line segment.
     * @return Whether the line segment touches triangle.
     */
    private boolean segmentTouchesTriangle(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 s1, Vec3 s2)
    {
        // A segment sharing an endpoint with a triangle corner is ignored, so shared vertices
        // never block an ear.
        if ((p1.distanceSquared(s1) == 0.0) || (p1.distanceSquared(s2) == 0.0) || (p2.distanceSquared(s1) == 0.0)
                || (p2.distanceSquared(s2) == 0.0) || (p3.distanceSquared(s1) == 0.0) || (p3.distanceSquared(s2) == 0.0))
        {
            return false;
        }

        if (TriangleUtils.pointTouchesTriangle(p1, p2, p3, s1) || TriangleUtils.pointTouchesTriangle(p1, p2, p3, s2))
        {
            return true;
        }

        if (segmentsTouch(p1, p2, s1, s2) || segmentsTouch(p2, p3, s1, s2) || segmentsTouch(p3, p1, s1, s2))
        {
            return true;
        }

        return false;
    }

    /**
     * Detects if there is an valid intersection between two line segments, not including the cases
     * where line segments have intersections at vertices.
     * @param p1 Start point of first line segment.
     * @param p2 End point of first line segment.
     * @param s1 Start point of second line segment.
     * @param s2 End point of second line segment.
     * @return Whether these two segments touch.
     */
    private boolean segmentsTouch(Vec3 p1, Vec3 p2, Vec3 s1, Vec3 s2)
    {
        Vec3 d1 = new Vec3(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        d1.normalize();
        Vec3 d2 = new Vec3(s2.x - s1.x, s2.y - s1.y, s2.z - s1.z);
        d2.normalize();

        // Nearly parallel pairs, with an angle under about 2.6 degrees (|cos| of 0.999 or more),
        // are never reported.
        if (Math.abs(d1.dot(d2)) < 0.999)
        {
            double d = Segment3dUtils.segmentSegmentDistanceSqr(s1, s2, p1, p2, res1, res2);

            // A squared tolerance of 1e-10 is 1e-5 in length. Both closest points must lie that
            // far from p1 and p2, so contact at those endpoints is not counted.
            if ((d < 1.0000000000000002e-10) && (res1.distanceSquared(p1) > 1.0000000000000002e-10)
                && (res1.distanceSquared(p2) > 1.0000000000000002e-10)
                && (res2.distanceSquared(p1) > 1.0000000000000002e-10)
                && (res2.distanceSquared(p2) > 1.0000000000000002e-10))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isConvex(Vec3 previous, Vec3 current, Vec3 next)
    {
        final Vec3 currentNormal = new Vec3();
        TriangleUtils.triangleCrossProduct(previous, current, next, currentNormal);

        // A zero cross product, meaning collinear, counts as convex.
        if (normal.dot(currentNormal) >= 0.0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Wraps correctly only when index + offset lies in [-1, size]. Example with size 5: (4, +1)
     * gives 0 and (0, -1) gives 4.
     */
    private int getIndex(int index, int offset)
    {
        int newindex;
        //This handles going out of index array.
        if (index + offset >= points.size())
        {
            newindex = points.size() - (index + offset);
        }
        else if (index + offset < 0)
        {
            newindex = points.size() + (index + offset);
        }
        else
        {
            newindex = index + offset;
        }

        return newindex;
    }

    /**
     * Creates new triangulation for the given polygon.
     * @param inputPoints The polygon to be triangulated. The parameter must not be null.
     */
    @Override
    public void triangulate(List<Vec3> inputPoints, List<Vec3[]> trianglesOut)
    {
        if (inputPoints.size() < 3)
        {
            // Fewer than three points add nothing to trianglesOut.
            return; //No need to triangulate a "line".
        }

        if (inputPoints.size() == 3)
        {
            // Adds the caller's own instances, with no copy or orientation check.
            trianglesOut.add(inputPoints.toArray(new Vec3[3]));
            return;
        }

        init(inputPoints);

        int index = 1;
        int trials = 0;
        while (points.size() > 3)
        {
            //If points cannot be triangulated in 1 round, it may require to recompute
            // normal/concaves.
            if (trials > points.size())
            {
                //If cannot be triangulated in "2 round", abort the process.
                if (trials > points.size() * 2)
                {
                    // Returns with the triangles cut so far already in trianglesOut.
                    System.err.println("Triangulation failed!");
                    return;
                }

                //Recalculate normal/concaves after each round.
                if (trials > points.size() && (trials % points.size() == 1))
                {
                    calculateNormal();
                    calculateConcaves();
                }
            }

            if (isEar(index))
            {
                // Must run before the removal, because it reads the neighbours of index.
                trianglesOut.add(createTriangle(index));
                points.remove(index);

                // The removal shifts later vertices down, so step back and retest the previous
                // vertex, whose neighbour has changed. If index was the last vertex it now equals
                // size, and this still yields the new last vertex.
                index = getIndex(index, -1);

                trials = 0;
            }
            else
            {
                index = getIndex(index, 1);
                trials++;
            }
        }

        //Add remaining vertices into one triangle.
        trianglesOut.add(new Vec3[]{
                points.get(0), points.get(1), points.get(2) });
    }

    /**
     * index must be a valid position in points.
     */
    private Vec3[] createTriangle(int index)
    {
        return new Vec3[]{
                points.get(getIndex(index, -1)), points.get(index), points.get(getIndex(index, 1)) };
    }
}
