package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Helpers of the pointing tools: which component a pick stands for, and the line shapes of the
 * markups (each shape as segments, two points each).
 */
final class ComponentResolver
{
    /** Segments per full turn of an ellipse. */
    private static final int ELLIPSE_SEGMENTS = 48;

    /** Arcs per side of a cloud. */
    private static final int CLOUD_ARCS = 4;

    private static final Color3f SELECTION_COLOR = new Color3f(0.0f, 1.0f, 0.0f);

    private ComponentResolver()
    {
    }

    /**
     * @return the whole the picked part belongs to (its topmost decomposing component), or the
     *         entity itself
     */
    static SEntity resolve(SEntity entity)
    {
        SEntity result = entity;
        for (int depth = 0; depth < 16; depth++)
        {
            List<SEntity> wholes = new ArrayList<SEntity>(result.getRelated(SDecomposes.class, false, SEntity.class));
            if (wholes.isEmpty())
            {
                break;
            }
            result = wholes.get(0);
        }
        return result;
    }

    /**
     * @return the outline of the entity's bounding rectangle, under the key, or null when the
     *         entity does not lie in a plane
     */
    static VisualizationEntity createSelectionVisualization(VisualizationEntity entity, String key)
    {
        Point3d[] rectangle = entity.getBoundingRectangle();
        if (rectangle == null)
        {
            return null;
        }
        LineArrayEntity outline = new LineArrayEntity(rectangle, (Point3d[][]) null, SELECTION_COLOR, 0.0f, 2.0f);
        outline.setUserData(key);
        outline.setNoZBufferTest(true);
        return outline;
    }

    /**
     * @return the translation from the first point to the second
     */
    static Transform3D createMoveTransform(VisualizationEntity entity, Point3d from, Point3d to)
    {
        Vector3d move = new Vector3d();
        move.sub(to, from);
        Transform3D transform = new Transform3D();
        transform.setTranslation(move);
        return transform;
    }

    /**
     * @return the outline of the entity's bounding rectangle, grown by the margin and moved from
     *         the first point to the second, or null
     */
    static Point3d[] createMovePreviewPoints(VisualizationEntity entity, Point3d from, Point3d to, double margin)
    {
        Point3d[] rectangle = entity.getBoundingRectangle();
        if (rectangle == null)
        {
            return null;
        }
        Vector3d move = new Vector3d();
        move.sub(to, from);
        Point3d center = new Point3d();
        for (Point3d p : rectangle)
        {
            center.add(p);
        }
        center.scale(0.25);
        ArrayList<Point3d> corners = new ArrayList<Point3d>();
        for (Point3d p : rectangle)
        {
            Vector3d outward = new Vector3d();
            outward.sub(p, center);
            if (outward.lengthSquared() > 0)
            {
                outward.normalize();
            }
            Point3d corner = new Point3d(p);
            corner.scaleAdd(margin, outward, corner);
            corner.add(move);
            corners.add(corner);
        }
        return loop(corners);
    }

    /**
     * The drawn points already come as segments.
     */
    static Point3d[] createFreeHandPoints(List<Point3d> points)
    {
        return points.toArray(new Point3d[points.size()]);
    }

    static Point3d[] createLinePoints(Point3d start, Point3d end)
    {
        return new Point3d[] {new Point3d(start), new Point3d(end)};
    }

    /**
     * A line from start to end with a head at the end, a fifth of the length long, in the plane
     * of the normal.
     */
    static Point3d[] createArrowPoints(Vector3d normal, Point3d start, Point3d end)
    {
        Vector3d back = new Vector3d();
        back.sub(start, end);
        double length = back.length();
        if (length == 0)
        {
            return null;
        }
        back.scale(0.2);
        Vector3d across = new Vector3d();
        across.cross(normal, back);
        across.normalize();
        across.scale(0.5 * back.length());
        Point3d head1 = new Point3d(end);
        head1.add(back);
        head1.add(across);
        Point3d head2 = new Point3d(end);
        head2.add(back);
        head2.sub(across);
        return new Point3d[] {new Point3d(start), new Point3d(end), new Point3d(end), head1,
            new Point3d(end), head2};
    }

    /**
     * The ellipse inside the rectangle with the opposite corners start and end, whose sides run
     * along the horizontal vector and across it in the plane of the normal.
     */
    static Point3d[] createEllipsePoints(Vector3d normal, Vector3d horizontal, Point3d start, Point3d end)
    {
        Vector3d[] axes = rectangleAxes(normal, horizontal, start, end);
        Point3d center = new Point3d();
        center.interpolate(start, end, 0.5);
        ArrayList<Point3d> points = new ArrayList<Point3d>();
        for (int i = 0; i < ELLIPSE_SEGMENTS; i++)
        {
            double angle = 2 * Math.PI * i / ELLIPSE_SEGMENTS;
            Point3d p = new Point3d(center);
            p.scaleAdd(Math.cos(angle), axes[0], p);
            p.scaleAdd(Math.sin(angle), axes[1], p);
            points.add(p);
        }
        return loop(points);
    }

    /**
     * A cloud along the rectangle with the opposite corners start and end: outward arcs along
     * each side.
     */
    static Point3d[] createCloudPoints(Vector3d normal, Vector3d horizontal, Point3d start, Point3d end)
    {
        Vector3d[] axes = rectangleAxes(normal, horizontal, start, end);
        Point3d center = new Point3d();
        center.interpolate(start, end, 0.5);
        double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        ArrayList<Point3d> points = new ArrayList<Point3d>();
        for (int side = 0; side < 4; side++)
        {
            Point3d a = corner(center, axes, corners[side]);
            Point3d b = corner(center, axes, corners[(side + 1) % 4]);
            Vector3d outward = new Vector3d();
            outward.interpolate(a, b, 0.5);
            outward.sub(center);
            outward.normalize();
            for (int arc = 0; arc < CLOUD_ARCS; arc++)
            {
                Point3d arcStart = new Point3d();
                Point3d arcEnd = new Point3d();
                arcStart.interpolate(a, b, (double) arc / CLOUD_ARCS);
                arcEnd.interpolate(a, b, (double) (arc + 1) / CLOUD_ARCS);
                double radius = 0.5 * arcStart.distance(arcEnd);
                Vector3d along = new Vector3d();
                along.sub(arcEnd, arcStart);
                along.normalize();
                Point3d arcCenter = new Point3d();
                arcCenter.interpolate(arcStart, arcEnd, 0.5);
                for (int i = 0; i <= 8; i++)
                {
                    double angle = Math.PI * i / 8;
                    Point3d p = new Point3d(arcCenter);
                    p.scaleAdd(-radius * Math.cos(angle), along, p);
                    p.scaleAdd(radius * Math.sin(angle), outward, p);
                    points.add(p);
                }
            }
        }
        return loop(points);
    }

    /**
     * The half sides of the rectangle with the opposite corners start and end: along the
     * horizontal vector, and across it in the plane of the normal.
     */
    private static Vector3d[] rectangleAxes(Vector3d normal, Vector3d horizontal, Point3d start, Point3d end)
    {
        Vector3d diagonal = new Vector3d();
        diagonal.sub(end, start);
        Vector3d h = new Vector3d(horizontal);
        h.normalize();
        Vector3d v = new Vector3d();
        v.cross(normal, h);
        v.normalize();
        h.scale(0.5 * diagonal.dot(h));
        v.scale(0.5 * diagonal.dot(v));
        return new Vector3d[] {h, v};
    }

    private static Point3d corner(Point3d center, Vector3d[] axes, double[] signs)
    {
        Point3d p = new Point3d(center);
        p.scaleAdd(signs[0], axes[0], p);
        p.scaleAdd(signs[1], axes[1], p);
        return p;
    }

    /**
     * @return the closed loop through the points as segments
     */
    private static Point3d[] loop(List<Point3d> points)
    {
        Point3d[] segments = new Point3d[2 * points.size()];
        for (int i = 0; i < points.size(); i++)
        {
            segments[2 * i] = new Point3d(points.get(i));
            segments[2 * i + 1] = new Point3d(points.get((i + 1) % points.size()));
        }
        return segments;
    }
}
