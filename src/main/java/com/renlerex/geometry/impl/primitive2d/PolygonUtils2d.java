package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.geometry.primitive2d.SegmentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computations on simple polygons in RxR, given as their vertices in order (not closed: the last
 * vertex connects back to the first).
 */
public final class PolygonUtils2d
{
    private static final double EPSILON = 1e-9;

    private PolygonUtils2d()
    {
    }

    /**
     * @return The area of the triangle
     */
    public static double triangleArea(Vector2d a, Vector2d b, Vector2d c)
    {
        return Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (c.getX() - a.getX()) * (b.getY() - a.getY())) / 2.0;
    }

    /**
     * @return Twice the signed area: positive for counter-clockwise polygons
     */
    private static double signedDoubleArea(Vector2d[] vertices)
    {
        double sum = 0.0;
        for (int i = 0; i < vertices.length; i++)
        {
            Vector2d current = vertices[i];
            Vector2d next = vertices[(i + 1) % vertices.length];
            sum += current.getX() * next.getY() - next.getX() * current.getY();
        }
        return sum;
    }

    /**
     * @return The area of the polygon
     */
    public static double computeArea(Vector2d[] vertices)
    {
        return Math.abs(signedDoubleArea(vertices)) / 2.0;
    }

    /**
     * @return True if the vertices run counter-clockwise
     */
    public static boolean isCounterClockwise(Vector2d[] vertices)
    {
        return signedDoubleArea(vertices) > 0.0;
    }

    /**
     * @return The length of the closed outline
     */
    public static double computePerimeter(Vector2d[] vertices)
    {
        double perimeter = 0.0;
        for (int i = 0; i < vertices.length; i++)
        {
            perimeter += vertices[i].getDistance(vertices[(i + 1) % vertices.length]);
        }
        return perimeter;
    }

    /**
     * Sets centroid to the centre of mass of the polygon area; a polygon without area gets the mean
     * of its vertices.
     */
    public static void computeCentroid(Vector2d[] vertices, MVector2d centroid)
    {
        double doubleArea = signedDoubleArea(vertices);
        double x = 0.0;
        double y = 0.0;
        if (doubleArea == 0.0)
        {
            for (Vector2d vertex : vertices)
            {
                x += vertex.getX() / vertices.length;
                y += vertex.getY() / vertices.length;
            }
            centroid.set(x, y);
            return;
        }
        for (int i = 0; i < vertices.length; i++)
        {
            Vector2d current = vertices[i];
            Vector2d next = vertices[(i + 1) % vertices.length];
            double cross = current.getX() * next.getY() - next.getX() * current.getY();
            x += (current.getX() + next.getX()) * cross;
            y += (current.getY() + next.getY()) * cross;
        }
        centroid.set(x / (3.0 * doubleArea), y / (3.0 * doubleArea));
    }

    /**
     * @return True if the point is inside the polygon or on its outline
     */
    public static boolean containsPoint(Vector2d point, Vector2d[] vertices)
    {
        boolean inside = false;
        for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++)
        {
            Vector2d a = vertices[i];
            Vector2d b = vertices[j];
            if (SegmentUtil.distanceSquaredToPoint(point, b, a) < EPSILON)
            {
                return true;
            }
            if ((a.getY() > point.getY()) != (b.getY() > point.getY())
                && point.getX() < (b.getX() - a.getX()) * (point.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX())
            {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * @return True if the polygon turns the same way at every vertex; collinear vertices are
     * ignored
     */
    public static boolean isConvex(Vector2d[] vertices)
    {
        if (vertices.length < 3)
        {
            return false;
        }
        double orientation = Math.signum(signedDoubleArea(vertices));
        for (int i = 0; i < vertices.length; i++)
        {
            if (turn(vertices[i], vertices[(i + 1) % vertices.length], vertices[(i + 2) % vertices.length])
                * orientation < -EPSILON)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Classifies a polygon against another polygon with holes.
     *
     * @param inner The polygon to classify
     * @param outer The polygon it is compared with
     * @param holes Holes of the outer polygon
     * @return 'i' if inner lies inside outer and outside its holes (touching allowed), 'o' if the
     * two do not overlap, 'b' if their outlines cross or the inner polygon covers the outer one or
     * one of its holes
     */
    public static char classifyPolygon(Vector2d[] inner, Vector2d[] outer, Vector2d[][] holes)
    {
        if (outlinesCross(inner, outer))
        {
            return 'b';
        }
        for (Vector2d[] hole : holes)
        {
            if (outlinesCross(inner, hole))
            {
                return 'b';
            }
        }
        // The outlines do not cross, so one vertex decides on which side a whole polygon lies. The
        // midpoint of an edge is used as well, since all vertices may lie on the other outline.
        if (inside(inner, outer))
        {
            for (Vector2d[] hole : holes)
            {
                if (inside(inner, hole))
                {
                    return 'o';
                }
                if (inside(hole, inner))
                {
                    return 'b';
                }
            }
            return 'i';
        }
        return inside(outer, inner) ? 'b' : 'o';
    }

    /**
     * @return The squared distance between two polygons; 0 if they overlap
     */
    public static double polygonDistanceSquared(Vector2d[] first, Vector2d[] second)
    {
        if (classifyPolygon(first, second, new Vector2d[0][]) != 'o')
        {
            return 0.0;
        }
        return findClosestPoints(first, second, MVector2d.create(), MVector2d.create());
    }

    /**
     * Sets closest1 and closest2 to the closest points of the two outlines.
     *
     * @return The squared distance between the outlines
     */
    public static double findClosestPoints(Vector2d[] first, Vector2d[] second, MVector2d closest1, MVector2d closest2)
    {
        double best = Double.MAX_VALUE;
        MVector2d point1 = MVector2d.create();
        MVector2d point2 = MVector2d.create();
        for (int i = 0; i < first.length; i++)
        {
            for (int j = 0; j < second.length; j++)
            {
                double distance = SegmentUtil.closestPoints(first[i], first[(i + 1) % first.length],
                    second[j], second[(j + 1) % second.length], point1, point2);
                if (distance < best)
                {
                    best = distance;
                    closest1.set(point1);
                    closest2.set(point2);
                }
            }
        }
        return best;
    }

    /**
     * @return The squared distance from the segment to the polygon; 0 if it touches or lies inside
     */
    public static double segmentDistanceSquared(Segment2d segment, Vector2d[] vertices)
    {
        if (containsPoint(segment.getStartPoint(), vertices))
        {
            return 0.0;
        }
        double best = Double.MAX_VALUE;
        for (int i = 0; i < vertices.length; i++)
        {
            best = Math.min(best, SegmentUtil.segmentDistanceSquared(segment.getStartPoint(), segment.getEndPoint(),
                vertices[i], vertices[(i + 1) % vertices.length]));
        }
        return best;
    }

    /**
     * Moves every edge outward by the radius (inward for a negative radius), keeping the corners
     * sharp.
     *
     * @return The vertices of the offset polygon, in the same order
     */
    public static Vector2d[] offsetVertices(Vector2d[] vertices, double radius)
    {
        int count = vertices.length;
        Vector2d[] result = new Vector2d[count];
        // Outward normal of edge (dx, dy) is (dy, -dx) for counter-clockwise polygons.
        double side = isCounterClockwise(vertices) ? 1.0 : -1.0;
        for (int i = 0; i < count; i++)
        {
            Vector2d previous = vertices[(i + count - 1) % count];
            Vector2d current = vertices[i];
            Vector2d next = vertices[(i + 1) % count];
            MVector2d n1 = MVector2d.create(current.getY() - previous.getY(), previous.getX() - current.getX());
            MVector2d n2 = MVector2d.create(next.getY() - current.getY(), current.getX() - next.getX());
            n1.normalize();
            n2.normalize();
            double scale = side * radius / (1.0 + n1.getDotProduct(n2));
            result[i] = MVector2d.create(current.getX() + (n1.getX() + n2.getX()) * scale,
                current.getY() + (n1.getY() + n2.getY()) * scale);
        }
        return result;
    }

    /**
     * Removes repeated vertices and vertices where the outline turns by less than the tolerance.
     *
     * @param angleTolerance Smallest turn in radians that keeps a vertex
     * @return The remaining vertices; at least three are kept
     */
    public static MVector2d[] simplifyVertices(Vector2d[] vertices, double angleTolerance)
    {
        List<Vector2d> remaining = new ArrayList<>(Arrays.asList(vertices));
        boolean removed = true;
        while (removed && remaining.size() > 3)
        {
            removed = false;
            for (int i = 0; i < remaining.size() && remaining.size() > 3; i++)
            {
                Vector2d previous = remaining.get((i + remaining.size() - 1) % remaining.size());
                Vector2d current = remaining.get(i);
                Vector2d next = remaining.get((i + 1) % remaining.size());
                MVector2d incoming = current.getDifference(previous);
                MVector2d outgoing = next.getDifference(current);
                if (incoming.getLengthSquared() == 0.0 || outgoing.getLengthSquared() == 0.0
                    || incoming.getAngle(outgoing) < angleTolerance)
                {
                    remaining.remove(i);
                    removed = true;
                    i--;
                }
            }
        }
        return remaining.stream().map(MVector2d::create).toArray(MVector2d[]::new);
    }

    private static double turn(Vector2d a, Vector2d b, Vector2d c)
    {
        return (b.getX() - a.getX()) * (c.getY() - b.getY()) - (b.getY() - a.getY()) * (c.getX() - b.getX());
    }

    /**
     * @return True if two edges of the outlines cross properly (not just touch)
     */
    private static boolean outlinesCross(Vector2d[] first, Vector2d[] second)
    {
        for (int i = 0; i < first.length; i++)
        {
            Vector2d a = first[i];
            Vector2d b = first[(i + 1) % first.length];
            for (int j = 0; j < second.length; j++)
            {
                Vector2d c = second[j];
                Vector2d d = second[(j + 1) % second.length];
                double d1 = turn(c, d, a);
                double d2 = turn(c, d, b);
                double d3 = turn(a, b, c);
                double d4 = turn(a, b, d);
                if (((d1 > EPSILON && d2 < -EPSILON) || (d1 < -EPSILON && d2 > EPSILON))
                    && ((d3 > EPSILON && d4 < -EPSILON) || (d3 < -EPSILON && d4 > EPSILON)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return True if every vertex and edge midpoint of the first polygon is inside the second or on
     * its outline
     */
    private static boolean inside(Vector2d[] first, Vector2d[] second)
    {
        for (int i = 0; i < first.length; i++)
        {
            Vector2d next = first[(i + 1) % first.length];
            Vector2d middle = MVector2d.create((first[i].getX() + next.getX()) / 2, (first[i].getY() + next.getY()) / 2);
            if (!containsPoint(first[i], second) || !containsPoint(middle, second))
            {
                return false;
            }
        }
        return first.length > 0;
    }
}
