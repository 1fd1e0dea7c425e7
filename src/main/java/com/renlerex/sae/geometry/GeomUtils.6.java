package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class GeomUtils {
    private static Vector3d scratchVector2 = new Vector3d();
    private static final Vector3d firstNormal = new Vector3d();
    private static final Vector3d secondNormal = new Vector3d();

    private static final class TriangleBounds {
        private final Point min = new Point();
        private final Point max = new Point();
        private final Point vertex1;
        private final Point vertex2;
        private final Point vertex3;

        TriangleBounds(final Point v1, final Point v2, final Point v3) {
            this.vertex1 = v1;
            this.vertex2 = v2;
            this.vertex3 = v3;
            // The box is computed once here. Changing the vertex points later leaves min and max
            // stale.
            GeomUtils.getTriangleBox(v1, v2, v3, this.min, this.max);
        }

        @Override
        public String toString() {
            return this.min.toString() + " -> " + this.max.toString();
        }
    }

    private static class WeightedDirection {
        private double weight = 0.0;
        private final Vector3d vector;

        private WeightedDirection(final Vector3d vector) {
            // The argument is copied, so later changes to the caller's vector do not affect this
            // one.
            this.vector = new Vector3d(vector);
        }
    }

    public static double horizontalDistance(final SEntity entity1, final SEntity entity2, 
    		                                final Tuple3d p1, final Tuple3d p2) {
        // Both entities' triangles come from the plugin's current scene model.
        final SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        return horizontalDistance(sceneModel.getTriangleIterator(entity1),
          					      sceneModel.getTriangleIterator(entity2), p1, p2);
    }

    /**
     * Gets bounding box for given triangle.
     */
    public static void getTriangleBox(final Tuple3d p1, final Tuple3d p2, final Tuple3d p3,
                                      final Tuple3d min, final Tuple3d max) {
        // min is written before p3 is read. For that reason min and max must not be the same
        // object as any input point.
        min.x = Math.min(p1.x, p2.x);
        min.y = Math.min(p1.y, p2.y);
        min.z = Math.min(p1.z, p2.z);
        min.x = Math.min(min.x, p3.x);
        min.y = Math.min(min.y, p3.y);
        min.z = Math.min(min.z, p3.z);
        max.x = Math.max(p1.x, p2.x);
        max.y = Math.max(p1.y, p2.y);
        max.z = Math.max(p1.z, p2.z);
        max.x = Math.max(max.x, p3.x);
        max.y = Math.max(max.y, p3.y);
        max.z = Math.max(max.z, p3.z);
    }

    private static TriangleBounds[] buildTriangleBoxes(final TriangleIterator iter) {
        // The array is sized by size(), so the iterator must yield exactly size() triangles. One
        // more overflows the array; fewer leaves null entries that later loops dereference.
        final TriangleBounds[] trianglesBoxes = new TriangleBounds[iter.size()];
        int index = 0;
        // The iterator is rewound first, so one that was already consumed still yields every
        // triangle.
        iter.reset();
        while (iter.hasNext()) {
            // New points are needed for each triangle because TriangleBounds keeps references to
            // them. Reusing points would make all boxes share the last triangle's corners.
            final Point v1 = new Point();
            final Point v2 = new Point();
            final Point v3 = new Point();
            iter.next(v1, v2, v3);
            final TriangleBounds box = new TriangleBounds(v1, v2, v3);
            trianglesBoxes[index++] = box;
        }

        return trianglesBoxes;
    }

    /**
     * Calculates the distance between the triangles of the two iterators. The closest
     * points found are stored in p1 and p2.
     */
    public static double distance(final TriangleIterator iter1,
                                  final TriangleIterator iter2,
                                  final Tuple3d p1,
                                  final Tuple3d p2) {
        final Vector3d normal = new Vector3d();
        final Vector3d normal2 = new Vector3d();

        final TriangleBounds[] boxes1 = buildTriangleBoxes(iter1);
        final TriangleBounds[] boxes2 = buildTriangleBoxes(iter2);

        // minDist holds a squared distance throughout; the box, segment and corner helpers all
        // return squared values.
        double minDist = Double.MAX_VALUE;
        // First calculate bounding box distances of all triangle pairs of entities, prune them down
        // to reasonable size...
        final double[] boxes = new double[iter1.size() * iter2.size()];
        int k = 0;
        for (int i = 0; i < boxes1.length; i++) {
            for (int j = 0; j < boxes2.length; j++) {
                final double boxMinDist =
                        getBoundingBoxMinDistanceSqr(boxes1[i].min, boxes1[i].max,
                                                     boxes2[j].min, boxes2[j].max);

                // Pairs whose lower bound equals the current bound are still kept.
                if (boxMinDist <= minDist) {
                    boxes[k++] = boxMinDist;
                    // Any pair's true distance is at most its box max distance, so the smallest
                    // max distance is an upper bound on the answer. Pairs whose min box distance
                    // exceeds that bound are marked MAX_VALUE and skipped below.
                    minDist = Math.min(minDist,
                                       getBoundingBoxMaxDistanceSqr(boxes1[i].min, boxes1[i].max,
                                                                    boxes2[j].min, boxes2[j].max));
                } else {
                    boxes[k++] = Double.MAX_VALUE;
                }
            }
        }

        // ... and then run through triangle pairs whose box distance does not exceed
        // the current minimum.
        final Point hit = new Point();
        final Point hit2 = new Point();

        k = 0;
        // Once an intersection sets minDist to 0 nothing can be closer, so both loops stop.
        for (int i = 0; i < boxes1.length && minDist > 0.0; i++) {
            // The normal of the first triangle is computed only when first needed.
            boolean needNormal = true;
            final Point v1 = boxes1[i].vertex1;
            final Point v2 = boxes1[i].vertex2;
            final Point v3 = boxes1[i].vertex3;

            for (int j = 0; j < boxes2.length && minDist > 0.0; j++) {
                // k advances even for skipped pairs, so it stays equal to i * boxes2.length + j.
                // Breaking out mid-row happens only when minDist is 0, which also ends the outer
                // loop, so k is never read after such a break.
                if (boxes[k++] > minDist) {
                    continue;
                }

                if (needNormal) {
                    // Triangle i's normal is computed at most once, and only when some pair with
                    // it survives pruning.
                    triangleCrossProduct(v1, v2, v3, normal);
                    needNormal = false;
                }

                final Point w1 = boxes2[j].vertex1;
                final Point w2 = boxes2[j].vertex2;
                final Point w3 = boxes2[j].vertex3;

                // normal2 is recomputed for every pair. It is the direction used to drop triangle
                // i's corners onto triangle j.
                triangleCrossProduct(w1, w2, w3, normal2);

                // The break inside a switch only leaves the switch. The following if exits the j
                // loop, and the loop conditions then stop the i loop as well.
                switch (segmentTriangleIntersection(v1, v2, w1, w2, w3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v2, v3, w1, w2, w3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v3, v1, w1, w2, w3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w1, w2, v1, v2, v3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w2, w3, v1, v2, v3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w3, w1, v1, v2, v3, hit)) {
                    case 'i':
                        minDist = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minDist <= 0.0) {
                    break;
                }

                double segDist;

                // All nine edge pairs are tried. hit lies on the first edge and hit2 on the
                // second, so p1 stays on the first triangle set for these.
                segDist = segmentSegmentDistanceSqr(v1, v2, w1, w2, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v1, v2, w2, w3, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v1, v2, w3, w1, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v2, v3, w1, w2, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v2, v3, w2, w3, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v2, v3, w3, w1, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v3, v1, w1, w2, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v3, v1, w2, w3, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                segDist = segmentSegmentDistanceSqr(v3, v1, w3, w1, hit, hit2);
                if (segDist < minDist) {
                    minDist = segDist;
                    p1.set(hit);
                    p2.set(hit2);
                }

                // Single corners vs other triangle, along the other triangle's normal.
                double dist;
                // A reported hit lies on the other triangle along its normal, which covers a
                // corner hovering over a face's interior that no edge pair reaches.
                if (rayTriangleIntersection(v1, normal2, w1, w2, w3, hit, false) == 'i') {
                    dist = distanceSquared2(v1, hit);
                    // The test uses <=, so a corner that ties an earlier candidate replaces its
                    // points.
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(v1);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v2, normal2, w1, w2, w3, hit, false) == 'i') {
                    dist = distanceSquared2(v2, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(v2);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v3, normal2, w1, w2, w3, hit, false) == 'i') {
                    dist = distanceSquared2(v3, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(v3);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w1, normal, v1, v2, v3, hit, false) == 'i') {
                    dist = distanceSquared2(w1, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(w1);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w2, normal, v1, v2, v3, hit, false) == 'i') {
                    dist = distanceSquared2(w2, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(w2);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w3, normal, v1, v2, v3, hit, false) == 'i') {
                    dist = distanceSquared2(w3, hit);
                    if (dist <= minDist) {
                        minDist = dist;
                        p1.set(w3);
                        p2.set(hit);
                    }
                }
            }
        }

        // Every candidate is a squared distance, so one root is taken at the end. With no
        // triangles on either side the result is sqrt(Double.MAX_VALUE) and p1, p2 are left
        // unchanged.
        return (Math.sqrt(minDist));
    }

    /**
     * Intersects two line segments in the xy-plane. When both output points are given,
     * hit gets the intersection on the first segment and hitZ the same xy at the height
     * of the second segment.
     */
    private static boolean intersectSegmentsXY(final Tuple3d a1, final Tuple3d a2,
                                               final Tuple3d b1, final Tuple3d b2, final Tuple3d hit,
                                               final Tuple3d hitZ) {

        // det is the negated xy cross product of the two segment directions. It is zero for
        // parallel segments or a zero-length segment. Example: a1=(0,0), a2=(2,0), b1=(1,-1),
        // b2=(1,1) gives det=-4, t=0.5, u=0.5 and a crossing at (1,0).
        final double det = a1.x * (b2.y - b1.y) + a2.x * (b1.y - b2.y)
                + b2.x * (a2.y - a1.y) + b1.x * (a1.y - a2.y);

        // The threshold is absolute, not scaled by length. Two perpendicular segments of length
        // 0.01 have |det|=0.0001 and count as parallel. Collinear overlapping segments also return
        // false.
        if (det > -0.001 && det < 0.001) {
            return false;
        }

        final double t = (a1.x * (b2.y - b1.y) + b1.x * (a1.y - b2.y)
                + b2.x * (b1.y - a1.y)) / det;

        // t and u are fractions along each segment. The 0.001 slack accepts crossings just past an
        // endpoint, for example t=1.0005.
        if (t < -0.001 || t > 1.001) {
            return false;
        }

        final double u = -(a1.x * (b1.y - a2.y) + a2.x * (a1.y - b1.y)
                + b1.x * (a2.y - a1.y)) / det;

        if (u < -0.001 || u > 1.001) {
            return false;
        }

        // With either output null, this only tests for a crossing. True is returned without
        // writing anything.
        if (hit != null && hitZ != null) {
            hit.x = a1.x + t * (a2.x - a1.x);
            hit.y = a1.y + t * (a2.y - a1.y);
            hit.z = a1.z + t * (a2.z - a1.z);

            hitZ.x = hit.x;
            hitZ.y = hit.y;
            // hitZ has the crossing's xy at the height of the second segment, so hit.z - hitZ.z is
            // the vertical gap there.
            hitZ.z = b1.z + u * (b2.z - b1.z);
        }

        return true;
    }

    public static double verticalDistance(final TriangleIterator iter1,
                                          final TriangleIterator iter2,
                                          final Tuple3d p1, final Tuple3d p2) {
        final TriangleBounds[] triangles1 = buildTriangleBoxes(iter1);
        final TriangleBounds[] triangles2 = buildTriangleBoxes(iter2);

        // Vertical gap of the bounding boxes for each triangle pair, or MAX_VALUE when
        // the boxes do not overlap in the xy-plane.
        final double[] boxes = new double[iter1.size() * iter2.size()];
        int k = 0;
        for (int i = 0; i < triangles1.length; i++) {
            final Point boxMin = triangles1[i].min;
            final Point boxMax = triangles1[i].max;

            for (int j = 0; j < triangles2.length; j++) {
                final Point otherMin = triangles2[j].min;
                final Point otherMax = triangles2[j].max;

                if (GeomUtils2D.rectanglesIntersects(boxMin, boxMax, otherMin, otherMax)) {
                    // Gap between the z ranges, clamped at 0 when they overlap. Example: z in
                    // [0,1] and [3,4] gives max(3,0)-min(1,4)=2. This is a lower bound on the
                    // vertical distance of the pair.
                    boxes[k++] = Math.max(0, Math.max(boxMin.z, otherMin.z)
                            - Math.min(boxMax.z, otherMax.z));
                } else {
                    boxes[k++] = Double.MAX_VALUE;
                }
            }
        }

        final Point hit = new Point();
        final Point hit2 = new Point();
        final Vector3d up = new Vector3d(0, 0, 1);
        boolean ok = false;
        double minVert = Double.MAX_VALUE;
        k = 0;
        for (int i = 0; i < triangles1.length && minVert > 0; i++) {
            final Point v1 = triangles1[i].vertex1;
            final Point v2 = triangles1[i].vertex2;
            final Point v3 = triangles1[i].vertex3;

            for (int j = 0; j < triangles2.length && minVert > 0; j++) {
                // Same indexing rule as in distance(): k must advance for every pair, including
                // skipped ones.
                if (boxes[k++] > minVert) {
                    continue;
                }

                final Point w1 = triangles2[j].vertex1;
                final Point w2 = triangles2[j].vertex2;
                final Point w3 = triangles2[j].vertex3;

                switch (segmentTriangleIntersection(v1, v2, w1, w2, w3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v2, v3, w1, w2, w3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(v3, v1, w1, w2, w3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w1, w2, v1, v2, v3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w2, w3, v1, v2, v3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                switch (segmentTriangleIntersection(w3, w1, v1, v2, v3, hit)) {
                    case 'i':
                        minVert = 0.0;
                        p1.set(hit);
                        p2.set(hit);
                        break;
                }
                if (minVert <= 0.0) {
                    break;
                }

                // Edges crossing in the xy-plane: height difference at the crossing point.
                if (intersectSegmentsXY(v1, v2, w1, w2, hit, hit2)) {
                    // Unlike distance(), minVert holds a plain height difference, not a squared
                    // value.
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v1, v2, w2, w3, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v1, v2, w3, w1, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v2, v3, w1, w2, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v2, v3, w2, w3, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v2, v3, w3, w1, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v3, v1, w1, w2, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v3, v1, w2, w3, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                if (intersectSegmentsXY(v3, v1, w3, w1, hit, hit2)) {
                    final double abs = Math.abs(hit.z - hit2.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(hit2);
                    }
                }

                // Corner and opposite triangle crossing?
                if (rayTriangleIntersection(v1, up, w1, w2, w3, hit, false) == 'i') {
                    // The ray runs along +z, so the gap is the height difference between the
                    // corner and the point on the other triangle above or below it.
                    final double abs = Math.abs(v1.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(v1);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v2, up, w1, w2, w3, hit, false) == 'i') {
                    final double abs = Math.abs(v2.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(v2);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(v3, up, w1, w2, w3, hit, false) == 'i') {
                    final double abs = Math.abs(v3.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(v3);
                        p2.set(hit);
                    }
                }

                if (rayTriangleIntersection(w1, up, v1, v2, v3, hit, false) == 'i') {
                    final double abs = Math.abs(w1.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        // p1 stays on the first triangle set and p2 on the second, so the corner
                        // of the second triangle goes to p2.
                        p1.set(hit);
                        p2.set(w1);
                    }
                }

                if (rayTriangleIntersection(w2, up, v1, v2, v3, hit, false) == 'i') {
                    final double abs = Math.abs(w2.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(w2);
                    }
                }

                if (rayTriangleIntersection(w3, up, v1, v2, v3, hit, false) == 'i') {
                    final double abs = Math.abs(w3.z - hit.z);
                    if (abs <= minVert) {
                        ok = true;
                        minVert = abs;
                        p1.set(hit);
                        p2.set(w3);
                    }
                }
            }
        }
        // MAX_VALUE is returned when no edge crossing or vertical corner hit was accepted.
        return ok ? minVert : Double.MAX_VALUE;
    }

    private static int classifyTriangleGap(
            Point pointA, Point pointB, Point pointC, Point pointD, Point pointE,
            Point pointF, Point pointG, Point pointH) {

        // This is positive when A is above B.
        final double heightDiff = pointA.z - pointB.z;
        // Both normals are written into shared static buffers, which are overwritten on every
        // call.
        final boolean firstOk = polygonNormal(new Tuple3d[]{pointC, pointD, pointE}, true, firstNormal);
        final boolean secondOk = polygonNormal(new Tuple3d[]{pointF, pointG, pointH}, true, secondNormal);

        // First normal points down, second up, and the height difference is not clearly negative.
        if (firstOk && secondOk && firstNormal.z < -0.05 && secondNormal.z > 0.05 && heightDiff > -0.1) {
            return 1;
        }

        // A large enough height difference counts regardless of the normals.
        if (heightDiff > 5.0) {
            return 1;
        }

        return 0;
    }
}
