package com.renlerex.geometry.triangulation;

import com.renlerex.geometry.algorithms.Polygon3dUtils;
import com.renlerex.geometry.algorithms.Segment3dUtils;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for both combining multiple polygons into one outer bound and triangulating them.
 */
final class EarCutWithHoles
{
    /**
     * Shared empty result that means no bridge was found.
     */
    private static final int[] EMPTY_VECTOR = new int[0];

    /**
     * Triangulate a polygon with its inner polygons.
     */
    public static void triangulate(List<Vec3> outerBound,
                                   List<List<Vec3>> innerBounds,
                                   List<Vec3[]> trianglesOut)
    {
        // The list passed on can be outerBound itself.
        List<Vec3> simpleOuterBound = toSingleOuterBound(outerBound, innerBounds);

        new EarCutTriangulation().triangulate(simpleOuterBound, trianglesOut);
    }

    /**
     * Combines a polygon's outer bound with its inner bounds into a single polygon without holes.
     *
     * The polygon cannot be triangulated while the inner bounds are still separate polygons,
     * so this is done before the triangulation.
     *
     * @param outerBound the outer bound of the polygon
     * @param innerBounds the inner bounds of the polygon
     * @return the combined points of the polygon
     */
    static List<Vec3> toSingleOuterBound(List<Vec3> outerBound, List<List<Vec3>> innerBounds)
    {

        // Empty innerBounds means that our polygon has no holes.
        List<Vec3> singleOuterBound;
        if (innerBounds.isEmpty())
        {
            // Returns the caller's list itself, not a copy.
            singleOuterBound = outerBound;
        }
        else
        {
            // Here we take the outerBound to which we will add the inner loops
            // so that the result does not have holes. Let's call it combined.
            singleOuterBound = new ArrayList<>(outerBound);

            // For each inner loop we want to get the indices that we need to connect.
            // So for an inner loop i, we want to get two indices:
            // the point inner[j] of that inner loop, and outer[k] of the
            // outer bound loop. We then can find the bridge connecting
            // the inner[j] point of the inner loop i with the outer[k] point of
            // outerBound, i.e. mutually visible vertices.
            Vec3 outerBoundNormal = new Vec3();
            Vec3 innerBoundNormal = new Vec3();
            Polygon3dUtils.polygonNormal(outerBound, false, outerBoundNormal);

            for (List<Vec3> innerBound : innerBounds)
            {
                Polygon3dUtils.polygonNormal(innerBound, false, innerBoundNormal);
                // Reverses the caller's inner list in place so it runs opposite to the outer loop.
                if (innerBoundNormal.dot(outerBoundNormal) > 0)
                {
                    Collections.reverse(innerBound);
                }

                // Check if inner bounds are within the outer bound
                if (!Polygon3dUtils.polygonInPolygon(innerBound, outerBound))
                {
                    System.err.println("Inner polygons should be inside the outer polygons");
                    // Any inner loops reversed before this point stay reversed.
                    return outerBound;
                }
            }

            // Find Mutually Visible pairs between inner bounds and outer bounds
            for (List<Vec3> innerBound : innerBounds)
            {
                // Later holes search the growing combined list, so they can bridge to vertices of
                // holes already merged.
                int[] connectingIndices = getConnectingIndices(innerBound, singleOuterBound, innerBounds);

                // An unconnected hole is left out of the result.
                if (connectingIndices == null || connectingIndices.length != 2)
                {
                    System.err.println("Could not connect inner loop");
                    continue;
                }

                int iInner = connectingIndices[0];
                int iOuter = connectingIndices[1];

                // Rotate the inner loop so that its connecting point comes first.
                Collections.rotate(innerBound, -iInner);

                // Insert after outer[iOuter]: the inner loop, the first inner point again
                // to close the loop, and outer[iOuter] again to return along the bridge.
                singleOuterBound.add(iOuter + 1, singleOuterBound.get(iOuter));
                // Each insert at iOuter + 1 lands before the earlier ones. Example: outer
                // [O0,O1,O2], iOuter 1 and inner [c,d] give [O0,O1,c,d,c,O1,O2].
                singleOuterBound.add(iOuter + 1, innerBound.get(0));
                singleOuterBound.addAll(iOuter + 1, innerBound);
            }
        }

        return singleOuterBound;
    }

    /**
     * Got the indices of inner bound and outer bound vertices which can form connecting lines.
     * @param innerBound An inner bound of outer bound.
     * @param singleOuterBound Outer bounds including the "real" outer bound points and inner bound points.
     * @param innerBounds All inner bounds of the polygon.
     * @return An array with the size of 2 if a valid connecting indices was found,
     *  an empty array otherwise.
     */
    private static int[] getConnectingIndices(List<Vec3> innerBound,
                                              List<Vec3> singleOuterBound,
                                              List<List<Vec3>> innerBounds)
    {
        // Takes the first unblocked pair in scan order, not the shortest bridge.
        for (int iInner = 0; iInner < innerBound.size(); iInner++)
        {
            for (int iOuter = 0; iOuter < singleOuterBound.size(); iOuter++)
            {
                Vec3 innerPoint = innerBound.get(iInner);
                Vec3 outerPoint = singleOuterBound.get(iOuter);

                boolean intersected = false;

                // Check if connecting line intersect any other inner bounds
                for (List<Vec3> otherInnerBound : innerBounds)
                {
                    // innerBounds includes innerBound itself, so a bridge crossing its own hole is
                    // rejected.
                    if (polygonSegmentIntersect(otherInnerBound, innerPoint,
                        outerPoint))
                    {
                        intersected = true;
                        break;
                    }
                }

                // Check if connecting line intersects outer bounds
                if (polygonSegmentIntersect(singleOuterBound, innerPoint, outerPoint))
                {
                    intersected = true;
                }

                if (!intersected)
                {
                    return new int[] { iInner, iOuter };
                }
            }

        }
        return EMPTY_VECTOR;
    }

    /**
     * Edges run cyclically, with the last point joined back to the first. An edge with either
     * endpoint within 1e-5 of a segment endpoint is never counted, so edges at the bridge ends
     * pass.
     */
    private static boolean polygonSegmentIntersect(List<Vec3> poly, Vec3 segmentStart,
                                                   Vec3 segmentEnd)
    {
        Vec3 resA = new Vec3();
        Vec3 resB = new Vec3();

        Vec3 segmentDir = new Vec3(segmentEnd.x - segmentStart.x, segmentEnd.y - segmentStart.y,
                segmentEnd.z - segmentStart.z);
        segmentDir.normalize();
        Vec3 pSegmentDir = new Vec3();

        for (int i = 0; i < poly.size(); i++)
        {
            Vec3 psStart = poly.get(i);
            Vec3 psEnd = poly.get((i + 1) % poly.size());

            pSegmentDir.set(psEnd.x - psStart.x, psEnd.y - psStart.y, psEnd.z - psStart.z);
            pSegmentDir.normalize();

            // Find distance between two line segments 3d
            double segmentDist = Segment3dUtils.segmentSegmentDistanceSqr(psStart, psEnd, segmentStart, segmentEnd,
                    resA, resB);
            // pointDist is the smallest squared distance between the edge's endpoints and the
            // segment's endpoints.
            double pointDist = Math.min(
                    Math.min(psStart.distanceSquared(segmentEnd), psStart.distanceSquared(segmentStart)),
                    Math.min(psEnd.distanceSquared(segmentEnd), psEnd.distanceSquared(segmentStart)));
            // If two lines actually intersect anywhere other than at their end points
            if (segmentDist < 1.0000000000000002e-10 && pointDist > 1.0000000000000002e-10)
            {
                return true;
            }
       }

        return false;
    }
}
