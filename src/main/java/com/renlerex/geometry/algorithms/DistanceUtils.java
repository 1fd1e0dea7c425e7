package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.MAABB2d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MLine3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.primitive3d.Segment3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Optional;

/**
 * Distance computations between shapes given as triangle iterators.
 */
@ExtensionInterface
public class DistanceUtils {

    /**
     * Above and Below use the vertical order found by the voting verticalDistance; Free,
     * Horizontal and Vertical measure directly.
     */
    public enum DistanceType {
        // free space above.
        Above,

        // free space below.
        Below,

        // free space.
        Free,

        // only horizontal distance
        Horizontal,

        // only vertical distance
        Vertical
    }

    /**
     * The constructor keeps the given vector references without copying. absDist is
     * Double.MAX_VALUE when no vertical pair was found.
     */
    public static class VerticalDistanceInfo {
        private final Vector3d point1;
        private final Vector3d point2;

        private final VerticalDistanceOrder order;

        private final double absDist;

        public Vector3d getP1() { return point1; }
        public Vector3d getP2() { return point2; }
        public VerticalDistanceOrder getOrder() { return order; }
        public double getAbsDist() { return absDist; }

        public VerticalDistanceInfo(Vector3d p1, Vector3d p2, VerticalDistanceOrder order, double absDist) {
            this.point1 = p1;
            this.point2 = p2;
            this.order = order;
            this.absDist = absDist;
        }
    }

    public enum VerticalDistanceOrder {
        /**
         * The first shape is above the second shape.
         */
        FirstAbove,

        /**
         * The second shape is above the first shape.
         */
        SecondAbove,

        /**
         * The relative vertical order of the shapes could not be determined.
         */
        Unclear,
    }

    // Reusable vectors used in countAboveVotes method
    private static final MVector3d firstNormal = MVector3d.create();
    /**
     * Both vectors are shared by every call of countAboveVotes, which writes them before reading.
     * Concurrent calls write the same two objects.
     */
    private static final MVector3d secondNormal = MVector3d.create();


    /**
     * @param firstIterator triangle iterator of the first shape.
     * @param secondIterator triangle iterator of the second shape.
     * @param firstPoint vector that will be set to one point of the distance calculation.
     * @param secondPoint vector that will be set to another point of the distance calculation.
     * @param distanceType distance type to use.
     * @return the minimum distance between the shapes with given distance type. Returns Double.MAX_VALUE
     *         if the shapes are free according to the distanceType.
     */
    public static double distance(TriangleIterator firstIterator, TriangleIterator secondIterator,
                                  MVector3d firstPoint, MVector3d secondPoint, DistanceType distanceType) {
        // A null distanceType makes the switch throw NullPointerException before any work is done.
        switch (distanceType) {
            case Free:
                return distance(firstIterator, secondIterator, firstPoint, secondPoint);
            case Horizontal:
                return horizontalDistance(firstIterator, secondIterator, firstPoint, secondPoint);
            case Vertical:
                return verticalDistance(firstIterator, secondIterator, firstPoint, secondPoint);
            // SecondAbove means the second shape lies above the first. Any other order, Unclear
            // included, gives Double.MAX_VALUE and leaves both points unchanged.
            case Above: {
                // The voting variant returns its own vectors, which are copied into the caller's.
                VerticalDistanceInfo info = verticalDistance(firstIterator, secondIterator);
                if (info.getOrder() == VerticalDistanceOrder.SecondAbove) { // second shape is above the first shape.
                    firstPoint.set(info.getP1());
                    secondPoint.set(info.getP2());
                    return info.getAbsDist();
                } else {
                    return Double.MAX_VALUE;
                }
            }
            // Only a FirstAbove order produces a distance here.
            case Below: {
                VerticalDistanceInfo info = verticalDistance(firstIterator, secondIterator);
                if (info.getOrder() == VerticalDistanceOrder.FirstAbove) { // first shape is above the second shape.
                    firstPoint.set(info.getP1());
                    secondPoint.set(info.getP2());
                    return info.getAbsDist();
                } else {
                    return Double.MAX_VALUE;
                }
            }
        }
        // unknown distanceType. Just use free case.
        return distance(firstIterator, secondIterator, firstPoint, secondPoint);
    }

    /**
     * @param firstIterator triangle iterator of the first shape.
     * @param secondIterator triangle iterator of the second shape.
     * @param firstPoint vector that will be set to one point of the distance calculation.
     * @param secondPoint vector that will be set to another point of the distance calculation.
     * @return the minimum distance between the shapes.
     */
    public static double distance(TriangleIterator firstIterator, TriangleIterator secondIterator,
                                  MVector3d firstPoint, MVector3d secondPoint) {

        // 0.0 disables early termination, since no squared distance is negative.
        return distance(firstIterator, secondIterator, firstPoint, secondPoint, 0.0);

    }

    /**
     * @param firstIterator triangle iterator of the first shape.
     * @param secondIterator triangle iterator of the second shape.
     * @param firstPoint vector that will be set to one point of the distance calculation.
     * @param secondPoint vector that will be set to another point of the distance calculation.
     * @param minimaDistance stop distance calculation when the squared minima distance goes below this value. Note,
     *                       the return value when shapes are too close will be set to -1.0.
     * @return the minimum distance between the shapes.
     */
    public static double distance(TriangleIterator firstIterator,
                                  TriangleIterator secondIterator,
                                  MVector3d firstPoint,
                                  MVector3d secondPoint,
                                  double minimaDistance) {

        // 1. Calculate the axis aligned bounding boxes (AaBB) of each triangle and the minima AaBB distance of each
        // triangle pair. If this distance is larger than the current minimum distance, the triangle pair
        // need not be calculated at all.

        TriangleBounds[] firstBBs = collectBounds(firstIterator);
        TriangleBounds[] secondBBs = collectBounds(secondIterator);

        // Minimum distance squared of the shapes
        double minimaDistSquared = Double.MAX_VALUE;

        // minima AaBB distances of each triangle pair.
        // distN2M distance of triangle N in first shape to triangle M in second shape.
        double[] triPairDist = new double[firstIterator.size() * secondIterator.size()];

        int minAABB2TriLoopInd = 0;

        for (int ind1 = 0; ind1 < firstBBs.length; ind1++) {

            // first AABB
            AABB3d aabb3d1 = MAABB3d.create(firstBBs[ind1].lowerBound, firstBBs[ind1].upperBound);


            for (int ind2 = 0; ind2 < secondBBs.length; ind2++) {

                // second AABB
                MAABB3d aabb3d2 = MAABB3d.create(secondBBs[ind2].lowerBound, secondBBs[ind2].upperBound);

                // This is the squared lower bound for the distance of the two triangles, compared
                // with the squared running upper bound.
                double minAABBDist = aabb3d1.getDistanceSquared(aabb3d2);

                // If the minima distance of these AaBB's are larger than the minimum triangle distance, those triangles
                // need not be calculated -> set this triangle pair distance as MAX value to avoid computations.
                if (minAABBDist <= minimaDistSquared) {
                    // A pair kept here may still be skipped in step 2 once minimaDistSquared drops
                    // below its bound.
                    triPairDist[minAABB2TriLoopInd++] = minAABBDist;

                    // The squared diagonal of the union of the bounding boxes is an upper bound of the distance
                    aabb3d2.extend(aabb3d1.getLowerBound());
                    aabb3d2.extend(aabb3d1.getUpperBound());
                    MAABB3d unionBB = aabb3d2;

                    // update the current minima distance
                    minimaDistSquared = Math.min(minimaDistSquared,
                                                 unionBB.getSizeX() * unionBB.getSizeX() +
                                                 unionBB.getSizeY() * unionBB.getSizeY() +
                                                 unionBB.getSizeZ() * unionBB.getSizeZ());

                } else {
                    // Set the distance of this triangle pair as Double.MAX_VALUE to avoid needless computations
                    triPairDist[minAABB2TriLoopInd++] = Double.MAX_VALUE;
                }

                //early termination
                if (minimaDistSquared < minimaDistance) {
                    // minimaDistance is compared with a squared value: to stop below a distance of
                    // 0.1, pass 0.01. Here the compared value is the union upper bound, so this
                    // fires only when the true distance is surely below the threshold. -1.0 is
                    // returned without setting firstPoint or secondPoint.
                    return -1.0;
                }
            }
        }

        MTriangle3d firstTri = MTriangle3d.create();
        MTriangle3d secondTri = MTriangle3d.create();

        // 2. Go through the triangle pairs again to find intersection points of the edges & surfaces
        // and the closest points of the edges and vertices.

        // cross product of the first triangle which is used to make intersection point calculations of rays
        MVector3d firstXProd = null;

        // cross product of the second triangle, calculated for each triangle pair
        MVector3d secondXProd = null;

        // Allocate these vectors from outside the loop. These cannot be used as return values for this method -> just use for hit calculations
        MVector3d p1p2IntersPoint = MVector3d.create(); // intersection point of an edge with the other triangle

        // This must advance exactly as minAABB2TriLoopInd did in step 1.
        int minAABB2TriLoopInd2 = 0; // index to the minima distance between AaBB's pair array
        for (int i = 0; i < firstBBs.length; i++) {

            //early termination
            if (minimaDistSquared <= 0.0) {
                break;
            }

            boolean calcCrossProduct = true;

            // read the first three (triangle) vectors.
            MVector3d p1 = firstBBs[i].vertexA;
            MVector3d p2 = firstBBs[i].vertexB;
            MVector3d p3 = firstBBs[i].vertexC;

            firstTri.setPoints(p1, p2, p3);

            for (int j = 0; j < secondBBs.length; j++) {

                //early termination
                if (minimaDistSquared <= 0.0) {
                    break;
                }

                // The post-increment sits inside the test so that a skipped pair still consumes
                // its slot. Moving it after the continue would shift every later pair onto the
                // wrong bound.
                if (triPairDist[minAABB2TriLoopInd2++] > minimaDistSquared) {
                    // Since the minimum distance between these triangles is already larger than
                    // the current minimum distance, these triangles need not be computed.
                    continue;
                }

                // Calculate first triangle cross products only once for each first triangle.
                if (calcCrossProduct) {
                    // This runs at most once per first triangle, and only when some pair survives
                    // the pruning. Step 3 needs it to project the second triangle's vertices onto
                    // the first.
                    firstXProd = firstTri.getCrossProduct();
                    calcCrossProduct = false;
                }

                // read the second triangle vectors
                MVector3d q1 = secondBBs[j].vertexA;
                MVector3d q2 = secondBBs[j].vertexB;
                MVector3d q3 = secondBBs[j].vertexC;

                // The cross product is not normalized; only its direction matters, because it is
                // used only to build a line.
                secondXProd = MTriangle3d.create(q1, q2, q3).getCrossProduct();

                // intersection points of ray-triangle

                // intersection of first triangle edge 1 with the second triangle
                if (rayTriangleHit(p1, p2, q1, q2, q3, p1p2IntersPoint) == 'i') {
                    minimaDistSquared = 0.0;
                    firstPoint.set(p1p2IntersPoint);
                    secondPoint.set(p1p2IntersPoint);
                    // The break leaves the inner loop, and the check at the top of the outer loop
                    // then ends it too, so both points stay at the contact.
                    break;
                }

                // -> edge 2 of the first triangle
                if (rayTriangleHit(p2, p3, q1, q2, q3, p1p2IntersPoint) == 'i') {
                    minimaDistSquared = 0.0;
                    firstPoint.set(p1p2IntersPoint);
                    secondPoint.set(p1p2IntersPoint);
                    break;
                }

                // -> edge 3 of the first triangle
                if (rayTriangleHit(p3, p1, q1, q2, q3, p1p2IntersPoint) == 'i') {
                    minimaDistSquared = 0.0;
                    firstPoint.set(p1p2IntersPoint);
                    secondPoint.set(p1p2IntersPoint);
                    break;
                }

                // -> edges of the second triangle with the first triangle
                if (rayTriangleHit(q1, q2, p1, p2, p3, p1p2IntersPoint) == 'i') {
                    minimaDistSquared = 0.0;
                    firstPoint.set(p1p2IntersPoint);
                    secondPoint.set(p1p2IntersPoint);
                    break;
                }

                if (rayTriangleHit(q2, q3, p1, p2, p3, p1p2IntersPoint) == 'i') {
                    minimaDistSquared = 0.0;
                    firstPoint.set(p1p2IntersPoint);
                    secondPoint.set(p1p2IntersPoint);
                    break;
                }

                if (rayTriangleHit(q3, q1, p1, p2, p3, p1p2IntersPoint) == 'i') {
                    minimaDistSquared = 0.0;
                    firstPoint.set(p1p2IntersPoint);
                    secondPoint.set(p1p2IntersPoint);
                    break;
                }

                // cannot find intersection points? Solve the segment-to-segment distances of all edge pairs.
                minimaDistSquared = segmentDistance(p3, p1, q3, q1, firstPoint, secondPoint,
                           segmentDistance(p3, p1, q2, q3, firstPoint, secondPoint,
                               segmentDistance(p3, p1, q1, q2, firstPoint, secondPoint,
                                   segmentDistance(p2, p3, q3, q1, firstPoint, secondPoint,
                                       segmentDistance(p2, p3, q2, q3, firstPoint, secondPoint,
                                           segmentDistance(p2, p3, q1, q2, firstPoint, secondPoint,
                                               segmentDistance(p1, p2, q3, q1, firstPoint, secondPoint,
                                                   segmentDistance(p1, p2, q2, q3, firstPoint, secondPoint,
                                                       segmentDistance(p1, p2, q1, q2, firstPoint, secondPoint, minimaDistSquared)))))))));


                // 3. Compute the closest point pairs involving the 3 vertices of the first triangle and the surface
                // of the second triangle and the 3 vertices of the second triangle and the surface of the first triangle

                // compute projected line-to-plane distances
                MTriangle3d secondTriangle = MTriangle3d.create(q1, q2, q3);

                // p1 and p1 + secondXProd span the line through p1 along the second triangle's
                // cross product. A point where it meets the triangle is the perpendicular
                // projection of p1.
                MVector3d endPoint = MVector3d.create(p1);
                endPoint.add(secondXProd);
                Optional<Vector3d> p1Projection = secondTriangle.getIntersectionPoint(MLine3d.create(p1, endPoint));
                if (p1Projection.isPresent()) {
                    p1p2IntersPoint.set(p1Projection.get());

                    double dist = p1.getDistanceSquared(p1p2IntersPoint);

                    // This uses <=, unlike segmentDistance's <, so on a tie a vertex-to-face pair
                    // replaces an edge-to-edge pair.
                    if (dist <= minimaDistSquared) {
                        minimaDistSquared = dist;
                        firstPoint.set(p1);
                        secondPoint.set(p1p2IntersPoint);
                    }
                }

                endPoint.set(p2);
                endPoint.add(secondXProd);
                Optional<Vector3d> p2Projection = secondTriangle.getIntersectionPoint(MLine3d.create(p2, endPoint));
                if (p2Projection.isPresent()) {
                    p1p2IntersPoint.set(p2Projection.get());

                    double dist = p2.getDistanceSquared(p1p2IntersPoint);

                    if (dist <= minimaDistSquared) {
                        minimaDistSquared = dist;
                        firstPoint.set(p2);
                        secondPoint.set(p1p2IntersPoint);
                    }
                }

                endPoint.set(p3);
                endPoint.add(secondXProd);
                Optional<Vector3d> p3Projection = secondTriangle.getIntersectionPoint(MLine3d.create(p3, endPoint));
                if (p3Projection.isPresent()) {
                    p1p2IntersPoint.set(p3Projection.get());

                    double dist = p3.getDistanceSquared(p1p2IntersPoint);
                    if (dist <= minimaDistSquared) {
                        minimaDistSquared = dist;
                        firstPoint.set(p3);
                        secondPoint.set(p1p2IntersPoint);
                    }
                }

                // The object is reused for the first triangle. From here on secondTriangle holds
                // p1, p2, p3, and firstXProd is its cross product.
                secondTriangle.setPoints(p1, p2, p3);

                // For the second triangle's vertices, firstPoint is set to the q vertex and
                // secondPoint to the point on the first triangle. In these three cases firstPoint
                // therefore lies on the second shape.
                endPoint.set(q1);
                endPoint.add(firstXProd);
                Optional<Vector3d> q1Projection = secondTriangle.getIntersectionPoint(MLine3d.create(q1, endPoint));
                if (q1Projection.isPresent()) {
                    p1p2IntersPoint.set(q1Projection.get());

                    double dist = q1.getDistanceSquared(p1p2IntersPoint);
                    if (dist <= minimaDistSquared) {
                        minimaDistSquared = dist;
                        firstPoint.set(q1);
                        secondPoint.set(p1p2IntersPoint);
                    }
                }

                endPoint.set(q2);
                endPoint.add(firstXProd);
                Optional<Vector3d> q2Projection = secondTriangle.getIntersectionPoint(MLine3d.create(q2, endPoint));
                if (q2Projection.isPresent()) {
                    p1p2IntersPoint.set(q2Projection.get());

                    double dist = q2.getDistanceSquared(p1p2IntersPoint);
                    if (dist <= minimaDistSquared) {
                        minimaDistSquared = dist;
                        firstPoint.set(q2);
                        secondPoint.set(p1p2IntersPoint);
                    }
                }

                endPoint.set(q3);
                endPoint.add(firstXProd);
                Optional<Vector3d> q3Projection = secondTriangle.getIntersectionPoint(MLine3d.create(q3, endPoint));
                if (q3Projection.isPresent()) {
                    p1p2IntersPoint.set(q3Projection.get());

                    double dist = q3.getDistanceSquared(p1p2IntersPoint);
                    if (dist <= minimaDistSquared) {
                        minimaDistSquared = dist;
                        firstPoint.set(q3);
                        secondPoint.set(p1p2IntersPoint);
                    }
                }

                //early termination
                if (minimaDistSquared < minimaDistance) {
                    // This is the same squared comparison; here minimaDistSquared is an exact
                    // candidate. firstPoint and secondPoint hold the last recorded pair.
                    return -1.0;
                }
            }
        }

        // If either shape is empty, no pair is examined and the result is
        // Math.sqrt(Double.MAX_VALUE), about 1.34e154, with both points untouched.
        return Math.sqrt(minimaDistSquared);
    }

    /**
     * Solve the segment to segment distance.
     *
     * @return the squared length of the shortest segment between the segments if it is shorter than minSqDist,
     *         in which case firstPoint and secondPoint are set to its end points. Otherwise minSqDist.
     */
    private static double segmentDistance(Vector3d v1,
                                          Vector3d v2,
                                          Vector3d w1,
                                          Vector3d w2,
                                          MVector3d firstPoint,
                                          MVector3d secondPoint,
                                          double minSqDist) {
        Segment3d seg12 = Segment3d.getShortestSegmentBetweenSegments(MSegment3d.create(v1, v2), MSegment3d.create(w1, w2));
        double sqDist = seg12.lengthSquared();
        // The comparison is strict <, so for equal lengths the points from the earlier call stay.
        if (sqDist < minSqDist) {
            minSqDist = sqDist;
            firstPoint.set(seg12.getStartPoint());
            secondPoint.set(seg12.getEndPoint());
        }
        return minSqDist;
    }

    /**
     * @param firstIterator triangle iterator of the first shape.
     * @param secondIterator triangle iterator of the second shape.
     * @param firstPoint vector that will be set to one point of the distance calculation.
     * @param secondPoint vector that will be set to another point of the distance calculation.
     * @return the minimum positive vertical distance between the shapes. Returns Double.MAX_VALUE if no vertical
     *         distance can be determined.
     */
    public static double verticalDistance(TriangleIterator firstIterator, TriangleIterator secondIterator,
                                          MVector3d firstPoint, MVector3d secondPoint) {

        // 0. First collect triangle bounds.
        TriangleBounds[] firstBBs = collectBounds(firstIterator);
        TriangleBounds[] secondBBs = collectBounds(secondIterator);

        // This is the same row-major layout as in distance. Here the values are plain vertical
        // gaps, not squared, to match minDist.
        double[] triPairDist = new double[firstIterator.size() * secondIterator.size()];

        int bbPairIdx = 0;

        // 0. Collect minimum AABB-to-AABB vertical distances between triangle pairs. Pairs without horizontal
        // intersection get Double.MAX_VALUE.

        MAABB2d ab2dA = MAABB2d.create(MVector2d.create(), MVector2d.create());
        MAABB2d ab2dB = MAABB2d.create(MVector2d.create(), MVector2d.create());
        for (int ia = 0; ia < firstBBs.length; ++ia) {
            Vector3d minPointA = firstBBs[ia].lowerBound;
            Vector3d maxPointA = firstBBs[ia].upperBound;
            ab2dA.set(minPointA.to2dVector(), maxPointA.to2dVector());
            for (int ib = 0; ib < secondBBs.length; ++ib) {
                Vector3d minPointB = secondBBs[ib].lowerBound;
                Vector3d maxPointB = secondBBs[ib].upperBound;
                ab2dB.set(minPointB.to2dVector(), maxPointB.to2dVector());
                // Triangles whose XY boxes do not overlap get Double.MAX_VALUE. They are skipped
                // only once some candidate has lowered minDist.
                if (ab2dA.intersects(ab2dB)) {
                    // This is the gap between the Z ranges, or 0 when they overlap. Example: [0,1]
                    // and [3,5] give max(0,3) − min(1,5) = 2; [0,4] and [3,5] give 3 − 4 = −1,
                    // clamped to 0.
                    double minimaAABBDist = Math.max(0.0, Math.max(minPointA.getZ(), minPointB.getZ()) -
                                                          Math.min(maxPointA.getZ(), maxPointB.getZ()));
                    triPairDist[bbPairIdx++] = minimaAABBDist;
                } else {
                    // horizontally no intersection
                    triPairDist[bbPairIdx++] = Double.MAX_VALUE;
                }
            }
        }

        // 1. Go through the triangle pairs to find intersections and vertical distances.

        MVector3d intersectionPoint = MVector3d.create(); // segment intersection point
        MVector3d projectionPoint = MVector3d.create(); // projection point

        // A line from a vertex to vertex + (0,0,1) is vertical, so the hit is the point of the
        // other triangle straight above or below the vertex; both directions count.
        MVector3d upDirection = MVector3d.create(0.0f, 0.0f, 1.0f);

        boolean intFound = false;
        double minDist = Double.MAX_VALUE;
        int minAABB2TriLoopInd = 0; // index to the minima distance between AaBB's pair array

        // The minDist > 0.0 condition ends both loops after a contact; the inner breaks alone
        // would leave only the inner loop.
        for(int i = 0; i < firstBBs.length && minDist > 0.0; ++i) {
            // read the first three (triangle) vectors of the first triangle.
            MVector3d p1 = firstBBs[i].vertexA;
            MVector3d p2 = firstBBs[i].vertexB;
            MVector3d p3 = firstBBs[i].vertexC;

            for(int j = 0; j < secondBBs.length && minDist > 0.0; ++j) {
                // If the minima distance between these AaBB's is larger than the current minimum triangle distance, then
                // this triangle pair need not be calculated -> continue.
                if(triPairDist[minAABB2TriLoopInd++] > minDist) {
                    continue;
                }

                // read the second three (triangle) vectors of the second triangle.
                MVector3d q1 = secondBBs[j].vertexA;
                MVector3d q2 = secondBBs[j].vertexB;
                MVector3d q3 = secondBBs[j].vertexC;

                // edges of the first triangle against the second triangle
                if(rayTriangleHit(p1, p2, q1, q2, q3, intersectionPoint) == 'i') {
                    minDist = 0.0;
                    firstPoint.set(intersectionPoint);
                    secondPoint.set(intersectionPoint);
                    break;
                }

                if(rayTriangleHit(p2, p3, q1, q2, q3, intersectionPoint) == 'i') {
                    minDist = 0.0;
                    firstPoint.set(intersectionPoint);
                    secondPoint.set(intersectionPoint);
                    break;
                }

                if(rayTriangleHit(p3, p1, q1, q2, q3, intersectionPoint) == 'i') {
                    minDist = 0.0;
                    firstPoint.set(intersectionPoint);
                    secondPoint.set(intersectionPoint);
                    break;
                }

                // edges of the second triangle against the first triangle
                if(rayTriangleHit(q1, q2, p1, p2, p3, intersectionPoint) == 'i') {
                    minDist = 0.0;
                    firstPoint.set(intersectionPoint);
                    secondPoint.set(intersectionPoint);
                    break;
                }

                if(rayTriangleHit(q2, q3, p1, p2, p3, intersectionPoint) == 'i') {
                    minDist = 0.0;
                    firstPoint.set(intersectionPoint);
                    secondPoint.set(intersectionPoint);
                    break;
                }

                if(rayTriangleHit(q3, q1, p1, p2, p3, intersectionPoint) == 'i') {
                    minDist = 0.0;
                    firstPoint.set(intersectionPoint);
                    secondPoint.set(intersectionPoint);
                    break;
                }

                // check the nine intersections of horizontally projected edges.
                if (XYProjectedSegmIntersection(p1, p2, q1, q2, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    // <= lets a later candidate with an equal distance replace the points.
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p1, p2, q2, q3, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p1, p2, q3, q1, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p2, p3, q1, q2, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p2, p3, q2, q3, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p2, p3, q3, q1, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p3, p1, q1, q2, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p3, p1, q2, q3, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                if (XYProjectedSegmIntersection(p3, p1, q3, q1, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                    }
                }

                // project the vertices of each triangle vertically onto the other triangle.

                MTriangle3d tri2 = MTriangle3d.create(q1, q2, q3);

                MVector3d endPoint = MVector3d.create(p1);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnDownProjection = tri2.getIntersectionPoint(MLine3d.create(p1, endPoint));
                if (drawnDownProjection.isPresent()) {
                    projectionPoint.set(drawnDownProjection.get());
                    double dist = Math.abs(p1.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(p1);
                        secondPoint.set(projectionPoint);
                    }
                }

                endPoint.set(p2);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnDownProjection2 = tri2.getIntersectionPoint(MLine3d.create(p2, endPoint));
                if (drawnDownProjection2.isPresent()) {
                    projectionPoint.set(drawnDownProjection2.get());
                    double dist = Math.abs(p2.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(p2);
                        secondPoint.set(projectionPoint);
                    }
                }

                endPoint.set(p3);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnDownProjection3 = tri2.getIntersectionPoint(MLine3d.create(p3, endPoint));
                if (drawnDownProjection3.isPresent()) {
                    projectionPoint.set(drawnDownProjection3.get());
                    double dist = Math.abs(p3.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(p3);
                        secondPoint.set(projectionPoint);
                    }
                }

                MTriangle3d tri1 = MTriangle3d.create(p1, p2, p3);

                endPoint.set(q1);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnUpProjection = tri1.getIntersectionPoint(MLine3d.create(q1, endPoint));
                if (drawnUpProjection.isPresent()) {
                    projectionPoint.set(drawnUpProjection.get());
                    double dist = Math.abs(q1.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        // For the second triangle's vertices, the projection goes to firstPoint,
                        // so firstPoint stays on the first shape.
                        firstPoint.set(projectionPoint);
                        secondPoint.set(q1);
                    }
                }

                endPoint.set(q2);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnUpProjection2 = tri1.getIntersectionPoint(MLine3d.create(q2, endPoint));
                if (drawnUpProjection2.isPresent()) {
                    projectionPoint.set(drawnUpProjection2.get());
                    double dist = Math.abs(q2.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(projectionPoint);
                        secondPoint.set(q2);
                    }
                }

                endPoint.set(q3);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnUpProjection3 = tri1.getIntersectionPoint(MLine3d.create(q3, endPoint));
                if (drawnUpProjection3.isPresent()) {
                    projectionPoint.set(drawnUpProjection3.get());
                    double dist = Math.abs(q3.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(projectionPoint);
                        secondPoint.set(q3);
                    }
                }

            }
        }

        return (intFound || minDist == 0.0 ? minDist : Double.MAX_VALUE);

    }

    /**
     * Intersects the segments p1-p2 and q1-q2 projected to the XY-plane.
     *
     * @return true if the projected segments intersect. Then i1 is set to the intersection point on the first
     *         segment and i2 to the point on the second segment with the same X and Y.
     */
    private static boolean XYProjectedSegmIntersection(Vector3d p1,
                                                       Vector3d p2,
                                                       Vector3d q1,
                                                       Vector3d q2,
                                                       MVector3d i1,
                                                       MVector3d i2) {
        // Line-line intersection in XY-plane

        // Denominator, if too near to zero, then segment is parallel to first segment.
        double denominator = p1.getX() * (q2.getY() - q1.getY()) +
                             p2.getX() * (q1.getY() - q2.getY()) +
                             q2.getX() * (p2.getY() - p1.getY()) +
                             q1.getX() * (p1.getY() - p2.getY());
        // The denominator equals −((p2 − p1) × (q2 − q1)) in XY, which is zero for parallel
        // projections. The tolerance is absolute and scales with the product of the edge lengths:
        // two crossing edges of length 1e-3 give at most 1e-6 and are treated as parallel.
        if (denominator > -1.e-6 && denominator < 1.e-6) {
            return false;
        }
        // Example: p1 (0,0), p2 (2,0), q1 (1,−1), q2 (1,1) give denominator −4, t = −2 / −4 = 0.5
        // and u = −2 / −4 = 0.5, which is the crossing at (1,0).
        double t = (p1.getX() * (q2.getY() - q1.getY()) +
                    q1.getX() * (p1.getY() - q2.getY()) +
                    q2.getX() * (q1.getY() - p1.getY())) / denominator;
        // Parameters up to 1e-6 outside [0,1] still count, so segments that meet at an end point
        // intersect despite rounding.
        if (t < -1.e-6 || t > 1.000001) {
            // t not from unit line segment [0,1]
            return false;
        }
        double u = -(p1.getX() * (q1.getY() - p2.getY()) +
                     p2.getX() * (p1.getY() - q1.getY()) +
                     q1.getX() * (p2.getY() - p1.getY())) / denominator;
        if (u < -1.e-6 || u > 1.000001) {
            // u not from unit line segment [0,1]
            return false;
        }
        // t and u unit line segment parameters defines the intersection point of the segments

        if (i1 != null && i2 != null) {
            // Set intersection point on both segments
            i1.setX(p1.getX() + t * (p2.getX() - p1.getX()));
            i1.setY(p1.getY() + t * (p2.getY() - p1.getY()));
            i1.setZ(p1.getZ() + t * (p2.getZ() - p1.getZ()));
            // i2 copies the X and Y of i1, so the pair is exactly vertical; only its Z comes from
            // the second segment, at parameter u.
            i2.setX(i1.getX());
            i2.setY(i1.getY());
            i2.setZ(q1.getZ() + u * (q2.getZ() - q1.getZ()));
        }
        return true;
    }


    /**
     * Clips both segments to their common Z range (widened by a small tolerance) and finds the closest points
     * of the clipped segments.
     *
     * @param p1   from point of the first segment
     * @param p2   to point of the first segment
     * @param q1   from point of the second segment
     * @param q2   to point of the second segment
     * @param i1   set to the resulting point on the first segment
     * @param i2   set to the resulting point on the second segment
     *
     * @return true if the Z ranges of the segments overlap within the tolerance.
     */
    private static boolean overlapSegmentsInZ(Vector3d p1,
                                              Vector3d p2,
                                              Vector3d q1,
                                              Vector3d q2,
                                              MVector3d i1,
                                              MVector3d i2) {
        // The overlap test below repeats this value as the literal 1e-4. The two must stay equal,
        // or the clip divisions further down may divide by zero.
        double zThresh = 1.e-4;

        // fix the order of pzMin<->pzMax, qzMin<->qzMax
        if (p1.getZ() > p2.getZ()) {
            Vector3d temp = p1;
            p1 = p2;
            p2 = temp;
        }
        if (q1.getZ() > q2.getZ()) {
            Vector3d temp = q1;
            q1 = q2;
            q2 = temp;
        }

        // fast exit, no Z-range overlap. A gap below the threshold still counts as overlapping.
        if (p1.getZ() > q2.getZ() + 1.e-4 || p2.getZ() < q1.getZ() - 1.e-4) {
            return false;
        }

        // common Z range, widened by the threshold
        double zMin = Math.max(p1.getZ(), q1.getZ());
        zMin -= zThresh;
        double zMax = Math.min(p2.getZ(), q2.getZ());
        zMax += zThresh;

        // Clip the segments being partially outside of the range [zMin, zMax]
        // Each segment gets two temp points
        MVector3d p1t = MVector3d.create(p1);
        MVector3d p2t = MVector3d.create(p2);
        // This branch runs only when q1.z > p1.z + 1e-4, and the overlap test then gives p2.z >
        // p1.z, so the division is by a positive value. The same holds for the other three clips.
        // In the example above, p is cut to the parameters 0.39999 and 0.60001, and q stays whole.
        if (zMin > p1.getZ()) {
            p1t.set(p1);
            p1t.interpolate(p2,(zMin - p1.getZ()) / (p2.getZ() - p1.getZ()));
        }
        if (zMax < p2.getZ()) {
            p2t.set(p1);
            p2t.interpolate(p2, (zMax - p1.getZ()) / (p2.getZ() - p1.getZ()));
        }

        MVector3d q1t = MVector3d.create(q1);
        MVector3d q2t = MVector3d.create(q2);
        if (zMin > q1.getZ()) {
            q1t.set(q1);
            q1t.interpolate(q2,(zMin - q1.getZ()) / (q2.getZ() - q1.getZ()));
        }
        if (zMax < q2.getZ()) {
            q2t.set(q1);
            q2t.interpolate(q2, (zMax - q1.getZ()) / (q2.getZ() - q1.getZ()));
        }

        MSegment3d s1s2 = Segment3d.getShortestSegmentBetweenSegments(MSegment3d.create(p1t, p2t), MSegment3d.create(q1t, q2t));
        double minlen = s1s2.length();
        i1.set(s1s2.getStartPoint());
        i2.set(s1s2.getEndPoint());
        // If the closest points are at different heights, take points at the same relative height on both segments
        if (minlen > 0.0
            && Math.abs(i1.getZ() - i2.getZ()) > 1.e-4
            && zMin < zMax) {
            // relative height of the middle of the shortest segment in the range [zMin, zMax]
            double ratio = (0.5 * (i1.getZ() + i2.getZ()) - zMin) / (zMax - zMin);
            // Then find the points of the clipped segments by this ratio
            i1.set(p1t);
            // The pair is recomputed only when the closest points differ by more than 1e-4 in Z.
            // Clipped segments that both span about [zMin, zMax] then give points at nearly equal
            // height.
            i1.interpolate(p2t, ratio);
            i2.set(q1t);
            i2.interpolate(q2t, ratio);
        }
        return true;
    }


    /**
     * Note, the resulting points are not vertical to each other!
     *
     * @return the minimum positive horizontal distance between the shapes. Returns Double.MAX_VALUE if no horizontal
     * distance can be determined.
     */
    public static double horizontalDistance(TriangleIterator firstIterator, TriangleIterator secondIterator,
                                            MVector3d p, MVector3d q) {

        // 0. First collect triangle bounds.
        TriangleBounds[] aBoxes = collectBounds(firstIterator);
        TriangleBounds[] bBoxes = collectBounds(secondIterator);

        // Reusable result points of the segment overlap tests.
        MVector3d PInInt = MVector3d.create();
        MVector3d PInOut = MVector3d.create();

        // 1. Go through the triangle pairs to find intersections and horizontal distances.

        MVector3d verticalDirection = MVector3d.create(0.f, 0.f, 1.f);

        MVector3d trianglePlaneIntersection = MVector3d.create(); // segment intersection point
        MVector3d recordedHitPoint = MVector3d.create(); // hit point of a vertex projected to the other triangle

        // This is a squared XY distance; Z differences never add to it.
        double minDist2 = Double.MAX_VALUE;

        // iterate through the first bounding boxes
        for (int i = 0; i < aBoxes.length && minDist2 > 0.0; i++) {

            TriangleBounds box = aBoxes[i];

            //  A boxes min point
            Vector3d APMin = box.lowerBound;
            //  A boxes max point
            Vector3d APMax = box.upperBound;

            // read the first three (triangle) vectors.
            MVector3d AP1 = box.vertexA;
            MVector3d AP2 = box.vertexB;
            MVector3d AP3 = box.vertexC;

            // Second triangle loop, check for hits and shapes overlapping in z
            for (int j = 0; j < bBoxes.length && minDist2 > 0.0; j++) {

                // read the second boxes min and max vectors to test the overlap of the boxes in z.
                Vector3d BPMin = bBoxes[j].lowerBound;
                Vector3d BPMax = bBoxes[j].upperBound;

                // This uses the same 1e-4 tolerance as overlapSegmentsInZ. No distance bound
                // prunes pairs here, so every pair that overlaps in Z is examined.
                if (APMin.getZ() > BPMax.getZ() + 1.e-4 || BPMin.getZ() > APMax.getZ() + 1.e-4) {

                    // no overlap in z
                    continue;
                }

                // read the second three (triangle) vectors.
                MVector3d BP1 = bBoxes[j].vertexA;
                MVector3d BP2 = bBoxes[j].vertexB;
                MVector3d BP3 = bBoxes[j].vertexC;

                // edges of the first triangle against the second triangle
                if (rayTriangleHit(AP1, AP2, BP1, BP2, BP3, trianglePlaneIntersection) == 'i') {
                    minDist2 = 0.0;
                    p.set(trianglePlaneIntersection);
                    q.set(trianglePlaneIntersection);
                    break;
                }

                if (rayTriangleHit(AP2, AP3, BP1, BP2, BP3, trianglePlaneIntersection) == 'i') {

                    minDist2 = 0.0;
                    p.set(trianglePlaneIntersection);
                    q.set(trianglePlaneIntersection);
                    break;
                }

                if (rayTriangleHit(AP3, AP1, BP1, BP2, BP3, trianglePlaneIntersection) == 'i') {
                    minDist2 = 0.0;
                    p.set(trianglePlaneIntersection);
                    q.set(trianglePlaneIntersection);
                    break;
                }

                // edges of the second triangle against the first triangle
                if (rayTriangleHit(BP1, BP2, AP1, AP2, AP3, trianglePlaneIntersection) == 'i') {
                    minDist2 = 0.0;
                    p.set(trianglePlaneIntersection);
                    q.set(trianglePlaneIntersection);
                    break;
                }

                if (rayTriangleHit(BP2, BP3, AP1, AP2, AP3, trianglePlaneIntersection) == 'i') {
                    minDist2 = 0.0;
                    p.set(trianglePlaneIntersection);
                    q.set(trianglePlaneIntersection);
                    break;
                }

                if (rayTriangleHit(BP3, BP1, AP1, AP2, AP3, trianglePlaneIntersection) == 'i') {
                    minDist2 = 0.0;
                    p.set(trianglePlaneIntersection);
                    q.set(trianglePlaneIntersection);
                    break;
                }


                // Now only look at segment-segment pairs overlapping in z.

                if (overlapSegmentsInZ(AP1, AP2, BP1, BP2, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }

                if (overlapSegmentsInZ(AP1, AP2, BP2, BP3, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }

                if (overlapSegmentsInZ(AP1, AP2, BP3, BP1, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }


                if (overlapSegmentsInZ(AP2, AP3, BP1, BP2, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }

                if (overlapSegmentsInZ(AP2, AP3, BP2, BP3, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }

                if (overlapSegmentsInZ(AP2, AP3, BP3, BP1, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }


                if (overlapSegmentsInZ(AP3, AP1, BP1, BP2, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }

                if (overlapSegmentsInZ(AP3, AP1, BP2, BP3, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }

                if (overlapSegmentsInZ(AP3, AP1, BP3, BP1, PInInt, PInOut)) {
                    double dist2 = squaredDistanceXY(PInInt, PInOut);
                    if (dist2 < minDist2) {
                        minDist2 = dist2;
                        p.set(PInInt);
                        q.set(PInOut);
                    }
                }


                // Project triangle vertices to the other triangle.
                if (PlaneUtils.pointTriangleOnPlaneDistance(AP1, verticalDirection, BP1, BP2, BP3, recordedHitPoint)) {
                    double dist2 = squaredDistanceXY(AP1, recordedHitPoint);
                    // <= lets a vertex projection replace a segment pair of equal distance.
                    if (dist2 <= minDist2) {
                        minDist2 = dist2;
                        p.set(AP1);
                        q.set(recordedHitPoint);
                    }
                }

                if (PlaneUtils.pointTriangleOnPlaneDistance(AP2, verticalDirection, BP1, BP2, BP3, recordedHitPoint)) {

                    double dist2 = squaredDistanceXY(AP2, recordedHitPoint);
                    if (dist2 <= minDist2) {
                        minDist2 = dist2;
                        p.set(AP2);
                        q.set(recordedHitPoint);
                    }
                }

                if (PlaneUtils.pointTriangleOnPlaneDistance(AP3, verticalDirection, BP1, BP2, BP3, recordedHitPoint)) {
                    double dist2 = squaredDistanceXY(AP3, recordedHitPoint);
                    if (dist2 <= minDist2) {
                        minDist2 = dist2;
                        p.set(AP3);
                        q.set(recordedHitPoint);
                    }
                }

                if (PlaneUtils.pointTriangleOnPlaneDistance(BP1, verticalDirection, AP1, AP2, AP3, recordedHitPoint)) {
                    double dist2 = squaredDistanceXY(BP1, recordedHitPoint);
                    if (dist2 <= minDist2) {
                        minDist2 = dist2;
                        // Here p receives the second shape's vertex and q the point on the first
                        // triangle, the reverse of the cases above.
                        p.set(BP1);
                        q.set(recordedHitPoint);
                    }
                }

                if (PlaneUtils.pointTriangleOnPlaneDistance(BP2, verticalDirection, AP1, AP2, AP3, recordedHitPoint)) {
                    double dist2 = squaredDistanceXY(BP2, recordedHitPoint);
                    if (dist2 <= minDist2) {
                        minDist2 = dist2;
                        p.set(BP2);
                        q.set(recordedHitPoint);
                    }
                }

                if (PlaneUtils.pointTriangleOnPlaneDistance(BP3, verticalDirection, AP1, AP2, AP3, recordedHitPoint)) {
                    double dist2 = squaredDistanceXY(BP3, recordedHitPoint);
                    if (dist2 <= minDist2) {
                        minDist2 = dist2;
                        p.set(BP3);
                        q.set(recordedHitPoint);
                    }
                }
            }
        }
        // With no pair overlapping in Z, or with an empty shape, the result is Double.MAX_VALUE
        // and p and q are untouched.
        return (minDist2 < Double.MAX_VALUE ? Math.sqrt(minDist2) : Double.MAX_VALUE);

    }

    /**
     * @return the objects vertical order and a minimum positive vertical distance between the shapes.
     */
    public static VerticalDistanceInfo verticalDistance(TriangleIterator firstIterator, TriangleIterator secondIterator) {

        // cntAbove counts votes that the first shape is above the second; cntBelow counts votes
        // that the second is above the first. Each candidate asks countAboveVotes both ways, with
        // the arguments swapped.
        int cntAbove = 0;
        int cntBelow = 0;
        // 0. First collect triangle bounds.
        TriangleBounds[] firstBBs = collectBounds(firstIterator);
        TriangleBounds[] secondBBs = collectBounds(secondIterator);

        double[] triPairDist = new double[firstIterator.size() * secondIterator.size()];

        int bbPairIdx = 0;

        // 0. Collect minimum AABB-to-AABB vertical distances between triangle pairs. Pairs without horizontal
        // intersection get Double.MAX_VALUE.

        MAABB2d ab2dA = MAABB2d.create(MVector2d.create(), MVector2d.create());
        MAABB2d ab2dB = MAABB2d.create(MVector2d.create(), MVector2d.create());
        for (int ia = 0; ia < firstBBs.length; ++ia) {
            Vector3d minPointA = firstBBs[ia].lowerBound;
            Vector3d maxPointA = firstBBs[ia].upperBound;
            ab2dA.set(minPointA.to2dVector(), maxPointA.to2dVector());
            for (int ib = 0; ib < secondBBs.length; ++ib) {
                Vector3d minPointB = secondBBs[ib].lowerBound;
                Vector3d maxPointB = secondBBs[ib].upperBound;
                ab2dB.set(minPointB.to2dVector(), maxPointB.to2dVector());
                if (ab2dA.intersects(ab2dB)) {
                    double minimaAABBDist = Math.max(0.0, Math.max(minPointA.getZ(), minPointB.getZ()) -
                                                          Math.min(maxPointA.getZ(), maxPointB.getZ()));
                    triPairDist[bbPairIdx++] = minimaAABBDist;
                } else {
                    // horizontally no intersection
                    triPairDist[bbPairIdx++] = Double.MAX_VALUE;
                }
            }
        }

        // 1. Go through the triangle pairs to find intersections and vertical distances.

        MVector3d firstPoint = MVector3d.create();
        // These are new vectors on each call. The returned VerticalDistanceInfo keeps these
        // references, so results of separate calls never share vectors.
        MVector3d secondPoint = MVector3d.create();
        MVector3d intersectionPoint = MVector3d.create(); // segment intersection point
        MVector3d projectionPoint = MVector3d.create(); // projection point

        MVector3d upDirection = MVector3d.create(0.0f, 0.0f, 1.0f);

        boolean intFound = false;
        double minDist = Double.MAX_VALUE;
        int minAABB2TriLoopInd = 0; // index to the minima distance between AaBB's pair array

        for(int i = 0; i < firstBBs.length && minDist > 0.0; ++i) {
            // read the first three (triangle) vectors of the first triangle.
            MVector3d p1 = firstBBs[i].vertexA;
            MVector3d p2 = firstBBs[i].vertexB;
            MVector3d p3 = firstBBs[i].vertexC;

            for(int j = 0; j < secondBBs.length && minDist > 0.0; ++j) {
                // If the minima distance between these AaBB's is larger than the current minimum triangle distance, then
                // this triangle pair need not be calculated -> continue.
                if(triPairDist[minAABB2TriLoopInd++] > minDist) {
                    continue;
                }

                // read the second three (triangle) vectors of the second triangle.
                MVector3d q1 = secondBBs[j].vertexA;
                MVector3d q2 = secondBBs[j].vertexB;
                MVector3d q3 = secondBBs[j].vertexC;

                // edges of the first triangle against the second triangle
                if(rayTriangleHit(p1, p2, q1, q2, q3, intersectionPoint) == 'i') {
                    // If the hit is at a vertex of the edge, only count the votes of the order instead of
                    // returning zero distance. This avoids false contacts between vertices of neighbor shapes like:
                    //   ||
                    //   /\
                    //   ||
                    if (p1.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        // A squared distance below 1e-8 means the hit lies within 1e-4 of the
                        // vertex. At such a point the two Z values nearly coincide, so the
                        // facing-normals rule in countAboveVotes decides the vote. After voting,
                        // the remaining tests for this pair still run.
                        cntAbove += countAboveVotes(p1, intersectionPoint, p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(intersectionPoint, p1,  q1,q2,q3,  p1,p2,p3);
                    } else if (p2.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntAbove += countAboveVotes(p2, intersectionPoint, p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(intersectionPoint, p2,  q1,q2,q3,  p1,p2,p3);
                    } else {
                        intFound = true;
                        // Non-vertex point. Return zero.
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(intersectionPoint);
                        minDist = 0.0;
                        break;
                    }
                }

                if(rayTriangleHit(p2, p3, q1, q2, q3, intersectionPoint) == 'i') {
                    if (p2.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntAbove += countAboveVotes(p2, intersectionPoint, p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(intersectionPoint, p2,  q1,q2,q3,  p1,p2,p3);
                    } else if (p3.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntAbove += countAboveVotes(p3, intersectionPoint, p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(intersectionPoint, p3,  q1,q2,q3,  p1,p2,p3);
                    } else {
                        intFound = true;
                        // Non-vertex point. Return zero.
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(intersectionPoint);
                        minDist = 0.0;
                        break;
                    }
                }

                if(rayTriangleHit(p3, p1, q1, q2, q3, intersectionPoint) == 'i') {
                    if (p3.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntAbove += countAboveVotes(p3, intersectionPoint, p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(intersectionPoint, p3,  q1,q2,q3,  p1,p2,p3);
                    } else if (p1.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntAbove += countAboveVotes(p1, intersectionPoint, p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(intersectionPoint, p1,  q1,q2,q3,  p1,p2,p3);
                    } else {
                        intFound = true;
                        // Non-vertex point. Return zero.
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(intersectionPoint);
                        minDist = 0.0;
                        break;
                    }
                }

                // edges of the second triangle against the first triangle
                if(rayTriangleHit(q1, q2, p1, p2, p3, intersectionPoint) == 'i') {
                    if (q1.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        // Here the edge belongs to the second shape, so the vote about the vertex
                        // goes to cntBelow and the reverse one to cntAbove.
                        cntBelow += countAboveVotes(q1, intersectionPoint, q1,q2,q3,  p1,p2,p3);
                        cntAbove += countAboveVotes(intersectionPoint, q1,  p1,p2,p3,  q1,q2,q3);
                    } else if (q2.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntBelow += countAboveVotes(q2, intersectionPoint, q1,q2,q3,  p1,p2,p3);
                        cntAbove += countAboveVotes(intersectionPoint, q2,  p1,p2,p3,  q1,q2,q3);
                    } else {
                        intFound = true;
                        // Non-vertex point. Return zero.
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(intersectionPoint);
                        minDist = 0.0;
                        break;
                    }
                }

                if(rayTriangleHit(q2, q3, p1, p2, p3, intersectionPoint) == 'i') {
                    if (q2.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntBelow += countAboveVotes(q2, intersectionPoint, q1,q2,q3,  p1,p2,p3);
                        cntAbove += countAboveVotes(intersectionPoint, q2,  p1,p2,p3,  q1,q2,q3);
                    } else if (q3.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntBelow += countAboveVotes(q3, intersectionPoint, q1,q2,q3,  p1,p2,p3);
                        cntAbove += countAboveVotes(intersectionPoint, q3,  p1,p2,p3,  q1,q2,q3);
                    } else {
                        intFound = true;
                        // Non-vertex point. Return zero.
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(intersectionPoint);
                        minDist = 0.0;
                        break;
                    }
                }

                if(rayTriangleHit(q3, q1, p1, p2, p3, intersectionPoint) == 'i') {
                    if (q3.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntBelow += countAboveVotes(q3, intersectionPoint, q1,q2,q3,  p1,p2,p3);
                        cntAbove += countAboveVotes(intersectionPoint, q3,  p1,p2,p3,  q1,q2,q3);
                    } else if (q1.getDistanceSquared(intersectionPoint) < 1.e-8) {
                        cntBelow += countAboveVotes(q1, intersectionPoint, q1,q2,q3,  p1,p2,p3);
                        cntAbove += countAboveVotes(intersectionPoint, q1,  p1,p2,p3,  q1,q2,q3);
                    } else {
                        intFound = true;
                        // Non-vertex point. Return zero.
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(intersectionPoint);
                        minDist = 0.0;
                        break;
                    }
                }

                // check the nine intersections of horizontally projected edges.
                if (XYProjectedSegmIntersection(p1, p2, q1, q2, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        // Votes are cast each time a candidate ties or beats the running minimum,
                        // and they stay counted after a closer candidate replaces it. The order is
                        // a tally over every recorded minimum, not only the final one.
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p1, p2, q2, q3, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p1, p2, q3, q1, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p2, p3, q1, q2, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p2, p3, q2, q3, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p2, p3, q3, q1, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p3, p1, q1, q2, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p3, p1, q2, q3, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                if (XYProjectedSegmIntersection(p3, p1, q3, q1, intersectionPoint, projectionPoint)) {
                    double dist = Math.abs(intersectionPoint.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(intersectionPoint);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                // project the vertices of each triangle vertically onto the other triangle.

                MTriangle3d tri2 = MTriangle3d.create(q1, q2, q3);

                MVector3d endPoint = MVector3d.create(p1);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnDownProjection = tri2.getIntersectionPoint(MLine3d.create(p1, endPoint));
                if (drawnDownProjection.isPresent()) {
                    projectionPoint.set(drawnDownProjection.get());
                    double dist = Math.abs(p1.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(p1);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                endPoint.set(p2);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnDownProjection2 = tri2.getIntersectionPoint(MLine3d.create(p2, endPoint));
                if (drawnDownProjection2.isPresent()) {
                    projectionPoint.set(drawnDownProjection2.get());
                    double dist = Math.abs(p2.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(p2);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                endPoint.set(p3);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnDownProjection3 = tri2.getIntersectionPoint(MLine3d.create(p3, endPoint));
                if (drawnDownProjection3.isPresent()) {
                    projectionPoint.set(drawnDownProjection3.get());
                    double dist = Math.abs(p3.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(p3);
                        secondPoint.set(projectionPoint);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                MTriangle3d tri1 = MTriangle3d.create(p1, p2, p3);

                endPoint.set(q1);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnUpProjection = tri1.getIntersectionPoint(MLine3d.create(q1, endPoint));
                if (drawnUpProjection.isPresent()) {
                    projectionPoint.set(drawnUpProjection.get());
                    double dist = Math.abs(q1.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(projectionPoint);
                        secondPoint.set(q1);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                endPoint.set(q2);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnUpProjection2 = tri1.getIntersectionPoint(MLine3d.create(q2, endPoint));
                if (drawnUpProjection2.isPresent()) {
                    projectionPoint.set(drawnUpProjection2.get());
                    double dist = Math.abs(q2.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(projectionPoint);
                        secondPoint.set(q2);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

                endPoint.set(q3);
                endPoint.add(upDirection);
                Optional<Vector3d> drawnUpProjection3 = tri1.getIntersectionPoint(MLine3d.create(q3, endPoint));
                if (drawnUpProjection3.isPresent()) {
                    projectionPoint.set(drawnUpProjection3.get());
                    double dist = Math.abs(q3.getZ() - projectionPoint.getZ());
                    if (dist <= minDist) {
                        intFound = true;
                        minDist = dist;
                        firstPoint.set(projectionPoint);
                        secondPoint.set(q3);
                        cntAbove += countAboveVotes(firstPoint, secondPoint,  p1,p2,p3,  q1,q2,q3);
                        cntBelow += countAboveVotes(secondPoint, firstPoint,  q1,q2,q3,  p1,p2,p3);
                    }
                }

            }
        }

        // An order is returned only when all votes point one way. A single vote in each direction
        // gives Unclear.
        if (cntAbove > 0 && cntBelow == 0 && intFound) {
            // first shape is above the second shape
            return new VerticalDistanceInfo(firstPoint, secondPoint, VerticalDistanceOrder.FirstAbove, minDist);
        } else if (cntBelow > 0 && cntAbove == 0 && intFound) {
            // second shape is above the first shape
            return new VerticalDistanceInfo(firstPoint, secondPoint, VerticalDistanceOrder.SecondAbove, minDist);
        } else if(intFound) {
            // votes in both or neither direction -> relative order unknown.
            return new VerticalDistanceInfo(firstPoint, secondPoint, VerticalDistanceOrder.Unclear, minDist);
        }

        // With no vertical candidate, the result is Unclear with Double.MAX_VALUE, and distance()
        // with Above or Below then returns Double.MAX_VALUE.
        return new VerticalDistanceInfo(firstPoint, secondPoint, VerticalDistanceOrder.Unclear, Double.MAX_VALUE);

    }

    /**
     * @return 1 if the point q1 on the triangle p1-p2-p3 counts as above the point q2 on the triangle j1-j2-j3,
     *         otherwise 0.
     */
    private static int countAboveVotes(Vector3d q1, Vector3d q2, MVector3d p1, MVector3d p2, MVector3d p3, MVector3d j1, MVector3d j2, MVector3d j3) {
        // Positive when q1 is higher than q2.
        double zSeparation = q1.getZ() - q2.getZ();
        boolean c1 = true;
        // The normal follows the winding p1, p2, p3, so facing up or down depends on the vertex
        // order the iterator delivers. A null normal turns off the facing rule and leaves only the
        // separation rule.
        MVector3d normal = Polygon3d.create(Arrays.asList(p1, p2, p3)).getNormal();

        if(null != normal) {
            firstNormal.set(normal);
        } else {
            c1 = false;
        }
        boolean c2 = true;
        normal = Polygon3d.create(Arrays.asList(j1, j2, j3)).getNormal();
        if(null != normal) {
            secondNormal.set(normal);
        } else {
            c2 = false;
        }

        // A downward facing first triangle over an upward facing second triangle counts even with a tiny negative separation.
        if (c1 && c2 && firstNormal.getZ() < -0.00005 && secondNormal.getZ() > 0.00005 && zSeparation > -0.0001) {
            // When the first triangle faces down and the second faces up, the vote is cast even if
            // q1 is up to 1e-4 below q2, which covers faces that touch.
            return 1;
        } else if (zSeparation > 0.005) {
            // Otherwise q1 must be more than 0.005 above q2. A separation of 0.003 gives no vote
            // unless the normals face each other.
            return 1;
        }
        return 0;
    }


    /**
     * The array is sized by size() and filled while hasNext(). The two must agree, or the fill
     * runs past the end or leaves null entries.
     */
    private static TriangleBounds[] collectBounds(TriangleIterator iterator) {
        TriangleBounds[] boxes = new TriangleBounds[iterator.size()];
        // Iterate through the given triangle iterator and record the bounding boxes for all the triangles.
        int trianglePairIndex = 0;
        // reset makes each call read all triangles, even from an iterator used before.
        iterator.reset();
        while (iterator.hasNext()) {
            // read the triangle vectors.
            MVector3d vA = MVector3d.create();
            MVector3d vB = MVector3d.create();
            MVector3d vC = MVector3d.create();

            iterator.next(vA, vB, vC);

            // create an AaBB of the triangle to calculate only the possible distances between triangles
            TriangleBounds bounds = new TriangleBounds(vA, vB, vC);
            boxes[trianglePairIndex++] = bounds;
        }
        return boxes;
    }

    /**
     * Z is ignored, so points directly above each other are at distance 0.
     */
    private static double squaredDistanceXY(Vector3d p1, Vector3d p2) {
        return (p1.getX() - p2.getX()) * (p1.getX() - p2.getX()) +
               (p1.getY() - p2.getY()) * (p1.getY() - p2.getY());
    }


    // Möller-Trumbore ray-triangle intersection algorithm, limited to the segment rayStart-rayEnd.
    // Returns 'i' if the segment hits the triangle, 'o' if it does not and 'p' if the segment is degenerate
    // or parallel to the triangle.
    private static char rayTriangleHit(Vector3d rayStart, Vector3d rayEnd,
                                       Vector3d v1, Vector3d v2, Vector3d v3,
                                       MVector3d intersectionPoint) {

        // compute the unit direction
        MVector3d rayDirection = rayEnd.getDifference(rayStart);
        // A zero-length segment has no direction, and returning here keeps normalize away from a
        // zero vector. Every caller acts only on 'i', so 'p' and 'o' both mean no contact.
        if(rayDirection.equals(Vector3d.ZERO)) {
            return 'p';
        }
        // With a unit direction, det depends on the triangle and the angle only, not on the
        // segment length.
        rayDirection.normalize();

        double EPSILON = 1e-6;

        MVector3d edge1 = v2.getDifference(v1);
        MVector3d edge2 = v3.getDifference(v1);

        MVector3d pvec = MVector3d.create();
        pvec.set(rayDirection);
        pvec.cross(edge2);
        // det is edge1 dotted with the unit direction crossed with edge2, so its size grows with
        // the triangle. With edges of length 1e-3, |det| is at most 1e-6, so practically every
        // such small triangle falls in the parallel band and is reported as 'p'.
        double det = edge1.getDotProduct(pvec);

        // If determinant is near zero, ray is parallel to the plane of the triangle
        if (det > -EPSILON && det < EPSILON)
        {
            return 'p';
        }

        // det may be negative. Dividing by it keeps u and v correct for either vertex winding, so
        // a hit is found from both sides of the triangle.
        double invDet = 1 / det;

        MVector3d tvec = rayStart.getDifference(v1);
        double u = tvec.getDotProduct(pvec) * invDet;

        // u and v are checked without tolerance. A hit exactly on a triangle edge counts; one a
        // rounding error outside it does not.
        if (u < 0 || u > 1) {
            return 'o';
        }

        MVector3d qvec = MVector3d.create();
        qvec.set(tvec);
        qvec.cross(edge1);
        double v = rayDirection.getDotProduct(qvec) * invDet;

        if (v < 0 || u + v > 1) {
            return 'o';
        }

        // compute intersection point
        intersectionPoint.setX(v1.getX() + edge1.getX() * u + edge2.getX() * v);
        intersectionPoint.setY(v1.getY() + edge1.getY() * u + edge2.getY() * v);
        intersectionPoint.setZ(v1.getZ() + edge1.getZ() * u + edge2.getZ() * v);

        // the intersection point must lie between the segment end points
        tvec.set(intersectionPoint);
        tvec.subtract(rayStart);

        qvec.set(intersectionPoint);
        qvec.subtract(rayEnd);
        double dir = tvec.getDotProduct(qvec);
        if(dir > EPSILON) {
            return 'o';
        }
        return 'i';
    }

    /**
     * This pairs a triangle's vertices with its axis-aligned bounds. The bounds are computed once
     * in the constructor, so later changes to the vertex vectors would not update them.
     */
    private static final class TriangleBounds {
        private final MVector3d lowerBound = MVector3d.create();
        private final MVector3d upperBound = MVector3d.create();
        private final MVector3d vertexA;
        private final MVector3d vertexB;
        private final MVector3d vertexC;

        TriangleBounds(MVector3d vertexA, MVector3d vertexB, MVector3d vertexC) {
            this.vertexA = vertexA;
            this.vertexB = vertexB;
            this.vertexC = vertexC;
            AABB3d bounds = MTriangle3d.create(vertexA, vertexB, vertexC).getBoundingBox();
            lowerBound.set(bounds.getLowerBound());
            upperBound.set(bounds.getUpperBound());
        }

        @Override
        public String toString() {
            return lowerBound.toString() + " -> " + upperBound.toString();
        }
    }
}
