/*
 * Static helpers for lists of four corners. removeDuplicates keeps the first occurrence of each
 * point in input order. isRectangle checks that there are exactly four points and a right angle at
 * every corner in the given order. orderCorners puts four distinct corners into an order where
 * consecutive points are neighbours.
 */
package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RectangleUtils3d {

    public static boolean isRectangle(List<? extends Vector3d> points) {
        // Exactly four points are required; setPoints removes duplicates first, so a list with
        // repeated corners fails here.
        if (points.size() != 4) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (!isRightAngleAt(i, new ArrayList<>(points))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the quadrilateral has a right-angle at the i-th vertex, measured in the XY projection.
     */
    @SuppressFBWarnings("CE_CLASS_ENVY")
    private static boolean isRightAngleAt(int i, List<Vector3d> points) {
        MVector3d current = MVector3d.create(points.get(i));
        MVector3d next = MVector3d.create(points.get((i + 1) % 4));
        // The neighbours of corner i are (i + 1) % 4 and (i + 3) % 4; for i = 0 they are points 1
        // and 3. Order matters: (0,0),(1,1),(1,0),(0,1) fails at corner 0, where the directions
        // (0.707,0.707) and (0,1) give a dot product of 0.707.
        MVector3d prev = MVector3d.create(points.get((i + 3) % 4));

        MVector3d currentToNextDirection = next.getDifference(current);
        MVector3d currentToPrevDirection = prev.getDifference(current);
        currentToNextDirection.normalize();
        currentToPrevDirection.normalize();

        // The absolute dot product must be below 0.0001, which accepts edges that are almost but
        // not exactly perpendicular.
        return Math.abs(currentToNextDirection.to2dVector().getDotProduct(
                currentToPrevDirection.to2dVector())) < 0.0001;
    }

    public static List<Vector3d> removeDuplicates(List<? extends Vector3d> pointsWithDuplicates) {
        List<Vector3d> pointsWithoutDuplicates = new ArrayList<>();

        for (Vector3d point : pointsWithDuplicates) {
            // contains relies on equals, so points that compare equal are merged and the first
            // one's position in the list is kept.
            if (!pointsWithoutDuplicates.contains(point)) {
                pointsWithoutDuplicates.add(point);
            }
        }

        return pointsWithoutDuplicates;
    }

    /**
     * Drops duplicates and puts four corners in order around the shape: the corner farthest from
     * the first one is its diagonal opposite, so it goes third.
     */
    public static List<Vector3d> orderCorners(List<? extends Vector3d> points) {
        List<Vector3d> corners = removeDuplicates(points);
        if (corners.size() == 4) {
            int opposite = 1;
            for (int i = 2; i < 4; i++) {
                // The strict comparison keeps the earlier index on ties. For
                // (0,0),(1,1),(1,0),(0,1), the point farthest from the first is at index 1, and
                // swapping it into slot 2 gives (0,0),(1,0),(1,1),(0,1).
                if (corners.get(i).getDistance(corners.get(0)) > corners.get(opposite).getDistance(corners.get(0))) {
                    opposite = i;
                }
            }
            Collections.swap(corners, opposite, 2);
        }
        // A list that does not have exactly four distinct points comes back deduplicated but not
        // reordered.
        return corners;
    }
}
