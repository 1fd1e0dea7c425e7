package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Line segments: every two consecutive points form one segment. A pattern type other than 0 draws
 * the lines dashed (1), dotted (2), dash-dotted (3) or with the pattern mask (4).
 */
@ExtensionInterface
public class LineArrayEntity
    extends VisualizationEntity
{
    private static final long serialVersionUID = -4826440163960826391L;

    /** The colour of lines that have none of their own. */
    public static final Color3f DEFAULT_COLOR = new Color3f(0.0f, 0.0f, 1.0f);

    private final Point3d[] points;
    private int patternType = 0;
    private int patternMask = 0xFFFF;
    private int patternScaleFactor = 1;

    /**
     * @param points the segments, two points each
     */
    public LineArrayEntity(Point3d[] points, Color3f color, float transparency, float thickness)
    {
        super(color, transparency, thickness);
        this.points = copyPoints(points);
        if (this.points != null && this.points.length > 0)
        {
            offset.set(this.points[0]);
        }
    }

    /**
     * @param points the segments, two points each
     */
    public LineArrayEntity(List<? extends Point3d> points, Color3f color, float transparency, float thickness)
    {
        this(points.toArray(new Point3d[points.size()]), color, transparency, thickness);
    }

    /**
     * Draws the outlines of a polygon and its holes as closed loops.
     */
    public LineArrayEntity(Point3d[] outer, Point3d[][] inner, Color3f color, float transparency,
                           float thickness)
    {
        this(outlines(outer, inner), color, transparency, thickness);
    }

    private static Point3d[] outlines(Point3d[] outer, Point3d[][] inner)
    {
        ArrayList<Point3d> segments = new ArrayList<Point3d>();
        addLoop(outer, segments);
        if (inner != null)
        {
            for (Point3d[] loop : inner)
            {
                addLoop(loop, segments);
            }
        }
        return segments.toArray(new Point3d[segments.size()]);
    }

    private static void addLoop(Point3d[] loop, ArrayList<Point3d> segments)
    {
        if (loop == null)
        {
            return;
        }
        for (int i = 0; i < loop.length; i++)
        {
            segments.add(loop[i]);
            segments.add(loop[(i + 1) % loop.length]);
        }
    }

    public Point3d[] getPoints()
    {
        return points;
    }

    @Override
    protected Point3d[] getScenePoints()
    {
        return toScene(points);
    }

    public Point3d[] getLocalPoints()
    {
        return toLocal(points);
    }

    public int getPatternType()
    {
        return patternType;
    }

    public void setPatternType(int patternType)
    {
        this.patternType = patternType;
    }

    public int getPatternMask()
    {
        return patternMask;
    }

    public void setPatternMask(int patternMask)
    {
        this.patternMask = patternMask;
    }

    public int getPatternScaleFactor()
    {
        return patternScaleFactor;
    }

    public void setPatternScaleFactor(int patternScaleFactor)
    {
        this.patternScaleFactor = patternScaleFactor;
    }
}
