/*
 * Classifies an entity's shape as planar, linear or undefined from three extents: the two sides of
 * the minimum-area rectangle around its footprint, and its height from the search-tree bounds. The
 * constructor fixes the type, a unit direction and the sorted extents. For a planar shape the
 * direction is its thin axis; for a linear shape it is the long axis. isParallel and
 * isPerpendicular compare these directions within 20 degrees.
 */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class GeometryType
{
    public enum Type
    {
        PLANAR, LINEAR, UNDEFINED;
    }

    /**
     * These are thresholds on the absolute dot product of unit directions: above cos20 means
     * within 20 degrees of parallel, and below cos70 means within 20 degrees of perpendicular.
     */
    private final static double cos70 = Math.cos(Math.toRadians(70));
    private final static double cos20 = Math.cos(Math.toRadians(20));

    /**
     * These static scratch objects are shared by every instance; each constructor call overwrites
     * them before reading them.
     */
    private final static Point3d minBounds = new Point3d();
    private final static Point3d maxBounds = new Point3d();
    private final static Vector3d edge1 = new Vector3d();
    private final static Vector3d edge2 = new Vector3d();

    private final Type type;
    private final Vector3d direction = new Vector3d();
    private final Point[] boundingRectangle;
    private final double[] sortedDims;

    public GeometryType(SEntity entity)
    {
        boundingRectangle = GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin.getFootprint(entity));

        ModelSearchTreePlugin.getInstance().getBounds(entity, minBounds, maxBounds);

        // Consecutive corners 0-1 and 1-2 give two adjacent sides, so the rectangle must have at
        // least three corners.
        edge1.sub(boundingRectangle[1], boundingRectangle[0]);
        edge2.sub(boundingRectangle[2], boundingRectangle[1]);

        double l = edge1.length();
        double w = edge2.length();
        double h = maxBounds.z - minBounds.z;

        // Flat tests run before elongated ones, each in the order edge1, edge2, vertical, and the
        // first match wins. For l=10, w=4, h=1 only the vertical flat test passes (2 < 10 and 2 <
        // 4), so the shape is planar with a vertical direction.
        if (isFlat(l, w, h))
        {
            type = Type.PLANAR;
            direction.set(edge1);
        }
        else if (isFlat(w, l, h))
        {
            type = Type.PLANAR;
            direction.set(edge2);
        }
        else if (isFlat(h, l, w))
        {
            type = Type.PLANAR;
            direction.set(0, 0, 1);
        }
        else if (isElongated(l, w, h))
        {
            type = Type.LINEAR;
            direction.set(edge1);
        }
        else if (isElongated(w, l, h))
        {
            type = Type.LINEAR;
            direction.set(edge2);
        }
        else if (isElongated(h, l, w))
        {
            type = Type.LINEAR;
            direction.set(0, 0, 1);
        }
        else
        {
            type = Type.UNDEFINED;
            direction.set(0, 0, 1);
        }
        direction.normalize();

        sortedDims = new double[]{l, w, h};
        Arrays.sort(sortedDims);
    }

    public Point[] getMinimumAreaBoundingRectangle()
    {
        return boundingRectangle;
    }

    public Vector3d getDirection()
    {
        return direction;
    }

    public boolean isPlanar()
    {
        return type == Type.PLANAR;
    }

    public boolean isLinear()
    {
        return type == Type.LINEAR;
    }

    public boolean isUndefined()
    {
        return type == Type.UNDEFINED;
    }

    public Type getType()
    {
        return type;
    }

    public double getShortestDim()
    {
        return sortedDims[0];
    }

    public double getMedianDim()
    {
        return sortedDims[1];
    }

    public double getLongestDim()
    {
        return sortedDims[2];
    }

    /**
     * Mixed types compare a plane's normal with a line's axis, so a line lying in a plane counts
     * as parallel. A floor slab (vertical normal) and a horizontal beam give a dot product of 0,
     * which is below cos70.
     */
    public boolean isParallel(GeometryType other)
    {
        if (type == Type.UNDEFINED || other.type == Type.UNDEFINED)
        {
            return false;
        }
        else if (type == other.type)
        {
            return Math.abs(direction.dot(other.direction)) > cos20;
        }
        else  // type != other.type
        {
            return Math.abs(direction.dot(other.direction)) < cos70;
        }
    }

    public boolean isPerpendicular(GeometryType other)
    {
        if (type == Type.UNDEFINED || other.type == Type.UNDEFINED)
        {
            return false;
        }
        else if (type == other.type)
        {
            return Math.abs(direction.dot(other.direction)) < cos70;
        }
        else  // type != other.type
        {
            return Math.abs(direction.dot(other.direction)) > cos20;
        }
    }

    /**
     * The halved length must exceed both other extents. For 10, 3, 2 the half is 5, which beats
     * both, so a box that fails every flat test becomes linear.
     */
    private static boolean isElongated(double long_, double short1, double short2)
    {
        long_ /= 2;
        return long_ > short1 && long_ > short2;
    }

    /**
     * The doubled extent must stay below both others; for 1, 10, 4 the result 2 qualifies.
     */
    private static boolean isFlat(double flat, double s1, double s2)
    {
        flat *= 2;
        return flat < s1 && flat < s2;
    }
}
