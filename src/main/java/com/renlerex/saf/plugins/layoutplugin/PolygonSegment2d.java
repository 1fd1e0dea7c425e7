package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A straight stretch of a polygon's outline in the XY plane: consecutive edges in line with each
 * other form one segment.
 */
@ExtensionInterface
final class PolygonSegment2d
{
    /** Sine of the largest angle between edges that still count as one straight stretch. */
    private static final double COLLINEAR_SINE = 0.01;

    private final Point startPoint;
    private final Point endPoint;

    private PolygonSegment2d(Point startPoint, Point endPoint)
    {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    Point getStartPoint()
    {
        return startPoint;
    }

    Point getEndPoint()
    {
        return endPoint;
    }

    double getLength()
    {
        return Math.hypot(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
    }

    /**
     * @return the straight stretches of the closed polygon at least the given length long,
     *         longest first
     */
    static PolygonSegment2d[] findSegments(Point[] polygon, double minimumLength)
    {
        List<PolygonSegment2d> segments = new ArrayList<PolygonSegment2d>();
        int n = polygon.length;
        if (n < 2)
        {
            return new PolygonSegment2d[0];
        }
        // Start at a corner, so that no stretch is split at the start of the polygon.
        int first = 0;
        for (int i = 0; i < n; i++)
        {
            if (!isStraight(polygon[(i + n - 1) % n], polygon[i], polygon[(i + 1) % n]))
            {
                first = i;
                break;
            }
        }
        Point start = polygon[first];
        for (int k = 1; k <= n; k++)
        {
            Point current = polygon[(first + k) % n];
            Point next = polygon[(first + k + 1) % n];
            if (k == n || !isStraight(start, current, next))
            {
                segments.add(new PolygonSegment2d(start, current));
                start = current;
            }
        }
        List<PolygonSegment2d> result = new ArrayList<PolygonSegment2d>();
        for (PolygonSegment2d segment : segments)
        {
            if (segment.getLength() >= minimumLength)
            {
                result.add(segment);
            }
        }
        PolygonSegment2d[] array = result.toArray(new PolygonSegment2d[result.size()]);
        Arrays.sort(array, Comparator.comparingDouble(PolygonSegment2d::getLength).reversed());
        return array;
    }

    /**
     * @return true when b lies on the straight line from a on toward c
     */
    private static boolean isStraight(Point a, Point b, Point c)
    {
        double ux = b.x - a.x;
        double uy = b.y - a.y;
        double vx = c.x - b.x;
        double vy = c.y - b.y;
        double lengths = Math.hypot(ux, uy) * Math.hypot(vx, vy);
        return lengths == 0 || (Math.abs(ux * vy - uy * vx) / lengths < COLLINEAR_SINE && ux * vx + uy * vy > 0);
    }
}
