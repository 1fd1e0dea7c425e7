/*
 * Treats the inherited vertex list as four corners in order, v0 to v3, and derives sides, lengths
 * and resizing from that order. getSides compares the lengths of v0-v1 and v1-v2 to pick one pair
 * of opposite sides, and the longer and shorter getters all use it. setPoints drops duplicates and
 * checks that the result is a rectangle before replacing the corners, while the constructor stores
 * the points unchecked.
 */
package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MRectangle2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.Rectangle2d;
import com.renlerex.geometry.primitive2d.Segment2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plane representation of a two-dimensional rectangle where each side is parallel to another
 * side and every angle is ninety degrees.
 */
public class MRectangle2dImpl extends MPolygon2dImpl implements MRectangle2d
{
    /**
     * Unlike setPoints, this neither removes duplicates nor checks the shape; the methods here
     * read vertices 0 to 3 and need at least four.
     */
    public MRectangle2dImpl(List<? extends Vector2d> points)
    {
        super(points);
    }

    @Override
    public Segment2d getLongerRectangleSegment()
    {
        // Returns the side of the chosen pair that starts at v0 or v1.
        return getSides(true).get(0);
    }

    @Override
    public List<Segment2d> getLongerRectangleSegments()
    {
        return getSides(true);
    }

    @Override
    public double getLongerRectangleSegmentLength()
    {
        Segment2d segment = getLongerRectangleSegment();
        return segment.length();
    }

    @Override
    public Segment2d getShorterRectangleSegment()
    {
        return getSides(false).get(0);
    }

    @Override
    public List<Segment2d> getShorterRectangleSegments()
    {
        return getSides(false);
    }

    @Override
    public double getShorterRectangleSegmentLength()
    {
        return getShorterRectangleSegment().length();
    }

    @Override
    public boolean equalsWithTolerance(Rectangle2d otherRectangle, double tolerance)
    {
        List<Vector2d> thisVertices = getVertices();
        List<Vector2d> otherVertices = otherRectangle.getVertices();

        // Vertices are compared pairwise in stored order, so the same rectangle listed from a
        // different start corner does not match.
        if (otherVertices.size() != thisVertices.size())
        {
            return false;
        }

        for (int i = 0; i < thisVertices.size(); i++)
        {
            Vector2d thisVertex = thisVertices.get(i);
            Vector2d otherVertex = otherVertices.get(i);
            if (!thisVertex.equalsWithTolerance(otherVertex, tolerance))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void resize(double radius)
    {
        // side1 and side3 run the same way, v0 to v1 and v3 to v2, so their start points and end
        // points pair up across the rectangle to form side2 and side4.
        MSegment2d side1 = createResizedSegment(vertices.get(0), vertices.get(1), radius);
        MSegment2d side3 = createResizedSegment(vertices.get(3), vertices.get(2), radius);

        MSegment2d side2 = createResizedSegment(side1.getStartPoint(), side3.getStartPoint(), radius);
        MSegment2d side4 = createResizedSegment(side1.getEndPoint(), side3.getEndPoint(), radius);

        List<Vector2d> corners = Arrays.asList(side2.getStartPoint(), side4.getStartPoint(),
            side4.getEndPoint(), side2.getEndPoint());

        // setPoints returns false without changing anything if the new corners are not a
        // rectangle; the result is not checked here, so such a resize leaves the rectangle as it
        // was.
        setPoints(corners);
    }

    private MSegment2d createResizedSegment(Vector2d start, Vector2d end, double radius)
    {
        MSegment2d segment = MSegment2d.create(start, end);
        segment.resize2d(radius);
        return segment;
    }

    private List<Segment2d> getSides(boolean getLonger)
    {
        Vector2d v0 = vertices.get(0);
        Vector2d v1 = vertices.get(1);
        Vector2d v2 = vertices.get(2);

        // Example: (0,0), (4,0), (4,1), (0,1) gives 16 > 1, so the longer pair is v0-v1 and v2-v3
        // and the shorter is v1-v2 and v3-v0. On a tie, as in a square, longer picks v1-v2 and
        // v3-v0 and shorter the other pair, so the two always differ.
        boolean useVertices02and13 = getLonger ? v0.getDistanceSquared(v1) > v1.getDistanceSquared(v2)
            : !(v0.getDistanceSquared(v1) > v1.getDistanceSquared(v2));
        Vector2d v3 = vertices.get(3);

        List<Segment2d> segments = new ArrayList<>();

        if (useVertices02and13)
        {
            segments.add(MSegment2d.create(v0, v1));
            segments.add(MSegment2d.create(v2, v3));
        }
        else
        {
            segments.add(MSegment2d.create(v1, v2));
            segments.add(MSegment2d.create(v3, v0));
        }

        return segments;
    }

    @Override
    public boolean setPoints(List<? extends Vector2d> vertexPositions)
    {
        // On failure the stored vertices are untouched; on success they are replaced by the
        // deduplicated points.
        List<Vector2d> uniqueVertices = RectangleUtils2d.removeDuplicates(vertexPositions);
        if (!RectangleUtils2d.isRectangle(uniqueVertices))
        {
            return false;
        }

        vertices.clear();
        uniqueVertices.forEach(p -> vertices.add(MVector2d.create(p)));

        return true;
    }
}
