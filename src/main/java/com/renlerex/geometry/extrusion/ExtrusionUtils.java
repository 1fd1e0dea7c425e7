/*
 * Helpers that prepare the bounds of an extruded profile and emit its triangles. Callers drop the
 * repeated closing point, keep only the inner bounds inside the outer one, orient the bounds
 * against the extrusion direction and optionally transform them. Side walls are then built from
 * two matching point rings. Each triangle goes into parallel vertex and normal lists.
 */
package com.renlerex.geometry.extrusion;

import com.renlerex.geometry.algorithms.Polygon3dUtils;
import com.renlerex.geometry.algorithms.TriangleUtils;
import com.renlerex.geometry.vectorcalculus.Mat4;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ExtrusionUtils
{
    /**
     * The outer bound ends up with its normal opposite startDirect, and each inner bound with its
     * normal along it. For example, with startDirect (0,0,1), an outer normal (0,0,1) gives dot 1
     * > 0, so the outer bound is reversed. A bound whose normal cannot be computed (polygonNormal
     * returns false) is left as it is.
     */
    static void fixBoundsOrientation(List<Vec3> outerBound, List<List<Vec3>> innerBounds, Vec3 startDirect)
    {
        Vec3 normal = new Vec3();
        if (Polygon3dUtils.polygonNormal(outerBound, false, normal)) {
            double dot = normal.dot(startDirect);
            //Reverse if the normal points along the direction
            if (dot > 0) {
                Collections.reverse(outerBound);
            }
        }

        if (innerBounds != null) {
            for (List<Vec3> innerBound : innerBounds) {
                if (Polygon3dUtils.polygonNormal(innerBound, false, normal)) {
                    double dot = normal.dot(startDirect);
                    //Reverse if the normal points against the direction
                    if (dot < 0) {
                        Collections.reverse(innerBound);
                    }
                }
            }
        }
    }

    /**
     * Returns a new list of the inner bounds that lie inside the outer bound. The given list is
     * not modified.
     */
    static List<List<Vec3>> fixInnerBounds(List<Vec3> outerBound, List<List<Vec3>> innerBounds)
    {
        List<List<Vec3>> result = new ArrayList<>();
        for (List<Vec3> innerBound : innerBounds) {
            if (Polygon3dUtils.polygonInPolygon(innerBound, outerBound)) {
                result.add(innerBound);
            }
        }
        return result;
    }

    /**
     * Vertices are copied, so later changes to v0..v2 do not reach the stored triangle. When
     * normals is null, only vertices are filled.
     */
    static void addTriangle(List<Vec3[]> vertices,
                            List<Vec3[]> normals,
                            Vec3 v0, Vec3 v1, Vec3 v2)
    {
        vertices.add(new Vec3[] {new Vec3(v0), new Vec3(v1), new Vec3(v2)});
        if (normals != null) {
            Vec3 normal = new Vec3();
            // A single normalized cross-product vector is shared by all three corners, which gives
            // the triangle flat shading.
            TriangleUtils.triangleCrossProduct(v0, v1, v2, normal);
            normal.normalize();
            normals.add(new Vec3[] {normal, normal, normal});
        }
    }

    /**
     * A null transform leaves the bounds untouched. Otherwise innerBounds must be non-null, and
     * the points are transformed in place.
     */
    static void transformBounds(Mat4 transform, List<Vec3> outerBound, List<List<Vec3>> innerBounds)
    {
        if (transform != null) {
            transform.transformPoints(outerBound);
            innerBounds.forEach(innerBound -> transform.transformPoints(innerBound));
        }
    }

    /**
     * points2 needs at least as many points as points1, index for index. The wrap j = (i + 1) % n
     * closes the ring: with n = 4 and i = 3, j is 0, so the last quad joins back to the first
     * points.
     */
    static void addSideTriangles(List<Vec3[]> vertices, List<Vec3[]> normals, List<Vec3> points1, List<Vec3> points2)
    {
        int n = points1.size();
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            //two triangles covering the side quad between consecutive points of both bounds
            addTriangle(vertices, normals, points1.get(i), points2.get(j), points2.get(i));
            addTriangle(vertices, normals, points1.get(i), points1.get(j), points2.get(j));
        }
    }

    /**
     * innerBounds must be non-null. Each bound is edited in place.
     */
    static void fixBoundsOpen(List<Vec3> outerBound, List<List<Vec3>> innerBounds)
    {
        fixBoundOpen(outerBound);
        innerBounds.forEach(bound -> ExtrusionUtils.fixBoundOpen(bound));
    }

    private static void fixBoundOpen(List<Vec3> bound)
    {
        //Removes the closing point of a bound where the first and last point are the same
        if (bound.size() > 3) {
            int last = bound.size() - 1;
            if (bound.get(0).epsilonEquals(bound.get(last), 0.0001)) {
                bound.remove(last);
            }
        }
    }
}
