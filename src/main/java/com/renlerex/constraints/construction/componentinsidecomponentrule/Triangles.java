package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.Surface;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * The triangles of the polygons of a brep that face the given surface: upwards for Top,
 * downwards for Bottom, sideways for Side, or all for Any. Each polygon is split into a fan of
 * triangles from its first point.
 */
final class Triangles extends TriangleIterator
{
    private final List<Point3d[]> triangles = new ArrayList<>();
    private int index = 0;

    private final Point3d vertex0 = new Point3d();
    private final Point3d vertex1 = new Point3d();
    private final Point3d vertex2 = new Point3d();
    private final Vector3d edge1 = new Vector3d();
    private final Vector3d edge2 = new Vector3d();

    Triangles(PolygonBrep brep, Surface surface)
    {
        for (int i = 0; i < brep.getNumberOfPolygons(); i++)
        {
            if (ComponentInsideComponentRule.matchesSurface(brep.getNormal(i), surface))
            {
                Point3d[] polygon = brep.getPolygon(i);
                for (int j = 1; j + 1 < polygon.length; j++)
                {
                    triangles.add(new Point3d[] { polygon[0], polygon[j], polygon[j + 1] });
                }
            }
        }
    }

    @Override
    public boolean hasNext()
    {
        return index < triangles.size();
    }

    @Override
    public void next(Point3d p1, Point3d p2, Point3d p3)
    {
        Point3d[] triangle = triangles.get(index++);
        p1.set(triangle[0]);
        p2.set(triangle[1]);
        p3.set(triangle[2]);
        if (transform != null)
        {
            transform.transform(p1);
            transform.transform(p2);
            transform.transform(p3);
        }
    }

    @Override
    public void next(Point3f p1, Point3f p2, Point3f p3)
    {
        next(vertex0, vertex1, vertex2);
        p1.set(vertex0);
        p2.set(vertex1);
        p3.set(vertex2);
    }

    /**
     * Fetches the next triangle's unit normal and returns its area; a degenerate triangle gives
     * the normal (0, 0, 1) and area 0.
     */
    @Override
    public double next(Vector3d normal)
    {
        next(vertex0, vertex1, vertex2);
        edge1.sub(vertex1, vertex0);
        edge2.sub(vertex2, vertex0);
        normal.cross(edge1, edge2);
        double length = normal.length();
        if (length > 0)
        {
            normal.scale(1 / length);
            return 0.5 * length;
        }
        normal.set(0, 0, 1);
        return 0;
    }

    @Override
    public void reset()
    {
        index = 0;
    }

    @Override
    public int size()
    {
        return triangles.size();
    }
}
