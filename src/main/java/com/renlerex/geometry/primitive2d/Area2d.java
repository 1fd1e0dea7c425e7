/*
 * A java.awt.geom.Area with extra 2D geometry operations, almost all delegated to Area2dUtils.
 * Constructors turn Vec3 polygons or a Polygon2d into an Area, or copy another Area. Some methods
 * act on this area, such as bounds, area, cleaning, resizing and hole removal. Others only use
 * their arguments and return new results or edit the given lists, such as polygonToArea,
 * polygonSegmentsToArea and removePolygons(ArrayList, double).
 */
package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.algorithms.Area2dUtils;
import com.renlerex.geometry.primitive3d.AABB;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.awt.geom.Area;
import java.util.ArrayList;

public class Area2d extends Area
{
    public Area2d() {}

    /**
     * The polygon vertices are converted to an Area by Area2dUtils before the superclass
     * constructor copies it.
     */
    public Area2d(Vec3... polygon)
    {
        super(Area2dUtils.polygonToArea(polygon));
    }

    public Area2d(Polygon2d polygon2d)
    {
        super(Area2dUtils.polygonToArea(polygon2d.getPointsArray()));
    }

    public Area2d(Area other)
    {
        super(other);
    }

    /**
     * A fresh AABB is created, and its min and max corners are filled in place from this area's
     * bounds.
     */
    public AABB getBoundingBox()
    {
        AABB aabb = new AABB();
        Area2dUtils.getBounds(this, aabb.min, aabb.max);
        return aabb;
    }

    public double getArea()
    {
        return Area2dUtils.getArea(this);
    }

    public Polygon2d[] getPolygons()
    {
        return new Polygon2d[0];
    }

    public Polygon2d[] getHoles()
    {
        return new Polygon2d[0];
    }

    /**
     * Mutates this area in place. The same holds for resizeArea, removeHoles and
     * removePolygons(double, double).
     */
    public void cleanArea(double tolerance)
    {
        Area2dUtils.cleanArea(this, tolerance);
    }

    public void resizeArea(double resize, boolean roundCorners)
    {
        Area2dUtils.resizeArea(this, resize, roundCorners);
    }

    /**
     * Independent of this area's shape: the result is built only from the given polygon, resize,
     * corner mode and tolerance.
     */
    public Area polygonSegmentsToArea(
            Vec3[] polygon,
            double resize,
            boolean roundCorners,
            double tolerance)
    {
        return Area2dUtils.polygonSegmentsToArea(polygon, resize, roundCorners, tolerance);
    }

    public Area polygonToArea(Vec3[] polygon)
    {
        return Area2dUtils.polygonToArea(polygon);
    }

    public Area polygonToAreaResized(Vec3[] polygon, double resize)
    {
        return Area2dUtils.polygonToArea(polygon, resize);
    }

    /**
     * Works on the passed list, not on this area. The boolean result comes straight from
     * Area2dUtils.
     */
    public boolean removePolygons(
            ArrayList<Vec3[]> polygons, double minPolygonAreaMM2)
    {
        return Area2dUtils.removePolygons(polygons, minPolygonAreaMM2);
    }

    public void removeHoles(double minHoleAreaMM2)
    {
        Area2dUtils.removeHoles(this, minHoleAreaMM2);
    }

    public void removePolygons(double minProfileAreaMM2, double minHoleAreaMM2)
    {
        Area2dUtils.removePolygons(this, minProfileAreaMM2, minHoleAreaMM2);
    }

    public int getNrOuterPaths()
    {
        return Area2dUtils.getNrOuterPaths(this);
    }

    public Vec3[] getMinumumAreaBoundingRectangle()
    {
        return Area2dUtils.getMinimumAreaBoundingRectangle(this);
    }

    public Vec3[] areaToConvexHull()
    {
        return Area2dUtils.areaToConvexHull(this);
    }

    /**
     * Separate from hashCode, which this class does not override. The value is computed by
     * Area2dUtils from the area's geometry.
     */
    public int getHashCode()
    {
        return Area2dUtils.getHashCode(this);
    }

    public Vec3[] getLargestPolygon(double minArea)
    {
        return Area2dUtils.getLargestPolygon(this, minArea);
    }
}
