/*
 * Holds a polygon as an ordered, closed list of mutable vertices and hands most geometry to
 * PolygonUtils2d, passing it arrays built from that list. getVertexArray passes the polygon's own
 * vertex objects, while toVertexArray builds new ones for the other polygon. Edges run between
 * consecutive vertices plus a closing edge from the last back to the first. translate changes the
 * stored vertices in place, whereas resize and simplify replace the list contents. The protected
 * list is also edited directly by MRectangle2dImpl.
 */
package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.AABB2d;
import com.renlerex.geometry.primitive2d.MAABB2d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive2d.Segment2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Plane representation of a 2D discrete manifold.
 */
public class MPolygon2dImpl implements MPolygon2d
{
    /**
     * Owned by this polygon; the read-only view from getVertices stays in step with it, and
     * subclasses edit it directly.
     */
    protected final List<MVector2d> vertices = new ArrayList<>();

    /**
     * Constructs mutable polygon
     *
     * @param polygon immutable polygon
     */
    public MPolygon2dImpl(Polygon2d polygon)
    {
        // Each vertex goes through MVector2d.create so the list holds MVector2d entries whatever
        // vector type the source gives.
        polygon.forEach(p -> vertices.add(MVector2d.create(p)));
    }

    public MPolygon2dImpl(List<? extends Vector2d> listIn)
    {
        listIn.forEach(p -> vertices.add(MVector2d.create(p)));
    }

    @Override
    public List<Vector2d> getVertices()
    {
        // Callers cannot add or remove vertices through this view, and it reflects later changes
        // to the list.
        return Collections.unmodifiableList(vertices);
    }

    @Override
    public int getVertexCount()
    {
        return vertices.size();
    }

    @Override
    public boolean contains(Polygon2d polygonIn)
    {
        // Classifies the other polygon against this one with an empty hole array; only the result
        // 'i' counts as containment, while intersects accepts every result but 'o'.
        return 'i' == PolygonUtils2d
            .classifyPolygon(toVertexArray(polygonIn.getVertices()), getVertexArray(), new Vector2d[][] {});
    }

    @Override
    public boolean contains(Vector2d positionIn)
    {
        return PolygonUtils2d.containsPoint(positionIn, getVertexArray());
    }

    @Override
    public MVector2d getCentroid()
    {
        MVector2d centroidOut = MVector2d.create();
        PolygonUtils2d.computeCentroid(getVertexArray(), centroidOut);
        return centroidOut;
    }

    @Override
    public double getArea()
    {
        return PolygonUtils2d.computeArea(getVertexArray());
    }

    @Override
    public MAABB2d getBoundingRectangle()
    {
        // An empty polygon yields a zero-size box at the origin, because computeBounds needs a
        // first vertex.
        if (vertices.size() > 0)
        {
            AABB2d aabb = computeBounds();
            MVector2d upperBound = MVector2d.create(aabb.getUpperBound());
            return MAABB2d.create(MVector2d.create(aabb.getLowerBound()), upperBound);
        }
        return MAABB2d.create(MVector2d.create(0.0, 0.0), MVector2d.create(0.0, 0.0));
    }

    private AABB2d computeBounds()
    {
        // Both bounds start at the first vertex, so lower <= upper from the start and a value that
        // raises the upper bound cannot also lower the lower one, which is why else-if suffices.
        // Example: (1,1), (3,0), (0,2) gives (0,0)-(3,2).
        Vector2d firstPosition = vertices.get(0);
        MVector2d lowerBound = MVector2d.create(firstPosition);
        MVector2d upperBound = MVector2d.create(firstPosition);

        if (vertices.size() > 1)
        {
            for (int i = 1; i < vertices.size(); ++i)
            {
                Vector2d currentPosition = vertices.get(i);
                double currentXValue = currentPosition.getX();
                double currentYValue = currentPosition.getY();

                if (currentXValue > upperBound.getX())
                {
                    upperBound.setX(currentXValue);
                }
                else if (currentXValue < lowerBound.getX())
                {
                    lowerBound.setX(currentXValue);
                }

                if (currentYValue > upperBound.getY())
                {
                    upperBound.setY(currentYValue);
                }
                else if (currentYValue < lowerBound.getY())
                {
                    lowerBound.setY(currentYValue);
                }
            }
        }

        return MAABB2d.create(lowerBound, upperBound);
    }

    @Override
    public MArea toArea()
    {
        return MArea.create(vertices);
    }

    @Override
    public double getPerimeter()
    {
        return PolygonUtils2d.computePerimeter(getVertexArray());
    }

    @Override
    public Iterator<Segment2d> getEdgeIterator()
    {
        // A fresh list is built on each call, so later additions or removals of vertices do not
        // change an iterator already handed out.
        List<Segment2d> segments = new ArrayList<>();
        for (int i = 0; i < getVertexCount(); ++i)
        {
            // The modulo adds the closing edge from the last vertex to the first; a single vertex
            // gives one edge from itself to itself.
            int nextIndex = (i + 1) % getVertexCount();
            Vector2d currentVertex = getVertices().get(i);
            Vector2d nextVertex = getVertices().get(nextIndex);
            Segment2d s = MSegment2d.create(currentVertex, nextVertex);
            segments.add(s);
        }
        return segments.iterator();
    }

    @Override
    public double distanceSquared(Vector2d positionIn)
    {
        Iterator<Segment2d> iterator = getEdgeIterator();

        // Starts at Double.MAX_VALUE, which is also the result for a polygon with no vertices.
        double min = Double.MAX_VALUE;
        while (iterator.hasNext())
        {
            min = Math.min(min, iterator.next().distanceSquared(positionIn));
        }

        return min;
    }

    @Override
    public double distanceSquared(Polygon2d polygon2dIn)
    {
        return PolygonUtils2d.polygonDistanceSquared(getVertexArray(), toVertexArray(polygon2dIn.getVertices()));
    }

    @Override
    public boolean intersects(Polygon2d polygonIn)
    {
        return 'o' != PolygonUtils2d
            .classifyPolygon(toVertexArray(polygonIn.getVertices()), getVertexArray(), new Vector2d[][] {});
    }

    @Override
    public boolean isConvex()
    {
        return PolygonUtils2d.isConvex(getVertexArray());
    }

    @Override
    public boolean isCounterClockwise()
    {
        return PolygonUtils2d.isCounterClockwise(getVertexArray());
    }

    private MVector2d[] getVertexArray()
    {
        // The array holds the stored MVector2d objects themselves, not copies.
        return vertices.toArray(new MVector2d[vertices.size()]);
    }

    private MVector2d[] toVertexArray(List<Vector2d> vertexList)
    {
        MVector2d[] array = new MVector2d[vertexList.size()];
        for (int i = 0; i < vertexList.size(); ++i)
        {
            // The other polygon's vertices are copied, so immutable vectors are accepted too.
            array[i] = MVector2d.create(vertexList.get(i));
        }
        return array;
    }

    @Override
    public Segment2d getShortestSegmentTo(Polygon2d polygon)
    {
        // v1 and v2 are output arguments that findClosestPoints fills; the returned segment runs
        // between them.
        MVector2d v1 = MVector2d.create();
        MVector2d v2 = MVector2d.create();
        PolygonUtils2d.findClosestPoints(getVertexArray(), toVertexArray(polygon.getVertices()), v1, v2);
        return MSegment2d.create(v1, v2);
    }

    @Override
    public double distanceSquared(Segment2d segmentIn)
    {
        return PolygonUtils2d.segmentDistanceSquared(segmentIn, getVertexArray());
    }

    @Override
    public void resize(double radius)
    {
        // The offset result replaces the list contents; its elements are wrapped with
        // MVector2d.create because offsetVertices returns Vector2d.
        Vector2d[] resized = PolygonUtils2d.offsetVertices(getVertexArray(), radius);
        vertices.clear();
        Arrays
            .stream(resized)
            .forEach(v -> vertices.add(MVector2d.create(v)));
    }

    @Override
    public void translate(Vector2d translation)
    {
        // Moves the stored vertex objects in place, so anyone holding vertices from getVertices
        // sees the move.
        vertices.forEach(p -> {
            p.setX(p.getX() + translation.getX());
            p.setY(p.getY() + translation.getY());
        });
    }

    @Override
    public void simplify(double angleTolerance)
    {
        MVector2d[] simplified = PolygonUtils2d.simplifyVertices(getVertexArray(), angleTolerance);
        vertices.clear();
        // simplifyVertices already returns MVector2d, so its elements go in without
        // MVector2d.create.
        Arrays
            .stream(simplified)
            .forEach(v -> vertices.add(v));
    }

    @Override
    public Iterator<Vector2d> iterator()
    {
        // Iterates the read-only view, so remove() throws UnsupportedOperationException.
        return getVertices().iterator();
    }

    @Override
    public String toString()
    {
        return vertices.toString();
    }
}
