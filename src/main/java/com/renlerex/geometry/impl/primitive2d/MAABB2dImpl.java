/*
 * Keeps an axis-aligned box as two mutable corner vectors that every query reads and every mutator
 * changes in place. Boxes built from a point collection start inverted, at plus and minus
 * Double.MAX_VALUE, and grow through extend. With no points the box stays inverted, so its sizes
 * are negative, isDegenerate is true and it contains nothing. getVertices feeds getEdges, and both
 * return empty lists for a degenerate box. The getters hand out the corner objects themselves, so
 * later extend, resize, set or translate calls show through them.
 */
package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.AABB2d;
import com.renlerex.geometry.primitive2d.MAABB2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.Segment2d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An axis-aligned bounding box (AABB) represented in {@link Vector2d} coordinates.
 */
public class MAABB2dImpl implements MAABB2d
{
    /**
     * Lower and upper corners; queries assume lower <= upper on each axis for a proper box, but
     * nothing here enforces it.
     */
    private final MVector2d lowerBound;
    private final MVector2d upperBound;

    public MAABB2dImpl(Vector2d lowerBoundIn, Vector2d upperBoundIn)
    {
        lowerBound = MVector2d.create(lowerBoundIn);
        upperBound = MVector2d.create(upperBoundIn);
    }

    public MAABB2dImpl(Collection<Vector2d> positions)
    {
        // Inverted start, so the first extended point becomes both corners: extending by (2,5)
        // gives min(MAX,2)=2 and max(-MAX,2)=2 on x.
        lowerBound = MVector2d.create(Double.MAX_VALUE, Double.MAX_VALUE);
        upperBound = MVector2d.create(-Double.MAX_VALUE, -Double.MAX_VALUE);
        extend(positions);
    }

    @Override
    public boolean contains(Vector2d point)
    {
        // Bounds are inclusive, so points on an edge or corner count as inside.
        boolean x = point.getX() <= upperBound.getX() && point.getX() >= lowerBound.getX();
        boolean y = point.getY() <= upperBound.getY() && point.getY() >= lowerBound.getY();
        return x && y;
    }

    @Override
    public boolean contains(AABB2d bbIn)
    {
        // Checking the two opposite corners is enough because the box is convex, provided the
        // other box has lower <= upper on each axis.
        return contains(bbIn.getLowerBound()) && contains(bbIn.getUpperBound());
    }

    @Override
    public MVector2d getCentroid()
    {
        MVector2d centroidOut = MVector2d.create(lowerBound);
        centroidOut.interpolate(upperBound, 0.5);
        return centroidOut;
    }

    @Override
    public List<Segment2d> getEdges()
    {
        List<Vector2d> corners = getVertices();
        int size = corners.size();
        List<Segment2d> edges = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
        {
            // Wraps around so the last corner joins the first: with four corners the edges are
            // 0-1, 1-2, 2-3 and 3-0, and with none the loop does not run.
            int nextIndex = (i + 1) % size;
            edges.add(MSegment2d.create(corners.get(i), corners.get(nextIndex)));
        }

        return edges;
    }

    @Override
    public Vector2d getLowerBound()
    {
        return lowerBound;
    }

    @Override
    public double getSizeX()
    {
        return upperBound.getX() - lowerBound.getX();
    }

    @Override
    public double getSizeY()
    {
        return upperBound.getY() - lowerBound.getY();
    }

    @Override
    public Vector2d getUpperBound()
    {
        return upperBound;
    }

    @Override
    public double getArea()
    {
        return getSizeX() * getSizeY();
    }

    @Override
    public boolean intersects(AABB2d other)
    {
        // Boxes are disjoint only when one lies wholly beyond the other on some axis; the strict
        // comparisons make touching boxes intersect, e.g. x-ranges [0,1] and [1,2].
        return !(getLowerBound().getX() > other.getUpperBound().getX() ||
            other.getLowerBound().getX() > getUpperBound().getX() ||
            getLowerBound().getY() > other.getUpperBound().getY() ||
            other.getLowerBound().getY() > getUpperBound().getY());
    }

    @Override
    public boolean isDegenerate()
    {
        // Zero-width, zero-height and inverted boxes all count, including the box built from an
        // empty collection.
        return getSizeX() <= 0.0 || getSizeY() <= 0.0;
    }

    @Override
    public final void extend(Vector2d positionIn)
    {
        // Example: (0,0)-(2,2) extended by (3,-1) becomes (0,-1)-(3,2).
        double x = Math.min(lowerBound.getX(), positionIn.getX());
        double y = Math.min(lowerBound.getY(), positionIn.getY());
        lowerBound.set(x, y);

        x = Math.max(upperBound.getX(), positionIn.getX());
        y = Math.max(upperBound.getY(), positionIn.getY());
        upperBound.set(x, y);
    }

    /**
     * Extends this {@link AABB2d} to a minimal {@link AABB2d} that still fits the original
     * {@link AABB2d} and the given points.
     *
     * @param positions the positions to be fitted
     */
    @Override
    public final void extend(Collection<Vector2d> positions)
    {
        for (Vector2d pos : positions)
        {
            extend(pos);
        }
    }

    /**
     * @param sizeMod How much to increase the size in all directions.
     */
    public void resize(double sizeMod)
    {
        // Each side moves outward by sizeMod, so each size grows by 2*sizeMod; a negative value
        // shrinks the box, and past half a size it inverts it.
        double x = lowerBound.getX() - sizeMod;
        double y = lowerBound.getY() - sizeMod;
        lowerBound.set(x, y);

        x = upperBound.getX() + sizeMod;
        y = upperBound.getY() + sizeMod;
        upperBound.set(x, y);
    }

    @Override
    public void set(Vector2d lowerIn, Vector2d upperIn)
    {
        // No check that lowerIn <= upperIn; an inverted pair makes the box degenerate.
        setLowerBound(lowerIn);
        setUpperBound(upperIn);
    }

    @Override
    public void setUpperBound(Vector2d upperBoundIn)
    {
        upperBound.set(upperBoundIn);
    }

    @Override
    public void setLowerBound(Vector2d lowerBoundIn)
    {
        lowerBound.set(lowerBoundIn);
    }

    @Override
    public void translate(Vector2d vIn)
    {
        // Both corners move by the same vector, so sizes and area stay the same.
        lowerBound.add(vIn);
        upperBound.add(vIn);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the two corners in fixed order, matching the fields that equals compares.
        result = prime * result +
            ((lowerBound == null) ? 0 : lowerBound.hashCode());
        result = prime * result +
            ((upperBound == null) ? 0 : upperBound.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Any AABB2d implementation can be equal, compared through its getters against these
        // corners.
        if (!(obj instanceof AABB2d))
        {
            return false;
        }

        AABB2d other = (AABB2d) obj;
        if (lowerBound == null)
        {
            if (other.getLowerBound() != null)
            {
                return false;
            }
        }
        else if (!lowerBound.equals(other.getLowerBound()))
        {
            return false;
        }
        if (upperBound == null)
        {
            if (other.getUpperBound() != null)
            {
                return false;
            }
        }
        else if (!upperBound.equals(other.getUpperBound()))
        {
            return false;
        }
        return true;
    }

    @Override
    public List<Vector2d> getVertices()
    {
        // A degenerate box has no corners, so getEdges also returns an empty list.
        if (isDegenerate())
        {
            return Collections.emptyList();
        }

        List<Vector2d> corners = new ArrayList<>(4);

        // Corners go upper-right, upper-left, lower-left, lower-right, counterclockwise when y
        // points up.
        corners.add(MVector2d.create(upperBound));

        corners.add(MVector2d.create(lowerBound.getX(), upperBound.getY()));

        corners.add(MVector2d.create(lowerBound));

        corners.add(MVector2d.create(upperBound.getX(), lowerBound.getY()));

        return corners;
    }

    @Override
    public String toString()
    {
        return lowerBound + " - " + upperBound;
    }
}
