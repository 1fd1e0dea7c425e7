package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.vectorcalculus.Mat4;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.awt.geom.Area;
import java.util.ArrayList;

/**
 * Static helpers for triangle areas and for projecting triangles onto a plane as a
 * java.awt.geom.Area.
 */
public final class Area3dUtils
{
    private static final double AREA_ON_PLANE_RESIZE_AMOUNT = 0.001;
    /**
     * About 0.99985. A unit triangle normal whose absolute dot with the plane normal exceeds this
     * lies within one degree of it, facing either way.
     */
    private static final double ONE_DEG_COS = Math.cos(Math.toRadians(1));
    private static final double MAX_TRI_DIST_TO_PLANE = 0.005;
    private static final double MIN_TRI_SIZE_SQR = 1E-10;

    /**
     * Calculates the sum of the areas of the triangles
     *
     * @param coords, triangle coordinates
     * @return the sum of the areas of the triangles
     */
    public static double getArea(float[] coords)
    {
        if (coords == null || coords.length == 0) {
            return 0.0;
        }
        // Sum triangle areas
        int n = coords.length / 9;
        double result = 0;
        Vec3 p1 = new Vec3();
        Vec3 p2 = new Vec3();
        Vec3 p3 = new Vec3();

        int j = 0;
        for (int i = 0; i < n; i++) {
            p1.set(coords[j++], coords[j++], coords[j++]);
            p2.set(coords[j++], coords[j++], coords[j++]);
            p3.set(coords[j++], coords[j++], coords[j++]);
            result += TriangleUtils.triangleArea3D(p1, p2, p3);
        }
        return Math.abs(result);
    }

    /**
     * Calculates the sum of the areas of the triangles.
     *
     * @param triangles the {@link TriangleIterator} for iterating over triangles
     * @return the sum of the areas of the triangles
     */
    public static double getArea(TriangleIterator triangles)
    {
        if (triangles == null || triangles.size() == 0) {
            return 0;
        }

        // Sum triangle areas
        double result = 0;
        Vec3 p1 = new Vec3();
        Vec3 p2 = new Vec3();
        Vec3 p3 = new Vec3();

        // Rewinds the iterator so triangles consumed by an earlier pass are still counted.
        triangles.reset();
        while (triangles.hasNext()) {
            triangles.next(p1, p2, p3);
            result += TriangleUtils.triangleArea3D(p1, p2, p3);
        }

        return Math.abs(result);
    }

    /**
     * Calculates the projected area on the planeNormal plane. Only those triangles whose normal is
     * nearly parallel to planeNormal are projected onto the area. The returned Area does not have
     * an inverse area defined on planeNormal plane.
     *
     * @param triangles   the triangles of the geometry whose projection area is calculated
     * @param planePoint  a point on the plane
     * @param planeNormal a normal to the plane
     * @return a new area being the projection of the geometry on the plane
     */
    public static Area getProjectedAreaOnPlane(TriangleIterator triangles, Vec3 planePoint, Vec3 planeNormal)
    {
        Vec3 a = new Vec3();
        Vec3 b = new Vec3();
        Vec3 triNormal = new Vec3();
        Vec3 p0 = new Vec3();
        Vec3 p1 = new Vec3();
        Vec3 p2 = new Vec3();
        // This array holds the same objects that next() fills, so polygonToArea always sees the
        // current triangle.
        Vec3[] triangle = new Vec3[]{ p0, p1, p2 };
        Area area = new Area();
        ArrayList<Area> areas = new ArrayList<>();

        int triCount = 0;
        while (triangles.hasNext()) {
            triangles.next(p0, p1, p2);
            a.sub(p1, p0);
            b.sub(p2, p0);
            triNormal.cross(a, b);
            // The cross product length is twice the triangle area. Near-degenerate triangles are
            // skipped before normalize so no tiny length is divided by.
            if (triNormal.lengthSquared() > MIN_TRI_SIZE_SQR) {
                triNormal.normalize();
                // Only p0 is tested for distance to the plane; the other vertices may lie farther
                // away.
                if (Math.abs(triNormal.dot(planeNormal)) > ONE_DEG_COS &&
                    PlaneUtils.pointPlaneDistance(p0, planePoint, planeNormal) < MAX_TRI_DIST_TO_PLANE) {

                    area.add(Area2dUtils.polygonToArea(triangle));
                    triCount++;
                    // Every 16 accepted triangles the running Area is stored as one batch and a
                    // new one is started. The last, partial batch becomes the target that the
                    // stored batches are merged into.
                    if (triCount > 15) {
                        areas.add(area);
                        area = new Area();
                        triCount = 0;
                    }
                }
            }
        }
        Area result = area;
        Area2dUtils.areaUnion(result, areas);
        return result;
    }

    /**
     * Calculates the projected area of the triangles onto the xy-plane where z is zero.
     *
     * @param triangles      the triangles of the geometry whose area is calculated
     * @param planeTransform the transformation from global coordinates to the plane, xy-plane is the
     *                       plane when z is zero after transformation.
     * @return an area being the projection of the geometry on the plane.
     */
    public static Area getAreaOnPlane(TriangleIterator triangles, Mat4 planeTransform)
    {
        Vec3 p0 = new Vec3();
        Vec3 p1 = new Vec3();
        Vec3 p2 = new Vec3();
        Vec3[] triangle = new Vec3[]{ p0, p1, p2 };
        ArrayList<Area> areas = new ArrayList<>();

        while (triangles.hasNext()) {
            triangles.next(p0, p1, p2);
            planeTransform.transform(p0);
            planeTransform.transform(p1);
            planeTransform.transform(p2);

            // Flattening after the transform drops each vertex's offset from the plane, so every
            // triangle counts, whatever its tilt.
            p2.z = p1.z = p0.z = 0;
            areas.add(Area2dUtils.polygonToArea(triangle));
        }

        Area area = new Area();
        Area2dUtils.areaUnion(area, areas);

        // Growing and then shrinking by the same small amount closes seams between neighbouring
        // triangles narrower than about 0.002, while the outline stays near its place.
        Area2dUtils.resizeArea(area, AREA_ON_PLANE_RESIZE_AMOUNT);
        Area2dUtils.resizeArea(area, -AREA_ON_PLANE_RESIZE_AMOUNT);

        return area;
    }
}
